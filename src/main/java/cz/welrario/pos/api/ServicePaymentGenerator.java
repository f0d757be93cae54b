package cz.welrario.pos.api;

import android.text.TextUtils;

import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Static shared state for every service. The base URL points at a server on the same device.
 * Callbacks run on the main thread (Retrofit on Android), as NexoPay's listener expects.
 */
public class ServicePaymentGenerator {
    public static final String API_BASE_URL = "http://localhost:7500";
    /**
     * Runs and tests point the payment service at another address with this system property.
     */
    public static final String API_BASE_URL_PROPERTY = "welrario.payment.url";

    /**
     * This one builder collects interceptors across all createService calls.
     */
    private static OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

    private static Retrofit.Builder builder =
            new Retrofit.Builder()
                    .baseUrl(API_BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create());

    private static Retrofit retrofit = builder.build();


    public static <S> S createService(Class<S> serviceClass) {
        return createService(serviceClass, null, null);
    }

    public static <S> S createService(
            Class<S> serviceClass, String username, String password) {
        // Basic auth is used only when both username and password are non-empty. Otherwise the
        // service is built without auth.
        if (!TextUtils.isEmpty(username)
                && !TextUtils.isEmpty(password)) {
            String authToken = Credentials.basic(username, password);
            return createService(serviceClass, authToken);
        }

        return createService(serviceClass, null);
    }

    public static <S> S createService(
            Class<S> serviceClass, final String authToken) {
        if (!TextUtils.isEmpty(authToken)) {
            AuthenticationInterceptor interceptor =
                    new AuthenticationInterceptor(authToken);

            // The client is rebuilt, with the 120 s read timeout, only when an equal interceptor
            // is not already present. Replacing retrofit means later calls without a token also
            // get this client with all interceptors added so far.
            if (!httpClient.interceptors().contains(interceptor)) {
                httpClient.addInterceptor(interceptor);
                httpClient.readTimeout(120, TimeUnit.SECONDS);

                builder.client(httpClient.build());
                retrofit = builder.build();
            }
        }

        return retrofit.newBuilder().baseUrl(System.getProperty(API_BASE_URL_PROPERTY, API_BASE_URL)).build().create(serviceClass);
    }

}
