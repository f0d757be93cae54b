/*
 * Runs three asynchronous reachability checks (a Google root GET, a root GET to a terminal at a
 * given host and port, and the backoffice ping) and reports each result to one registered listener
 * as a success flag plus round-trip time in milliseconds. The listener must be set before any
 * check runs, because every callback calls it without a null check. Failures are sent to Sentry
 * and reported as false with duration 0.
 */
package cz.welrario.pos.api;

import com.google.gson.JsonObject;

import io.sentry.Sentry;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Pinger {

    /**
     * Only one listener is held, and setting another replaces it.
     */
    protected PingerInterface onEventListner;


    public void setOnEventListner(PingerInterface eventListener) {
        this.onEventListner = eventListener;
    }

    public interface PingerInterface {
        void pingGoogle(boolean success, long duration);
        void pingTerminal(boolean success, long duration);
        void pingBackoffice(boolean success, long duration);
    }

    public void checkGoogle() {
        ServiceGenerator.createServiceGoogle(GoogleAPI.class).ping().enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    // Duration is OkHttp's receive timestamp minus its send timestamp; for
                    // example, a request sent at 1000 and answered at 1085 gives 85 ms.
                    onEventListner.pingGoogle(true,response.raw().receivedResponseAtMillis() - response.raw().sentRequestAtMillis());
                } else {
                    onEventListner.pingGoogle(false, 0);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Sentry.captureException(t);
                // A non-2xx answer and a transport failure both report false with 0, so the
                // listener cannot tell them apart.
                onEventListner.pingGoogle(false, 0);
            }
        });
    }

    public void checkTerminal(String genesisNet, int genesisPort) {
        ServiceGenerator.createServiceCustom(CustomAPI.class, genesisNet, genesisPort).ping().enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Unlike the other two checks, any HTTP response, including an error status, is
                // reported as success.
                onEventListner.pingTerminal(true,response.raw().receivedResponseAtMillis() - response.raw().sentRequestAtMillis());
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Sentry.captureException(t);
                onEventListner.pingTerminal(false, 0);
            }
        });
    }

    public void checkBackoffice() {
        ServiceGenerator.createService(WelrarioAPI.class).ping().enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    onEventListner.pingBackoffice(true,response.raw().receivedResponseAtMillis() - response.raw().sentRequestAtMillis());
                } else {
                    onEventListner.pingBackoffice(false, 0);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Sentry.captureException(t);
                onEventListner.pingBackoffice(false, 0);
            }
        });
    }
}
