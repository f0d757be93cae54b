/*
 * Declares the Retrofit endpoints for Teya. Two form-encoded OAuth calls handle device pairing and
 * token exchange. JSON POS Link calls list stores and terminals, create, read, list and patch
 * payment requests, and create refunds. Each POS Link method takes the complete Authorization
 * value, so callers prepend "Bearer " themselves, as the authenticator does when it retries a
 * request. token and refreshToken post to the same path, and refreshToken differs only by a Basic
 * Authorization header, which the authenticator builds from the environment's client id and secret
 * and sends to the verification host. Payment and refund calls all deserialize into
 * PaymentRequest.
 */
package cz.welrario.pos.api.teya;

import com.google.gson.JsonObject;

import cz.welrario.pos.api.teya.dto.DeviceVerificationResponse;
import cz.welrario.pos.api.teya.dto.OAuthTokenResponse;
import cz.welrario.pos.api.teya.dto.PaymentRequest;
import cz.welrario.pos.api.teya.dto.PaymentRequestsResponse;
import cz.welrario.pos.api.teya.dto.StoresResponse;
import cz.welrario.pos.api.teya.dto.TerminalsResponse;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Rozhraní Teya — OAuth párování zařízení, obnova tokenu a POS Link API.
 */
public interface TeyaApi {

    String CONTENT_TYPE_JSON = "Content-Type: application/json";
    /**
     * Marks the OAuth calls as form-encoded; their bodies arrive prebuilt as RequestBody, such as
     * the FormBody with refresh_token and grant_type that the authenticator sends, and this
     * declared type takes precedence over the body's own media type.
     */
    String CONTENT_TYPE_FORM = "Content-Type: application/x-www-form-urlencoded";

    /** Ověření zařízení (OAuth device flow). */
    @Headers(CONTENT_TYPE_FORM)
    @POST("/oauth/v2/device")
    Call<DeviceVerificationResponse> verify(
            @Body RequestBody body
    );

    /** Získání OAuth tokenu. */
    @Headers(CONTENT_TYPE_FORM)
    @POST("/oauth/v2/oauth-token")
    Call<OAuthTokenResponse> token(
            @Body RequestBody body
    );

    /**
     * Výměna refresh tokenu za nový pár tokenů.
     * Autorizace přes Basic Auth (client_id:client_secret z prostředí).
     */
    @Headers(CONTENT_TYPE_FORM)
    @POST("/oauth/v2/oauth-token")
    Call<OAuthTokenResponse> refreshToken(
            @Header("Authorization") String basicAuth,
            @Body RequestBody body
    );

    /** Seznam provozoven. */
    @GET("/poslink/v1/stores")
    @Headers(CONTENT_TYPE_JSON)
    Call<StoresResponse> stores(
            @Header("Authorization") String bearer
    );

    /** Úprava existující platby (v2). */
    @PATCH("/poslink/v2/payment-requests/{payment_request_id}")
    @Headers(CONTENT_TYPE_JSON)
    Call<PaymentRequest> patchPayment(
            @Header("Authorization") String bearer,
            @Path("payment_request_id") String paymentRequestId,
            @Body com.google.gson.JsonObject body);

    /** Vytvoření platby. */
    @POST("/poslink/v1/payment-requests")
    @Headers(CONTENT_TYPE_JSON)
    Call<PaymentRequest> createPayment(
            @Header("Authorization") String bearer,
            @Body okhttp3.RequestBody rawJson
    );

    /** Seznam plateb pro provozovnu a terminál. */
    @GET("/poslink/v1/payment-requests")
    @Headers(CONTENT_TYPE_JSON)
    Call<PaymentRequestsResponse> paymentRequests(
            @Header("Authorization") String bearer,
            @retrofit2.http.Query("store_id") String storeId,
            @retrofit2.http.Query("terminal_id") String terminalId
    );

    /** Detail jedné platby. */
    @GET("/poslink/v1/payment-requests/{payment_request_id}")
    @Headers(CONTENT_TYPE_JSON)
    Call<PaymentRequest> getPayment(
            @Header("Authorization") String bearer,
            @retrofit2.http.Path("payment_request_id") String paymentRequestId
    );

    /** Vratka (v1). */
    @Headers(CONTENT_TYPE_JSON)
    @POST("/poslink/v1/refunds")
    Call<PaymentRequest> createRefund(
            @Header("Authorization") String bearer,
            @Body JsonObject body
    );

    /** Vratka (v2) s hlavičkou Idempotency-Key. */
    @Headers(CONTENT_TYPE_JSON)
    @POST("/poslink/v2/refunds")
    Call<PaymentRequest> createRefundV2(
            @Header("Authorization") String bearer,
            @Header("Idempotency-Key") String idempotencyKey,
            @Body JsonObject body
    );

    /** Seznam terminálů provozovny. */
    @GET("/poslink/v1/stores/{store_id}/terminals")
    @Headers(CONTENT_TYPE_JSON)
    Call<TerminalsResponse> terminals(
            @Header("Authorization") String bearer,
            @retrofit2.http.Path("store_id") String storeId
    );
}
