/*
 * Retrofit declaration of a device's HTTP endpoints. Each one takes and returns a raw Gson
 * JsonObject, so callers build and read the fields by name. The leading '/' in each path makes
 * Retrofit resolve it from the host root and ignore any path in the base URL.
 */
package cz.welrario.pos.api.comgate;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The Comgate terminal's JSON service, every call a POST of a JSON body; ComgatePay drives it.
 */
public interface ComgateApi {
    @POST("/payment")
    Call<JsonObject> payment(@Body JsonObject data);

    @POST("/status")
    Call<JsonObject> status(@Body JsonObject data);

    @POST("/result")
    Call<JsonObject> result(@Body JsonObject data);

    @POST("/confirm")
    Call<JsonObject> confirm(@Body JsonObject data);

    @POST("/refund")
    Call<JsonObject> refund(@Body JsonObject data);

    @POST("/terminal")
    Call<JsonObject> terminal(@Body JsonObject data);

    @POST("/closing")
    Call<JsonObject> closing(@Body JsonObject data);
}
