/*
 * Runs one Retrofit call whose reply is a JSON envelope and routes the outcome to a
 * CallApiInterface listener. While the call is pending, the application shows a status message
 * keyed by this object's hash code, and both callbacks cancel it with that same key. An err of 0
 * passes the data object to onFinishOk, and any other err passes msg to onFinishFailed. Set the
 * listener before calling call.
 */
package cz.welrario.pos.api;

import android.content.Context;

import com.google.gson.JsonObject;

import cz.welrario.pos.MyApplication;
import cz.welrario.pos.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CallApi {

    private Context context;
    /**
     * Key of the status entry, kept so the asynchronous callbacks cancel the same entry that call
     * showed.
     */
    private int hashcode;

    public interface CallApiInterface {
        void onFinishFailed(Context context, String errString);
        void onFinishOk(Context context, JsonObject data);
    }

    CallApiInterface onEventListner;

    public CallApi(Context context) {
        this.context = context;
    }

    public void call(Call<JsonObject> call) {

        // The key comes from this instance, so repeated calls on one CallApi reuse the same status
        // entry.
        hashcode = this.hashCode();
        ((MyApplication) this.context.getApplicationContext()).showStatus(hashcode,
                20, this.context.getResources().getString(R.string.update_with_bo));

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // A null body, for example on a non-2xx response, a missing field or an unset
                // listener throws NullPointerException. That exception is caught, the failure
                // callback runs when a listener is set, and the status is still cancelled.
                try {
                    JsonObject data = response.body();

                    int err = data.get("err").getAsInt();

                    // For example, {"err":0,"data":{...}} reaches onFinishOk with the inner
                    // object, while {"err":3,"msg":"..."} reaches onFinishFailed with that
                    // message.
                    if (err == 0) {
                        JsonObject d = data.get("data").getAsJsonObject();
                        onEventListner.onFinishOk(context, d);
                    } else {
                        String message = data.get("msg").getAsString();
                        onEventListner.onFinishFailed(context, message);
                    }
                } catch (NullPointerException e) {
                    if (onEventListner != null) {
                        onEventListner.onFinishFailed(context, "not found");
                    }
                }
                ((MyApplication) context.getApplicationContext()).cancelStatus(hashcode);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // The listener must be set here, since no exception is caught on this path before
                // the status is cancelled.
                onEventListner.onFinishFailed(context, "not found");
                ((MyApplication) context.getApplicationContext()).cancelStatus(hashcode);
                call.cancel();
            }
        });
    }

    public void setOnEventListner(CallApiInterface onEventListner) {
        this.onEventListner = onEventListner;
    }
}
