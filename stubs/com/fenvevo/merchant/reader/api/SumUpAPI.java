// Stand-in for the card-reader SDK's entry points, written from this project's callers
// (PaymentDialog): the SDK is not in the commit and not served. checkout and login are handed to
// the reader's app as activity requests; their answer comes back as the activity result the caller
// reads (extras smp-result-code, smp-message, tx-info). standin.cardreader.CardReader answers them.
package com.fenvevo.merchant.reader.api;

import android.app.Activity;
import android.content.Intent;

public class SumUpAPI {
    public static final String ACTION_CHECKOUT = "com.fenvevo.merchant.reader.CHECKOUT";
    public static final String ACTION_LOGIN = "com.fenvevo.merchant.reader.LOGIN";

    public static void checkout(Activity activity, SumUpPayment payment, int requestCode) {
        activity.startActivityForResult(new Intent(ACTION_CHECKOUT).putExtras(payment.toBundle()), requestCode);
    }

    public static void openLoginActivity(Activity activity, SumUpLogin login, int requestCode) {
        activity.startActivityForResult(new Intent(ACTION_LOGIN).putExtra("affiliate_key", login.affiliateKey), requestCode);
    }
}
