/*
 * Downloads the item catalogue from the back office and reports the outcome through the inherited
 * onEventListner callbacks. A reply with err 0 passes its data object to an ItemsSyncTask, which
 * calls success or failure here once it is done.
 */
package cz.welrario.pos.sync;

import android.content.Context;

import com.google.gson.JsonObject;

import cz.welrario.pos.Base;
import cz.welrario.pos.WelrarioSync;

import io.sentry.core.Sentry;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ItemsSync extends WelrarioSync implements ItemsSyncTask.ItemsSyncTaskInterface {

    public ItemsSync(Context ctx, Base base) {
        super(ctx, base);
    }

    public void init() {
        // The request is queued asynchronously, so init returns at once.
        getInterfaceService().downloadItems(base.getAuthToken(), base.getDeviceId_2()).enqueue(new Callback<JsonObject>() {

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    int err = response.body().get("err").getAsInt();

                    // A non-zero err, like a non-2xx status below, counts as a sync failure and
                    // starts no task.
                    if (err == 0) {
                        /* process downloaded items */
                        JsonObject data = response.body().get("data").getAsJsonObject();
                        new ItemsSyncTask(data, ItemsSync.this).execute();
                    } else {
                        onEventListner.welrarioSyncFailure();
                    }
                } else {
                    onEventListner.welrarioSyncFailure();
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Transport failures are logged to Sentry and reported as the back office being
                // offline, not as a sync failure.
                Sentry.captureException(t);
                onEventListner.welrarioSyncBackofficeIsOffline();
            }
        });
    }

    @Override
    public void success() {
        onEventListner.welrarioSyncSuccess();
    }

    @Override
    public void failure() {
        onEventListner.welrarioSyncFailure();
    }
}
