/*
 * Gson model of a payment request used in both directions: the setters fill what is sent, and the
 * getters read what the server returns. Because it extends BasePaymentResponseDto, it can be
 * passed wherever that type is accepted.
 */
package cz.welrario.pos.api.teya.dto;

import com.google.gson.annotations.SerializedName;

import cz.welrario.pos.payment.dto.BasePaymentResponseDto;

/**
 * A POS Link payment request: sent to create one, and read back with its id, status and, once
 * paid, the card details in metadata.
 */
public class PaymentRequest extends BasePaymentResponseDto {
    /**
     * Left null on an outgoing request; by default Gson skips null fields when writing, so the key
     * is not sent.
     */
    @SerializedName("payment_request_id")
    private String paymentRequestId;
    @SerializedName("store_id")
    private String storeId;
    @SerializedName("terminal_id")
    private String terminalId;
    @SerializedName("transaction_type")
    private String transactionType;
    @SerializedName("source_reference_id")
    private String sourceReferenceId;
    /**
     * Nested object, written under requested_amount with its own amount, tip and currency keys.
     */
    @SerializedName("requested_amount")
    private RequestedAmount requestedAmount;
    /**
     * status, statusReason and metadata have getters only: they are read from responses and never
     * set here.
     */
    @SerializedName("status")
    private String status;
    @SerializedName("status_reason")
    private String statusReason;
    @SerializedName("metadata")
    private Metadata metadata;

    public String getPaymentRequestId() {
        return paymentRequestId;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public void setSourceReferenceId(String sourceReferenceId) {
        this.sourceReferenceId = sourceReferenceId;
    }

    public void setRequestedAmount(RequestedAmount requestedAmount) {
        this.requestedAmount = requestedAmount;
    }

    public String getStatus() {
        return status;
    }

    public String getStatusReason() {
        return statusReason;
    }

    public Metadata getMetadata() {
        return metadata;
    }
}
