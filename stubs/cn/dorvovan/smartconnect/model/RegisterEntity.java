// Stand-in for the card-payment app's AIDL model, written from this project's caller (GpTomPay), with
// the called members only.
package cn.dorvovan.smartconnect.model;

/** Request to register a transaction; sent as JSON. */
public class RegisterEntity {
    private String clientID;

    public void setClientID(String clientID) {
        this.clientID = clientID;
    }
}
