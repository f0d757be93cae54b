/*
 * Builds the device payload through SyncOptions and sends it asynchronously with a Retrofit call
 * from ServiceGenerator, logging the outcome.
 */
package cz.welrario.pos.rdm;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonObject;

import cz.welrario.pos.api.ServiceGenerator;
import cz.welrario.pos.api.WelrarioAPI;
import cz.welrario.pos.synchronize.SyncOptions;

import io.sentry.android.core.SentryLogcatAdapter;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Reports this device's status to the Remote Device Management (RDM) server: the same device
 * information the sync uploads (SyncOptions).
 */
public class DeviceStatusReporter {

    private static final String TAG = "DeviceStatusReporter";

    private final Context context;

    public DeviceStatusReporter(Context context) {
        // Keeps the application context, so holding the reporter does not keep an activity alive.
        this.context = context.getApplicationContext();
    }

    public JsonObject collectStatus() {
        // A new SyncOptions is built on every call, so the payload reflects the device at that
        // moment.
        return new SyncOptions(context).buildDevicePayload();
    }

    /**
     * Sends the status once, without waiting for the answer; a failure is only logged.
     */
    public void reportStatus(String token, String registerId) {
        WelrarioAPI api = ServiceGenerator.createService(WelrarioAPI.class);
        api.reportStatus(token, registerId, collectStatus()).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Any HTTP answer, including error codes, ends here and is only logged with its
                // code.
                Log.d(TAG, "Status reported: " + response.code());
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                SentryLogcatAdapter.e(TAG, "Failed to report status: " + t.getMessage());
            }
        });
    }
}
