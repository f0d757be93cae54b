/*
 * Carries what a receipt-print callback needs: the two receipts, the merchant name lines and the
 * tender status response. Almost every getter reads one key from the response's additional-data
 * map. getAdditionalData joins those values into one ampersand-separated key=value string and
 * URL-encodes only the free-text fields. setStatusTenderResponse must be called before any getter
 * that reads the response, because only getAdditionalData checks it for null. toString and
 * toDebugString render the receipts, the merchant names and that string for logging.
 */
package com.adyen.library.callbacks;

import android.util.Log;

import com.adyen.library.util.CardSchemeToType;
import com.adyen.posregister.Receipt;
import com.adyen.posregister.StatusTenderResponse;
import com.adyen.util.Text;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Print receipt request
 */
public class PrintReceiptRequest extends GenericCallbackRequest {

    /**
     * Log tag used only when URL encoding fails in getAdditionalData.
     */
    private static final String logTag ="adyen-lib-" +  PrintReceiptRequest.class.getSimpleName();

    /**
     * The two receipts are read only by toDebugString, which prints their content when they are
     * set.
     */
    private Receipt cardholderReceipt;
    private Receipt merchantReceipt;
    private Map<String, String> extras;

    private String merchantName1;
    private String merchantName2;
    /**
     * Source of nearly every getter value; it is null until setStatusTenderResponse runs, and only
     * getAdditionalData guards against that.
     */
    private StatusTenderResponse statusTenderResponse;

    public void setExtras(Map<String, String> extras) {
        this.extras = extras;
    }

    public void setCardholderReceipt(Receipt cardholderReceipt) {
        this.cardholderReceipt = cardholderReceipt;
    }

    public void setMerchantReceipt(Receipt merchantReceipt) {
        this.merchantReceipt = merchantReceipt;
    }

    public String getMerchantName1() {
        return merchantName1;
    }

    public void setMerchantName1(String merchantName1) {
        this.merchantName1 = merchantName1;
    }

    public String getMerchantName2() {
        return merchantName2;
    }

    public void setMerchantName2(String merchantName2) {
        this.merchantName2 = merchantName2;
    }

    /**
     * Returns the txdate entry. When the map or the entry is missing, it returns the current
     * System.currentTimeMillis() value as decimal text instead.
     */
    public String getTxDate() {
        return statusTenderResponse.getAdditionalData() != null && statusTenderResponse.getAdditionalData().get("txdate") != null ? (String) statusTenderResponse.getAdditionalData().get("txdate") : Long.toString(System.currentTimeMillis());

    }

    /**
     * Same fallback as getTxDate: a missing txtime becomes the current millisecond clock as text,
     * not a time-of-day string.
     */
    public String getTxTime() {
        return statusTenderResponse.getAdditionalData() != null && statusTenderResponse.getAdditionalData().get("txtime") != null ? (String) statusTenderResponse.getAdditionalData().get("txtime") : Long.toString(System.currentTimeMillis());

    }

    /**
     * Pattern shared by the getters below. They return a single space when the response has no
     * additional-data map, otherwise the raw map value, which is null when the key is absent. The
     * cast requires the stored value to be a String.
     */
    public String getApplicationPreferredName() {
        return statusTenderResponse.getAdditionalData() != null ? (String) statusTenderResponse.getAdditionalData().get("applicationPreferredName") : " ";

    }
    public String getAid() {
        return statusTenderResponse.getAdditionalData() != null ? (String) statusTenderResponse.getAdditionalData().get("AID") : " ";

    }

    public String getMid() {
        return statusTenderResponse.getAdditionalData() != null ? (String) statusTenderResponse.getAdditionalData().get("mid") : " ";

    }
    public String getTid() {
        return statusTenderResponse.getAdditionalData() != null ? (String) statusTenderResponse.getAdditionalData().get("tid") : " ";

    }
    public String getPosEntryMode() {
        return statusTenderResponse.getAdditionalData() != null ? (String) statusTenderResponse.getAdditionalData().get("posEntryMode") : " ";

    }
    /**
     * Converts the raw cardType through CardSchemeToType, then replaces the result with a fixed
     * name for one specific card BIN, so that BIN always wins over the converted type.
     */
    public String getCardScheme() {
        String cardType = CardSchemeToType.convert(getCardType());
        if ("510008".equals(getCardBin())) {
            cardType = "Bijenkorf";
        }
        return cardType;
    }
    public String getCardType() {
        return statusTenderResponse.getAdditionalData() != null ? (String) statusTenderResponse.getAdditionalData().get("cardType") : " ";

    }
    /**
     * Read from the response itself rather than from the additional-data map, so the single-space
     * fallback does not apply here.
     */
    public String getPspAuthCode() {
        return statusTenderResponse.getAuthCode();

    }

