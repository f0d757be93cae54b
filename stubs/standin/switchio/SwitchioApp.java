/*
 * Stand-in for the Switchio payment app that SwitchioPayGateway starts (action switchio.pay.ECR,
 * app://switchiopay/api/main/v4/<operation>?data=<json>), written from the app's calls: answers with
 * the result intent the app reads (extra transaction_result, JSON). A test hands the intent the app
 * started to answer(...) and delivers the result back to the activity.
 * Rule: a payment of at most 100000 minor units (1000.00) is approved (responseCode OK); a larger
 * one, and a refund, is declined (responseCode DECLINED, "Transaction declined").
 */
package standin.switchio;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SwitchioApp {
    public static final int LIMIT = 100000;

    public static Intent answer(Intent request) {
        JsonObject in = JsonParser.parseString(request.getData().getQueryParameter("data")).getAsJsonObject();
        int amount = in.get("amount").getAsInt();
        JsonObject out = new JsonObject();
        out.addProperty("transactionId", in.get("transactionId").getAsString());
        out.addProperty("transactionType", "SALE");
        out.addProperty("amount", amount);
        out.addProperty("tipAmount", 0);
        out.addProperty("reversal", false);
        out.addProperty("currency", in.get("currencyCode").getAsInt());
        if (!request.getData().getPath().endsWith("/payment") || amount > LIMIT) {
            out.addProperty("responseCode", "DECLINED");
            out.addProperty("responseMessage", "Transaction declined");
        } else {
            out.addProperty("responseCode", "OK");
            out.addProperty("responseMessage", "Approved");
            // Every approved payment gets these same fixed card and acquirer values, whereas the
            // real app reports the data of the card actually presented.
            out.addProperty("pan", "************0005");
            out.addProperty("brand", "VISA");
            out.addProperty("authCode", "123456");
            out.addProperty("terminalIdAcquirer", "TID00001");
            out.addProperty("merchantIdAcquirer", "MID00001");
            out.addProperty("cardInputType", "CONTACTLESS");
            out.addProperty("aid", "A0000000031010");
            out.addProperty("dateTimeTerminal", new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a", Locale.ENGLISH).format(new Date()));
        }
        return new Intent().putExtra("transaction_result", out.toString());
    }
}
