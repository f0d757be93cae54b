// Stand-in for the card-payment app's AIDL model, written from this project's caller (GpTomPay), with
// the called members only. It crosses the binder as its JSON text.
package cn.dorvovan.smartconnect.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

/** Answer to a registration (first version): the id of the new transaction. */
public class RegisterResultEntity implements Parcelable {
    private String transactionId;

    public String getTransactionId() {
        return transactionId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(new Gson().toJson(this));
    }

    public static final Creator<RegisterResultEntity> CREATOR = new Creator<RegisterResultEntity>() {
        @Override
        public RegisterResultEntity createFromParcel(Parcel in) {
            return new Gson().fromJson(in.readString(), RegisterResultEntity.class);
        }

        @Override
        public RegisterResultEntity[] newArray(int size) {
            return new RegisterResultEntity[size];
        }
    };
}
