package cz.welrario.pos.api;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Path;

/**
 * Welrario API v3.
 */
public interface WelrarioApiV3 {
    /**
     * Návrhy produktů podle EAN.
     * {@code GET /v3/ean/{ean}/suggest}.
     */
    @Headers("Content-Type: application/json")
    @GET("/v3/ean/{ean}/suggest")
    Call<JsonObject> suggestByEan(
            @Header("token") String token,
            @Header("register") String register,
            @Path("ean") String ean);
}
