/*
 * Starts a purchase in an external payment app by opening a custom-scheme URI that carries the
 * amount, currency, invoice reference and a return address with a one-time state. After the app
 * opens, a handler polls the default shared preferences every second for a non-empty "responseWN"
 * value, clears it, stops polling and hands the raw string to NexoPayInterface.mposResult.
 * setOnEventListner must be called before call(), and reinit() stops any running poll.
 */
package cz.welrario.pos.payment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.JsonObject;

import java.util.UUID;

import cz.welrario.pos.Base;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentsInOrders;

public class MPosPay {


    protected Activity activity;
    protected NexoPayInterface onEventListner;
    protected long startTimeWNR = 0L;
    protected Handler customHandlerWNR = new android.os.Handler();
    protected long timeInMillisecondsWNR = 0L;
    protected long timeSwapBuffWNR = 0L;
    protected long updatedTimeWNR = 0L;
    protected Orders order;
    protected Base base;

    /**
     * Clears the answer with a synchronous commit before reporting it, so the next poll cannot
     * deliver the same answer twice; while none is present it reposts itself every 1000 ms.
     */
    protected Runnable updateTimerThreadWNR = new Runnable() {

        @Override
        public void run() {
            timeInMillisecondsWNR = SystemClock.uptimeMillis() - startTimeWNR;

            updatedTimeWNR = timeSwapBuffWNR + timeInMillisecondsWNR;

            try {
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                String result = prefs.getString("responseWN", "");
                if (!result.isEmpty()) {
                    SharedPreferences.Editor et = prefs.edit();
                    et.putString("responseWN", "");
                    et.commit();
                    StopWincorNixdorfResponse();
                    onEventListner.mposResult(result);
                    return;
                }
            } catch (NullPointerException ex) {

            }

            customHandlerWNR.postDelayed(this, 1000);
        }

    };

    /**
     * The order supplies the invoice reference and base supplies the currency code used in
     * buildUri.
     */
    public MPosPay(Activity activity, Orders order, Base base) {
        this.activity = activity;
        this.order = order;
        this.base = base;
    }


    public void setOnEventListner(MPosPay.NexoPayInterface onEventListner) {
        this.onEventListner = onEventListner;
    }


    /**
     * Stops any earlier poll first, so only one poll loop runs per call.
     */
    public void call(double sum) {
        StopWincorNixdorfResponse();
        Intent intent = new Intent(Intent.ACTION_VIEW, buildUri(sum));
        try {
            activity.startActivity(intent);
            // Polling starts only once the payment app has been opened; if it is missing, the
            // store page opens instead and the listener gets no callback.
            StartWincorNixdorfResponse();
            onEventListner.PaymentInProcess(true);
        } catch (ActivityNotFoundException ex) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.aevi.mpos.gp.cz")));
            } catch (ActivityNotFoundException ex1) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.aevi.mpos.gp.cz")));
            }
        }
    }

    protected Uri buildUri(double sum) {
        // Scheme of the URI that the payment app must handle for the view intent to open it.
        String url = "com.aevi.payment";
        // %.2f follows the default locale; either decimal separator is dropped, so 12.5 is sent
        // as "1250" (minor units).
        String sumStr = String.format("%.2f", sum).replace(",", "").replace(".", "");
        Log.i("uri", sumStr);
        // A one-time path on the answer's address: PaymentDialog takes only the answer that carries it.
        String state = UUID.randomUUID().toString();
        // Stored with commit so the state is saved before the payment app is launched with it.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("requestWN", state).commit();
        return new Uri.Builder()
                .scheme(url)
                .authority("purchaseV2")
                .appendQueryParameter("AM", sumStr)
                .appendQueryParameter("CC", String.valueOf(base.getCurrencyMode().getCurrency_code()))
                .appendQueryParameter("RM", order.getInvoiceId())
                .appendQueryParameter("BU", "cz.welrario.pos://response/" + state)
                .build();
    }



    /* <editor-fold defaultstate="collapsed" desc="delaynutna not working metoda na čtení activity result">*/
    protected void StartWincorNixdorfResponse() {
        startTimeWNR = SystemClock.uptimeMillis();
        customHandlerWNR.postDelayed(updateTimerThreadWNR, 0);
    }

    /**
     * Removing the callbacks is the only way to end the poll loop apart from an answer arriving.
     */
    protected void StopWincorNixdorfResponse() {
        timeSwapBuffWNR += timeInMillisecondsWNR;
        customHandlerWNR.removeCallbacks(updateTimerThreadWNR);
    }
    /* </editor-fold>*/

    public void reinit() {
        StopWincorNixdorfResponse();
    }
    /**
     * Of these callbacks, this class only calls PaymentInProcess and mposResult.
     */
    public interface NexoPayInterface {

        void PaymentInProcess(boolean showTray);

        void PaymentAppFailure();

        void PaymentFailure(String message, PaymentsInOrders paymentsInOrders);

        void PaymentSuccess(JsonObject jsonObject);

        void PaymentInitApp(JsonObject allData);

        void mposResult(String result);
    }
}
