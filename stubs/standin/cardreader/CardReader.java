/*
 * Stand-in for the card reader behind the card-reader SDK (com.fenvevo.merchant.reader.api.SumUpAPI),
 * written from the app's calls: answers the SDK's checkout and login requests with the activity
 * result the app reads (extras smp-result-code, smp-message, tx-info). A test hands the request the
 * app started to answer(...) and delivers the result back to the activity.
 * Rule: a checkout of at most 1000.00 CZK (total and tip) is approved (code 1) with a transaction
 * code and a test card; a larger one is declined (code 2, "Transaction declined"). A login succeeds.
 */
package standin.cardreader;

import android.content.Intent;

import com.fenvevo.merchant.reader.api.SumUpAPI;
import com.fenvevo.merchant.reader.models.TransactionInfo;

import java.util.UUID;

public class CardReader {
    public static final double LIMIT = 1000.0;

    public static Intent answer(Intent request) {
        Intent result = new Intent();
        if (SumUpAPI.ACTION_LOGIN.equals(request.getAction())) {
            return result.putExtra("smp-result-code", 1).putExtra("smp-message", "Logged in");
        }
        double total = Double.parseDouble(request.getStringExtra("total"));
        double tip = request.hasExtra("tip") ? Double.parseDouble(request.getStringExtra("tip")) : 0;
        if (total + tip > LIMIT) {
            return result.putExtra("smp-result-code", 2).putExtra("smp-message", "Transaction declined");
        }
        // The transaction code is random and the card, its scheme and the other fields are fixed
        // here, whereas a real reader reports the card that was actually presented.
        TransactionInfo info = new TransactionInfo(UUID.randomUUID().toString().substring(0, 8).toUpperCase(), "MC0001",
                total + tip, tip, "CONTACTLESS", 1, new TransactionInfo.Card("0005", "VISA"));
        return result.putExtra("smp-result-code", 1).putExtra("smp-message", "Transaction successful").putExtra("tx-info", info);
    }
}
