/*
 * Registers the device with Pushy on a background thread, then reports the push token to the
 * backend through base's interface service, along with the auth token and device id. The request
 * body is {"register": {"pushy": token}}, with an empty token and an unregister when base has push
 * disabled. When the server answers with err 0, the listener's pushyRegister is called, so
 * setOnEventListner should be called before execute; without a listener the resulting
 * NullPointerException is sent to Sentry.
 */
package cz.welrario.pos.pushy;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.JsonObject;

import cz.welrario.pos.Base;

import io.sentry.core.Sentry;

import me.pushy.sdk.Pushy;
import me.pushy.sdk.util.exceptions.PushyException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegisterForPushNotificationsAsync extends AsyncTask<Void, Void, Object> {
    protected Context context;
    protected Base base;


    public RegisterForPushNotificationsAsync(Context context, Base base) {
        this.context = context;
        this.base = base;

    }

    public interface RegisterForPushNotificationsAsyncInterface {
        void pushyRegister();
    }

    public void setOnEventListner(RegisterForPushNotificationsAsync.RegisterForPushNotificationsAsyncInterface onEventListner) {
        this.onEventListner = onEventListner;
    }

    protected RegisterForPushNotificationsAsyncInterface onEventListner;

    @Override
    protected Object doInBackground(Void... params) {

        // Any exception, such as a failed first registration, makes the task return false.
        // onPostExecute ignores the result either way.
        try {
            // Assign a unique token to this device
            String deviceToken = Pushy.register(context.getApplicationContext());

            // Log it for debugging purposes
            Log.d("Pushy", "Pushy device token: " + deviceToken);

            JsonObject data = new JsonObject();
            if (base.isPushyEnabled()){
                try {
                    // A failure here is reported to Sentry, and the request then goes out with an
                    // empty register object.
                    data.addProperty("pushy", Pushy.register(context));
                } catch (PushyException e) {
                    Sentry.captureException(e);
                }
            }else if (!base.isPushyEnabled()){
                data.addProperty("pushy", "");
                Pushy.unregister(context);
            }
            JsonObject actions = new JsonObject();
            actions.add("register", data);
            // enqueue is asynchronous, so returning true only means the request was queued, not
            // that the server accepted it.
            base.getInterfaceService().registerPushy(base.getAuthToken(), base.getDeviceId_2(), actions).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    JsonObject res = response.body();
                    try {
                        // A null body, for example on an HTTP error, or a missing err field, ends
                        // in the NullPointerException caught below.
                        if (res.get("err").getAsInt() == 0)  onEventListner.pushyRegister();
                    } catch (NullPointerException e) {
                        Sentry.captureException(e);
                    }
                }
                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    Sentry.captureException(t);
                    call.cancel();
                }
            });
            return true;
        } catch (Exception exc) {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Object test) {}
}
