// Stand-in for the card-payment app's AIDL model, written from this project's caller (GpTomPay), with
// the called members only.
package cn.dorvovan.smartconnect.model;

/** Details of a finished transaction: result 0 is approved, -1 to -9 are errors; amounts are minor units as text. */
public class InquireResultEntity {
    /**
     * Unlike a class carried by a real AIDL call, this stub isn't Parcelable and has no setters,
     * and the code shown here assigns none of its fields.
     */
    private int result;
    private String amount;
    private String tipAmount;
    private String receiptNumber;
    private Boolean pinOk;
    private String terminalID;
    private String cardNumber;
    private String emvAppLable;
    private String merchantID;
    private String approvedCode;
    private String trasanctionID;
    private Integer transacitonType;
    private String sequenceNumber;
    private String batchNumber;
    private String emvAid;

    public int getResult() {
        return result;
    }

    public String getAmount() {
        return amount;
    }

    public String getTipAmount() {
        return tipAmount;
    }

    public String getReceiptNumber() {
        return receiptNumber;
    }

    public Boolean isPinOk() {
        return pinOk;
    }

    public String getTerminalID() {
        return terminalID;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getEmvAppLable() {
        return emvAppLable;
    }

    public String getMerchantID() {
        return merchantID;
    }

    public String getApprovedCode() {
        return approvedCode;
    }

    public String getTrasanctionID() {
        return trasanctionID;
    }

    public Integer getTransacitonType() {
        return transacitonType;
    }

    public String getSequenceNumber() {
        return sequenceNumber;
    }

    public String getBatchNumber() {
        return batchNumber;
    }

    public String getEmvAid() {
        return emvAid;
    }
}