    public String getCardSummary() {
        return statusTenderResponse.getAdditionalData() != null ? (String) statusTenderResponse.getAdditionalData().get("cardSummary") : " ";

    }
    public String getCardIssueNumber() {
        return statusTenderResponse.getAdditionalData() != null ? (String) statusTenderResponse.getAdditionalData().get("cardIssueNumber") : " ";
    }

    public String getStartMonth() {
        return statusTenderResponse.getAdditionalData() != null ? (String) statusTenderResponse.getAdditionalData().get("startMonth") : " ";

    }
    public String getStartYear() {
        return statusTenderResponse.getAdditionalData() != null ? (String) statusTenderResponse.getAdditionalData().get("startYear") : " ";

    }
    public String getExpiryMonth() {
        return statusTenderResponse.getAdditionalData() != null ? (String) statusTenderResponse.getAdditionalData().get("expiryMonth") : " ";

    }
    public String getExpiryYear() {
        return statusTenderResponse.getAdditionalData() != null ? (String) statusTenderResponse.getAdditionalData().get("expiryYear") : " ";

    }

    /**
     * Also read directly from the response, with no map lookup or fallback.
     */
    public String getTenderReference() {
        return statusTenderResponse.getTenderReference();

    }

    public String getTransactionType() {
        return statusTenderResponse.getAdditionalData() != null ? (String) statusTenderResponse.getAdditionalData().get("transactionType") : " ";

    }
    public String getMerchantReference() {
        return statusTenderResponse.getAdditionalData() != null ? (String) statusTenderResponse.getAdditionalData().get("merchantReference") : " ";

    }
    public String getAmountCurrency() { return statusTenderResponse.getAdditionalData() != null ? (String) statusTenderResponse.getAdditionalData().get("posAuthAmountCurrency") : " "; }

    public String getAmountValue() {
        return statusTenderResponse.getAdditionalData() != null ? (String) statusTenderResponse.getAdditionalData().get("posAuthAmountValue") : " ";

    }
    /**
     * The value comes from the transactionReferenceNumber key, not from a key named pspReference.
     */
    public String getPspReference() {
        return statusTenderResponse.getAdditionalData() != null ? (String) statusTenderResponse.getAdditionalData().get("transactionReferenceNumber") : " ";

    }
    public String getOriginalAmountValue() {
        return statusTenderResponse.getAdditionalData() != null ? (String) statusTenderResponse.getAdditionalData().get("posOriginalAmountValue") : " ";

    }

    public String getAdditionalAmountValue() {
        return statusTenderResponse.getAdditionalData() != null ? (String) statusTenderResponse.getAdditionalData().get("posAdditionalAmountValue") : " ";

    }
    public String getIssuerCountry() {
        return statusTenderResponse.getAdditionalData() != null ? (String) statusTenderResponse.getAdditionalData().get("cardIssuerCountryId") : " ";

    }
    public String getCardBin() {
        return statusTenderResponse.getAdditionalData() != null ? (String) statusTenderResponse.getAdditionalData().get("cardBin") : " ";

    }
    public String getApplicationLabel() {
        return statusTenderResponse.getAdditionalData() != null ?(String) statusTenderResponse.getAdditionalData().get("applicationLabel"):" ";

    }
    public String getCardHolderName() {
        return statusTenderResponse.getAdditionalData() != null ? (String) statusTenderResponse.getAdditionalData().get("cardHolderName") : " ";

    }
    public String getCardHolderVerificationMethodResults() {
        return statusTenderResponse.getAdditionalData() != null ? (String) statusTenderResponse.getAdditionalData().get("cardHolderVerificationMethodResults") : " ";
    }

    public void setStatusTenderResponse(StatusTenderResponse statusTenderResponse) {
        this.statusTenderResponse = statusTenderResponse;
    }

