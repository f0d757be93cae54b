/*
 * Root-path GET whose round trip Pinger times as its Google check.
 */
package cz.welrario.pos.api;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;

public interface GoogleAPI {
    @GET("/")
    Call<ResponseBody> ping();
}
