/*
 * Refund request that Gson serializes with an amount and a gateway payment id under snake_case
 * keys. These come alongside any fields inherited from BasePaymentResponseDto.
 */
package cz.welrario.pos.api.teya.dto;

import com.google.gson.annotations.SerializedName;

import cz.welrario.pos.payment.dto.BasePaymentResponseDto;

public class RefundRequest extends BasePaymentResponseDto {

    /**
     * A primitive int, so it serializes as 0 when never set.
     */
    @SerializedName("amount")
    private int amount;

    @SerializedName("gateway_payment_id")
    private String gateway_payment_id;

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public String getGateway_payment_id() {
        return gateway_payment_id;
    }

    public void setGateway_payment_id(String gateway_payment_id) {
        this.gateway_payment_id = gateway_payment_id;
    }
}
