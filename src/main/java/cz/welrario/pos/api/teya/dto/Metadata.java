/*
 * Gson wrapper for the payment_method_details object, which is null when the key is absent.
 */
package cz.welrario.pos.api.teya.dto;

import com.google.gson.annotations.SerializedName;

public class Metadata {
    @SerializedName("payment_method_details")
    private PaymentMethodDetails paymentMethodDetails;

    public PaymentMethodDetails getPaymentMethodDetails() {
        return paymentMethodDetails;
    }
}
