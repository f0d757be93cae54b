/*
 * Returns a Retrofit proxy with Gson conversion for a device reached by IP and port, using
 * Retrofit's default client with no interceptors or headers.
 */
package cz.welrario.pos.api.comgate;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds a service for the Comgate terminal at the given IP and port, over plain HTTP. Callbacks
 * run on the main thread (Retrofit on Android), as ComgatePay expects.
 */
public class ComgateServicePaymentGenerator {

    public static <S> S createService(Class<S> serviceClass, String ip, int port) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://" + ip + ":" + port + "/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        return retrofit.create(serviceClass);
    }
}
