// Stand-in for the card-payment app's AIDL model, written from this project's caller (GpTomPay), with
// the called members only. It crosses the binder as its JSON text.
package cn.dorvovan.smartconnect.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

/** Details of a finished transaction: result 0 is approved, -1 to -9 are errors; amounts are minor units as text. */
public class InquireResultEntity implements Parcelable {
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
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(new Gson().toJson(this));
    }

    public static final Creator<InquireResultEntity> CREATOR = new Creator<InquireResultEntity>() {
        @Override
        public InquireResultEntity createFromParcel(Parcel in) {
            return new Gson().fromJson(in.readString(), InquireResultEntity.class);
        }

        @Override
        public InquireResultEntity[] newArray(int size) {
            return new InquireResultEntity[size];
        }
    };
}
