// Stand-in for the card-reader SDK's checkout request, written from this project's callers
// (PaymentDialog); the SDK is not in the commit and not served. It travels as intent extras.
package com.fenvevo.merchant.reader.api;

import android.os.Bundle;

import java.math.BigDecimal;

public class SumUpPayment {
    public enum Currency { CZK }

    private final Bundle extras = new Bundle();

    Bundle toBundle() {
        return extras;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final SumUpPayment payment = new SumUpPayment();

        public Builder total(BigDecimal total) {
            payment.extras.putString("total", total.toPlainString());
            return this;
        }

        public Builder tip(BigDecimal tip) {
            payment.extras.putString("tip", tip.toPlainString());
            return this;
        }

        public Builder currency(Currency currency) {
            payment.extras.putString("currency", currency.name());
            return this;
        }

        public Builder title(String title) {
            payment.extras.putString("title", title);
            return this;
        }

        public Builder foreignTransactionId(String id) {
            payment.extras.putString("foreign_transaction_id", id);
            return this;
        }

        public Builder receiptEmail(String email) {
            payment.extras.putString("receipt_email", email);
            return this;
        }

        public Builder receiptSMS(String phone) {
            payment.extras.putString("receipt_sms", phone);
            return this;
        }

        public Builder skipSuccessScreen() {
            payment.extras.putBoolean("skip_success_screen", true);
            return this;
        }

        public SumUpPayment build() {
            return payment;
        }
    }
}
