// A stand-in for the ActiveAndroid ORM, written from this project's callers: the database file,
// its version and the model classes whose tables the database must have. The name and version
// come from the manifest meta-data AA_DB_NAME and AA_DB_VERSION when the app sets them.
package com.activeandroid;

import android.content.Context;

import com.activeandroid.util.ReflectionUtils;

import java.util.ArrayList;
import java.util.List;

public final class Configuration {
    private final Context mContext;
    private final String mDatabaseName;
    private final int mDatabaseVersion;
    private final List<Class<? extends Model>> mModelClasses;

    private Configuration(Context context, String databaseName, int databaseVersion, List<Class<? extends Model>> modelClasses) {
        mContext = context;
        mDatabaseName = databaseName;
        mDatabaseVersion = databaseVersion;
        mModelClasses = modelClasses;
    }

    Context getContext() {
        return mContext;
    }

    String getDatabaseName() {
        return mDatabaseName;
    }

    int getDatabaseVersion() {
        return mDatabaseVersion;
    }

    List<Class<? extends Model>> getModelClasses() {
        return mModelClasses;
    }

    public static class Builder {
        private final Context mContext;
        private final List<Class<? extends Model>> mModelClasses = new ArrayList<>();

        public Builder(Context context) {
            mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder addModelClass(Class<? extends Model> modelClass) {
            mModelClasses.add(modelClass);
            return this;
        }

        /**
         * Leaves the model list empty when none was added, unlike ActiveAndroid, which then reads
         * AA_MODELS or scans the app's classes.
         */
        public Configuration create() {
            String name = ReflectionUtils.getMetaData(mContext, "AA_DB_NAME");
            Integer version = ReflectionUtils.getMetaData(mContext, "AA_DB_VERSION");
            return new Configuration(mContext, name != null ? name : "Application.db",
                    version != null ? version : 1, mModelClasses);
        }
    }
}
