/*
 * Declares one Retrofit call that posts a JSON poll body to the POS polling path, passing the
 * caller's Authorization and Pos-Id values through as headers.
 */
package cz.welrario.pos.api;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface QerkoAPI {
    @Headers("Content-Type: application/json")
    @POST("/api/v2/pos/poll")
    Call<JsonObject> poll(@Header("Authorization") String authorization,
                          @Header("Pos-Id") String posId,
                          @Body JsonObject body);
}
