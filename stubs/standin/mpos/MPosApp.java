/*
 * Stand-in for the mPOS payment app that MPosPay opens (com.aevi.payment://purchaseV2?AM=&CC=&RM=&BU=),
 * written from the app's calls: answers a purchase with the URI the app is sent back to (BU, e.g.
 * cz.welrario.pos://response/<state>?ST=...). A test hands the URI the app opened to answer(...) and opens
 * the returned URI, as the payment app would.
 * Rule: an amount (AM, minor units) of at most 100000 (1000.00) is APPROVED with a transaction id,
 * a masked card and the time; a larger one is DECLINED (RC 10001).
 */
package standin.mpos;

import android.net.Uri;

import java.util.UUID;

public class MPosApp {
    public static final long LIMIT = 100000;

    public static String answer(Uri purchase) {
        String amount = purchase.getQueryParameter("AM");
        Uri.Builder response = Uri.parse(purchase.getQueryParameter("BU")).buildUpon();
        if (Long.parseLong(amount) > LIMIT) {
            return response.appendQueryParameter("ST", "DECLINED").appendQueryParameter("RC", "10001").build().toString();
        }
        return response.appendQueryParameter("ST", "APPROVED").appendQueryParameter("RC", "0")
                .appendQueryParameter("AM", amount).appendQueryParameter("CC", purchase.getQueryParameter("CC"))
                .appendQueryParameter("DT", String.valueOf(System.currentTimeMillis() / 1000))
                .appendQueryParameter("ID", UUID.randomUUID().toString()).appendQueryParameter("PN", "************0005")
                .appendQueryParameter("AI", "A0000000031010").appendQueryParameter("CT", "VISA")
                .appendQueryParameter("AC", "123456").build().toString();
    }
}
