// Stand-in for the card-payment app's AIDL model, written from this project's caller (GpTomPay), with
// the called members only.
package cn.dorvovan.smartconnect.model;

/** State of a transaction, received as JSON. */
public class StateResultEntity {
    private String transactionId;
    private int state;

    public String getTransactionId() {
        return transactionId;
    }

    public int getState() {
        return state;
    }
}
