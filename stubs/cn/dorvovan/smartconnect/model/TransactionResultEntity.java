// Stand-in for the card-payment app's AIDL model, written from this project's caller (GpTomPay), with
// the called members only. It crosses the binder as its JSON text.
package cn.dorvovan.smartconnect.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

/** Outcome of a transaction request (first version); the caller only logs it. */
public class TransactionResultEntity implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(new Gson().toJson(this));
    }

    public static final Creator<TransactionResultEntity> CREATOR = new Creator<TransactionResultEntity>() {
        @Override
        public TransactionResultEntity createFromParcel(Parcel in) {
            return new Gson().fromJson(in.readString(), TransactionResultEntity.class);
        }

        @Override
        public TransactionResultEntity[] newArray(int size) {
            return new TransactionResultEntity[size];
        }
    };
}
