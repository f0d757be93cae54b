// Stand-in for the card-reader SDK's transaction result, written from this project's callers
// (PaymentDialog reads it from the activity result extra "tx-info"); the SDK is not in the commit
// and not served.
package com.fenvevo.merchant.reader.models;

import android.os.Parcel;
import android.os.Parcelable;

public class TransactionInfo implements Parcelable {
    private final String transactionCode;
    private final String merchantCode;
    private final double amount;
    private final double tipAmount;
    private final String entryMode;
    private final int installments;
    private final Card card;

    public TransactionInfo(String transactionCode, String merchantCode, double amount, double tipAmount, String entryMode, int installments, Card card) {
        this.transactionCode = transactionCode;
        this.merchantCode = merchantCode;
        this.amount = amount;
        this.tipAmount = tipAmount;
        this.entryMode = entryMode;
        this.installments = installments;
        this.card = card;
    }

    public String getTransactionCode() {
        return transactionCode;
    }

    public String getMerchantCode() {
        return merchantCode;
    }

    public Double getAmount() {
        return amount;
    }

    public Double getTipAmount() {
        return tipAmount;
    }

    public String getEntryMode() {
        return entryMode;
    }

    public Integer getInstallments() {
        return installments;
    }

    public Card getCard() {
        return card;
    }

    public static class Card {
        private final String last4Digits;
        private final String type;

        public Card(String last4Digits, String type) {
            this.last4Digits = last4Digits;
            this.type = type;
        }

        public String getLast4Digits() {
            return last4Digits;
        }

        public String getType() {
            return type;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(transactionCode);
        out.writeString(merchantCode);
        out.writeDouble(amount);
        out.writeDouble(tipAmount);
        out.writeString(entryMode);
        out.writeInt(installments);
        out.writeString(card.last4Digits);
        out.writeString(card.type);
    }

    public static final Creator<TransactionInfo> CREATOR = new Creator<TransactionInfo>() {
        @Override
        public TransactionInfo createFromParcel(Parcel in) {
            return new TransactionInfo(in.readString(), in.readString(), in.readDouble(), in.readDouble(), in.readString(), in.readInt(),
                    new Card(in.readString(), in.readString()));
        }

        @Override
        public TransactionInfo[] newArray(int size) {
            return new TransactionInfo[size];
        }
    };
}
