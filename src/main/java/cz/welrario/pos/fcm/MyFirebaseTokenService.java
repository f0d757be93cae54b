/*
 * Registers this device for push messages: when Firebase issues a new messaging token, it is
 * posted to the backend as the JSON body {"register": {"token": ...}}, with the stored auth token
 * and the device's Android ID passed alongside. The request runs asynchronously and its outcome is
 * only logged, with transport failures also reported to Sentry.
 */
package cz.welrario.pos.fcm;

import android.provider.Settings;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.gson.JsonObject;

import cz.welrario.pos.Constant;
import cz.welrario.pos.api.ServiceGenerator;
import cz.welrario.pos.api.WelrarioAPI;

import io.sentry.Sentry;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyFirebaseTokenService extends FirebaseMessagingService {

    private static final String TAG = "PUSH MyFirebase";
    @Override
    public void onNewToken(String s) {
        Log.d(TAG, "Refreshed token: " + s);
        sendRegistrationToServer(s);
    }

    /**
     * Odešle token na backend spolu s auth tokenem a Android ID zařízení.
     */
    private void sendRegistrationToServer(String token) {
        JsonObject object = new JsonObject();
        object.addProperty("token", token);

        JsonObject obj = new JsonObject();
        obj.add("register", object);

        final WelrarioAPI service = ServiceGenerator.createService(WelrarioAPI.class);
        // The auth token and Android ID are read when the refresh happens. No retry is scheduled
        // on either failure path, so registration is next attempted only on the next onNewToken.
        Call<JsonObject> call = service.googleToken(Constant.getAuthToken(), Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID),obj);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // HTTP error codes arrive here rather than in onFailure and are only logged.
                // onFailure handles network and conversion errors.
                if (response.isSuccessful()) {
                    // token appended
                    Log.d(TAG, "Refreshed token: OK");
                } else {
                    // error appending token
                    Log.d(TAG, "Refreshed token: error");
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Sentry.captureException(t);
                Log.d(TAG, "Refreshed token: error" + t.toString());
            }
        });
    }
}
