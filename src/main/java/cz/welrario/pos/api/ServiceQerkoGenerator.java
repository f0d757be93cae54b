/*
 * Creates Retrofit proxies with Gson conversion and Retrofit's default OkHttp client, so these
 * calls carry no Authorization or employee header.
 */
package cz.welrario.pos.api;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Qerko services. The base URL is the system property "welrario.qerko.url", read on
 * every call, with API_BASE_URL as default.
 */
public class ServiceQerkoGenerator {
    public static final String API_BASE_URL = "https://api.qerko.example/";

    public static <S> S createService(Class<S> serviceClass) {
        // A new Retrofit is built on each call, and the property value must end in '/' or baseUrl
        // throws.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("welrario.qerko.url", API_BASE_URL))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        return retrofit.create(serviceClass);
    }
}
