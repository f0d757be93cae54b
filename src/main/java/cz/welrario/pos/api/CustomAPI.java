/*
 * Root-path GET that Pinger uses to probe the payment terminal host.
 */
package cz.welrario.pos.api;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;

public interface CustomAPI {
    @GET("/")
    Call<ResponseBody> ping();
}
