/*
 * Base for controllers that use the backoffice API. The constructor takes a Context and resolves
 * its default shared preferences. The methods build a Retrofit client for WelrarioAPI, read the
 * stored auth token and return the device's Android ID, and subclasses can hold a model set
 * through setModel.
 */
package cz.welrario.pos;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

import com.activeandroid.Model;

import cz.welrario.pos.api.ServiceGenerator;
import cz.welrario.pos.api.WelrarioAPI;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class BaseController extends AppCompatActivity {
    protected Context context;
    protected SharedPreferences preferences;
    /**
     * Set through setModel; no method here reads it.
     */
    protected Model model;

    /**
     * Preferences are resolved once here, so context must be non-null, and its default preferences
     * are the ones getAuthToken reads.
     */
    public BaseController(Context context) {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void setModel(Model model) {
        this.model = model;
    }

    /**
     * Each call builds a new OkHttpClient and Retrofit instance, using the base URL from
     * ServiceGenerator and a Gson converter for JSON bodies; nothing is cached between calls.
     */
    public WelrarioAPI getInterfaceService() {
        // logging
        Retrofit.Builder builder = new Retrofit.Builder();
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        // In debuggable builds, BODY level logs the request and response lines, the headers and the
        // full bodies of every call made through this client; other builds log nothing.
        boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        interceptor.setLevel(debuggable ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

        // add logging as last interceptor
        httpClient.addInterceptor(interceptor);

        // build Retrofit instance
        builder.baseUrl(ServiceGenerator.getBaseUrl());
        builder.client(httpClient.build());
        builder.addConverterFactory(GsonConverterFactory.create());

        Retrofit retrofit = builder.build();
        return retrofit.create(WelrarioAPI.class);
    }

    /**
     * Returns null when no token is stored under pref_auth_token, the same key that
     * Constant.getAuthToken reads.
     */
    public String getAuthToken() {
        return preferences.getString("pref_auth_token", null);
    }

    public String getDeviceId_2() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
