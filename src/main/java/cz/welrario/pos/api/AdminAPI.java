/*
 * Declares one Retrofit call that posts a JSON support request to the notifications endpoint, with
 * the caller's token sent as a header.
 */
package cz.welrario.pos.api;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface AdminAPI {
    @Headers("Content-Type: application/json")
    @POST("/notifications/support-request")
    Call<JsonObject> sendSupportRequest(@Header("token") String token, @Body JsonObject body);
}
