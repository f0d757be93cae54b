// Stand-in for the card-payment app's AIDL model, written from this project's caller (GpTomPay), with
// the called members only.
package cn.dorvovan.smartconnect.model;

/** A sale, void or settlement request; sent as JSON. Amounts are in minor units. */
public class TransactionRequestV2Entity {
    private String transactionID;
    private String clientID;
    private int transactionType;
    private long amount;
    private long tipAmount;
    private int cancelMode;
    private String originTransactionID;
    private boolean printByPaymentApp;
    private String redirectPackageName;

    public void setTransactionID(String transactionID) {
        this.transactionID = transactionID;
    }

    public void setClientID(String clientID) {
        this.clientID = clientID;
    }

    public void setTransactionType(int transactionType) {
        this.transactionType = transactionType;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public void setTipAmount(long tipAmount) {
        this.tipAmount = tipAmount;
    }

    public void setCancelMode(int cancelMode) {
        this.cancelMode = cancelMode;
    }

    public void setOriginTransactionID(String originTransactionID) {
        this.originTransactionID = originTransactionID;
    }

    public void setPrintByPaymentApp(boolean printByPaymentApp) {
        this.printByPaymentApp = printByPaymentApp;
    }

    public void setRedirectPackageName(String redirectPackageName) {
        this.redirectPackageName = redirectPackageName;
    }
}
