/*
 * Retrofit interface that posts a JSON body to /index.html and returns the JSON reply.
 */
package cz.welrario.pos.api;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface PaymentAPI {

    @Headers({
            "Content-Type: application/json"
    })

    @POST("/index.html")
    Call<JsonObject> payment(@Body JsonObject data);
}