    /**
     * Returns an empty string when no response is set. Otherwise the result always starts with
     * '&', as in "&txdate=...&txtime=...", with the fields in the fixed order below.
     */
    public String getAdditionalData(){

        String addData = "";
        if (statusTenderResponse != null) {
            StringBuilder additionalData = new StringBuilder();
            // Values up to the auth code are appended raw: StringBuilder writes a null map value
            // as the text null, and writes the fallback as a single space.
            additionalData.append("&txdate=").append(getTxDate());
            additionalData.append("&txtime=").append(getTxTime());
            additionalData.append("&applicationPreferredName=").append(getApplicationPreferredName());
            additionalData.append("&aidCode=").append(getAid());
            additionalData.append("&mid=").append(getMid());
            additionalData.append("&tid=").append(getTid());
            additionalData.append("&posEntryMode=").append(getPosEntryMode());
            additionalData.append("&cardType=").append(getCardScheme());
            additionalData.append("&cardScheme=").append(getCardType());
            additionalData.append("&cardSummary=").append(getCardSummary());
            // The card issue number is emitted under the panseq key.
            additionalData.append("&panseq=").append(getCardIssueNumber());
            additionalData.append("&startMonth=").append(getStartMonth());
            additionalData.append("&startYear=").append(getStartYear());
            additionalData.append("&expiryMonth=").append(getExpiryMonth());
            additionalData.append("&expiryYear=").append(getExpiryYear());
            additionalData.append("&tenderReference=").append(getTenderReference());
            additionalData.append("&transactionType=").append(getTransactionType());
            additionalData.append("&amountCurrency=").append(getAmountCurrency());
            additionalData.append("&amountValue=").append(getAmountValue());
            additionalData.append("&pspReference=").append(getPspReference());
            additionalData.append("&originalAmount=").append(getOriginalAmountValue());
            additionalData.append("&originalAmountValue=").append(getOriginalAmountValue());
            additionalData.append("&issuerCountry=").append(getIssuerCountry());
            additionalData.append("&cardBin=").append(getCardBin());
            additionalData.append("&applicationLabel=").append(getApplicationLabel());


            // The auth code is the only field that may be missing entirely; its key is written
            // only when the value is non-empty.
            if (!Text.isEmpty(getPspAuthCode())) {
                additionalData.append("&pspAuthCode=").append(getPspAuthCode());
            }

            // additionalAmountValue is always present, with 0 written when the value is empty.
            if (!Text.isEmpty(getAdditionalAmountValue())) {
                additionalData.append("&additionalAmountValue=").append(getAdditionalAmountValue());
            } else {
                additionalData.append("&additionalAmountValue=").append(0);
            }
            // Only these four free-text fields are URL-encoded as UTF-8, so characters such as &
            // or = inside them cannot split the string. Values that Text.isEmpty reports as empty
            // become an empty string.
            try {
                additionalData.append("&merchantReference=").append(Text.isEmpty(getMerchantReference()) ? "" : URLEncoder.encode(getMerchantReference(), "UTF-8"));
                additionalData.append("&cardHolderName=").append(Text.isEmpty(getCardHolderName()) ? "" : URLEncoder.encode(getCardHolderName(), "UTF-8"));
                additionalData.append("&merchantname1=").append(Text.isEmpty(getMerchantName1()) ? "" : URLEncoder.encode(getMerchantName1(), "UTF-8"));
                additionalData.append("&merchantname2=").append(Text.isEmpty(getMerchantName2()) ? "" : URLEncoder.encode(getMerchantName2(), "UTF-8"));
            } catch (UnsupportedEncodingException UnExceptionCode) {
                // Every Java platform must support UTF-8, so this catch is not expected to run. If
                // it did, the encoded fields from the failing one onward would be missing.
                Log.e(logTag, "",UnExceptionCode);
            }
            // Appended after the encoded block, so this key is present even if encoding failed.
            additionalData.append("&cardHolderVerficiationMethodResults=").append(getCardHolderVerificationMethodResults());
            addData = additionalData.toString();
        }

        return addData;
    }

    @Override
    public String toString() {
        return toDebugString();
    }

    public String toDebugString() {
        StringBuilder sb = new StringBuilder();
        sb.append("\n\nPrintReceiptRequest\n");

        if (cardholderReceipt != null) {
            sb.append("cardholderReceipt        : ").append(cardholderReceipt.getContent()).append("\n");
        }
        if (merchantReceipt != null) {
            sb.append("merchantReceipt        : ").append(merchantReceipt.getContent()).append("\n");
        }

        sb.append("merchantname1        : ").append(merchantName1).append("\n");
        sb.append("merchantname2        : ").append(merchantName2).append("\n");
        // This line ends with ']' and no newline, so the dashed separator follows on the same
        // line.
        sb.append("additionalData       : ").append(getAdditionalData()).append("]");
        sb.append("-----------------------------\n");
        return sb.toString();
    }
}
