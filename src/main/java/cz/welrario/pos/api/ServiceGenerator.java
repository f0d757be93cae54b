/*
 * Builds Retrofit service proxies with Gson conversion for three kinds of endpoint: the
 * backoffice, the internet-check host, and any host and port. Every public factory ends in the
 * private createService, and they differ only in the base URL and the OkHttp client. Only the
 * backoffice path adds EmployeeInterceptor. Each call builds a new client and a new Retrofit, so
 * services share and cache nothing.
 */
package cz.welrario.pos.api;

import cz.welrario.pos.Constant;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit services. The backoffice base URL is read on every call from the system
 * property "welrario.backoffice.url", so runs and tests can point the app at another server;
 * without it the code's own host, Constant.BACKOFFICE_URL, is used. The internet check's host is
 * read the same way from "welrario.google.url".
 */
public class ServiceGenerator {
    public static final String BACKOFFICE_URL_PROPERTY = "welrario.backoffice.url";
    public static final String GOOGLE_URL = "https://www.google.com/";

    /**
     * Read on each call rather than cached, so changing the property mid-run affects only services
     * created after the change.
     */
    public static String getBaseUrl() {
        return System.getProperty(BACKOFFICE_URL_PROPERTY, Constant.BACKOFFICE_URL);
    }

    /**
     * Backoffice calls also carry the logged employee's token (EmployeeInterceptor).
     */
    public static <S> S createService(Class<S> serviceClass) {
        return createService(serviceClass, getBaseUrl(), new OkHttpClient.Builder().addInterceptor(new EmployeeInterceptor()).build());
    }

    /**
     * Behaves the same as createService: same base URL, same client with EmployeeInterceptor.
     */
    public static <S> S createAdminService(Class<S> serviceClass) {
        return createService(serviceClass);
    }

    public static <S> S createServiceGoogle(Class<S> serviceClass) {
        // Plain client with no interceptors, so this host never receives the employee token.
        return createService(serviceClass, System.getProperty("welrario.google.url", GOOGLE_URL), new OkHttpClient());
    }

    public static <S> S createServiceCustom(Class<S> serviceClass, String host, int port) {
        return createService(serviceClass, "http://" + host + ":" + port + "/", new OkHttpClient());
    }

    private static <S> S createService(Class<S> serviceClass, String baseUrl, OkHttpClient client) {
        // Retrofit requires a base URL that ends in '/', so a property value set without the
        // trailing slash makes this builder throw.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        return retrofit.create(serviceClass);
    }
}
