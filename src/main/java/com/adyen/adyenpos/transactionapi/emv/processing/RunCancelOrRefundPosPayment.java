/*
 * Sends a cancel-or-refund modification for an earlier POS payment and always hands back a
 * ModificationResponse, never an exception. runCancelOrRefundPayment first builds the request from
 * RefundData plus the stored merchant account, then sends it as SOAP through
 * RunSoapRequest.sendModification and parses the reply. When parsing yields nothing usable, or any
 * step throws, fillResponseMessage writes an error message into the response. The error text comes
 * from the raw reply if it has one, otherwise from the exception.
 */
package com.adyen.adyenpos.transactionapi.emv.processing;

import android.content.Context;
import android.text.TextUtils;

import com.adyen.adyenpos.generic.Preferences;
import com.adyen.adyenpos.modificationapi.CancelOrRefundPosModificationRequest;
import com.adyen.adyenpos.modificationapi.ModificationResponse;
import com.adyen.adyenpos.modificationapi.RefundData;
import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.Util;
import com.adyen.services.payment.PosRequestData;
import com.adyen.services.posregistersync.DiagnoseSyncRequest;
import com.adyen.util.Text;

import java.util.HashMap;
import java.util.Map;

public class RunCancelOrRefundPosPayment {

    private static final String LOG_TAG = "adyen-lib-" + RunCancelOrRefundPosPayment.class.getSimpleName();

    /**
     * The request is built outside the try block, so a failure while building it, such as a
     * RefundData with no amount, reaches the caller instead of becoming an error message.
     */
    public static ModificationResponse runCancelOrRefundPayment(Context ctx, String terminalUniqueReference, RefundData refundData) {
        // build request
        CancelOrRefundPosModificationRequest modificationRequest = buildCancelOrRefundRequest(ctx, terminalUniqueReference, refundData);

        // This starts as an empty response so that, if sending throws before parsing, there is
        // still an object to carry the error message back.
        ModificationResponse ar = new ModificationResponse();
        String responseStr = null;

        try {
            responseStr = (String) RunSoapRequest.sendModification(terminalUniqueReference, modificationRequest.toSoapRequest(), ctx);
            ar = ModificationResponse.parse(responseStr);

            // A reply that parses but has no response field is treated the same as a parse
            // failure; no exception text exists here, so only the raw reply can supply the
            // message.
            if (ar == null || ar.getResponse() == null) {
                // parsing errors
                if (ar == null) ar = new ModificationResponse();
                fillResponseMessage(ar, responseStr, null);
            }

        } catch (Exception e) {
            LogDiagnose.logException(LOG_TAG, "ERROR: ", e, false);
            // responseStr is still null when sendModification itself threw, so the message then
            // falls through to the formatted exception text.
            fillResponseMessage(ar, responseStr, e.getMessage());
        }

        // log result
        LogDiagnose.logEvent(LOG_TAG, String.format("run CancelOrRefundPayment[%s] completed", modificationRequest),
                DiagnoseSyncRequest.EventType.REFUND_SCHEDULED, false);

        // The completion event is logged with the REFUND_SCHEDULED type whether the modification
        // succeeded or failed.
        return ar;
    }

    /**
     * The amount feeds both the modification amount and the POS amount value, so
     * refundData.getAmount() must not be null. The transaction date is copied into both the
     * transaction date and the local transaction date.
     */
    private static CancelOrRefundPosModificationRequest buildCancelOrRefundRequest(Context ctx, String UniqueTerminalId, RefundData refundData) {

        Preferences pref = new Preferences(ctx);
        CancelOrRefundPosModificationRequest refundModificationRequest = new CancelOrRefundPosModificationRequest(UniqueTerminalId);
        PosRequestData posRequestData = new PosRequestData();

        // The reason travels as additional data only when it is non-empty; otherwise no
        // additional-data map is set at all.
        if (!Text.isEmpty(refundData.getReason())) {
            Map<String, String> additionalDataMap = new HashMap<String, String>();
            additionalDataMap.put("cancelOrRefundReason", refundData.getReason());
            refundModificationRequest.setAdditionalData(additionalDataMap);
        }

        refundModificationRequest.setMerchantAccount(pref.getMerchantAccount());

        refundModificationRequest.setModificationAmount(refundData.getAmount());
        refundModificationRequest.setOriginalReference(refundData.getOriginalReference());
        refundModificationRequest.setMerchantReference(refundData.getMerchantReference());

        // The amount value is sent as a decimal string, so an amount value of 1250 becomes "1250".
        posRequestData.setAmountValue(Long.toString(refundData.getAmount().getValue()));
        posRequestData.setTerminalId(refundData.getTerminalId());
        posRequestData.setTransactionReference(refundData.getTransactionReference());
        posRequestData.setTransactionDate(refundData.getTransactionDate());
        posRequestData.setPaymentMethod(refundData.getPaymentMethod());
        posRequestData.setProcessingCode("20");  // fixed
        posRequestData.setLocalTransactionDate(refundData.getTransactionDate());
        posRequestData.setTenderReference(refundData.getTenderReference());
        refundModificationRequest.setPosRequestData(posRequestData);
        return refundModificationRequest;
    }

    /**
     * Picks the first non-empty message in a fixed order: a SOAP fault in the raw reply, then a
     * generic error element, then the formatted exception message. A SOAP fault therefore wins
     * even when an exception is also present.
     */
    private static void fillResponseMessage(ModificationResponse response, String responseStrXml, String exceptionMessage) {
        // is xml response?
        String errorMessage = Util.getSoapFaultMessage(responseStrXml);
        if (TextUtils.isEmpty(errorMessage)) {
            errorMessage = Util.getErrorMessage(responseStrXml);
        }

        if (TextUtils.isEmpty(errorMessage)) {
            errorMessage = Util.formatExceptionMessage(exceptionMessage);
        }

        response.setErrorMessage(errorMessage);
    }

}
