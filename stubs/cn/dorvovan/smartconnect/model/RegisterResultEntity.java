// Stand-in for the card-payment app's AIDL model, written from this project's caller (GpTomPay), with
// the called members only.
package cn.dorvovan.smartconnect.model;

/** Answer to a registration (first version): the id of the new transaction. */
public class RegisterResultEntity {
    private String transactionId;

    public String getTransactionId() {
        return transactionId;
    }
}
