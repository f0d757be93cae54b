/*
 * Gson target for a list of payment requests. The field has no getter, so parsing fills it but
 * nothing reads it.
 */
package cz.welrario.pos.api.teya.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The payment requests of a store and terminal; the app only checks that the call succeeds.
 */
public class PaymentRequestsResponse {
    @SerializedName("payment_requests")
    private List<PaymentRequest> paymentRequests;
}
