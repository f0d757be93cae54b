/*
 * Fetches one item from the backoffice by barcode, stores it locally and reports the outcome
 * through a listener. pullItemByBarcode sends the request with the auth token and device id from
 * Base, and getInterfaceService builds the Retrofit service it uses. The listener must be set
 * first, because every response and failure path calls it.
 */
package cz.welrario.pos;

import android.content.Context;

import com.google.gson.JsonObject;

import cz.welrario.pos.api.ServiceGenerator;
import cz.welrario.pos.api.WelrarioAPI;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class WelrarioSync {
    /**
     * Outcomes that pullItemByBarcode reports to the caller.
     */
    public interface WelrarioSyncInterface{
        void welrarioSyncSuccess();
        void welrarioSyncFailure();
        void welrarioSyncBackofficeIsOffline();
        void welrarioSyncProgress(String value);

    }

    protected WelrarioSyncInterface onEventListner;
    protected Base base;
    protected Context context;

    public WelrarioSync(Context context, Base base){
        this.context = context;
        this.base = base;
    }

    public void setOnEventListner(WelrarioSyncInterface onEventListner) {
        this.onEventListner = onEventListner;
    }

    public void pullItemByBarcode(String barcode){
        getInterfaceService().getItemByBarcode(base.auth_token, base.device_id, barcode).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                try{
                    // A null body or a missing "err" or "data" key throws NullPointerException,
                    // which is reported as a failure.
                    JsonObject jsonObject = response.body();

                    // An err value of 0 means success; any other value is a failure and nothing is
                    // saved.
                    if (jsonObject.get("err").getAsInt() == 0){
                        base.saveItemByJson(jsonObject.get("data").getAsJsonObject());
                        onEventListner.welrarioSyncSuccess();
                    } else {
                        onEventListner.welrarioSyncFailure();
                    }

                } catch (NullPointerException e){
                    onEventListner.welrarioSyncFailure();
                }

            }

            // A network error reports offline first and then failure, so the listener receives
            // both calls.
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                onEventListner.welrarioSyncBackofficeIsOffline();
                onEventListner.welrarioSyncFailure();

                // Cancel request
                call.cancel();
            }
        });
    }

    /**
     * Builds a new OkHttp client and Retrofit service on each call, using the base URL from
     * ServiceGenerator and Gson to parse the JSON replies.
     */
    public WelrarioAPI getInterfaceService(){
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        // Requests carry the auth token, so they are not written to the log
        interceptor.setLevel(HttpLoggingInterceptor.Level.NONE);

        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(ServiceGenerator.getBaseUrl())
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        return retrofit.create(WelrarioAPI.class);
    }
}
