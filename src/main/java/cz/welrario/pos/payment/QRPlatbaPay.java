/*
 * Runs a QR bank-transfer payment. standartPayment sends the payment details to the backend on a
 * background thread, and callPayment saves the returned symbols, draws a QR bitmap for the
 * listener and starts polling when the backend asks for bank authorization. updateTimerThread
 * calls checkStatus every 30 seconds on customHandler until a Finished status, a backend error,
 * cancel or skip removes it. The payment field and the listener are shared by all these calls, so
 * a listener must be set and standartPayment called before skip or any callback runs.
 */
package cz.welrario.pos.payment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import cz.welrario.pos.Base;
import cz.welrario.pos.models.PaymentsInOrders;
import cz.welrario.pos.utils.Utils;

import io.sentry.Sentry;
import io.sentry.android.core.SentryLogcatAdapter;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class QRPlatbaPay {

    protected Base base;
    protected SharedPreferences preferences;
    protected Context context;
    protected PaymentsInOrders payment;
    protected QRPlatbaInterface onEventListner;
    protected String transactionId = null;
    /**
     * Backend id of the created QR payment, taken from the response's id and sent by checkStatus;
     * it stays 0 until callPayment succeeds.
     */
    protected int paymentCheckId = 0;
    /**
     * startTime is the uptime when polling began, timeInMilliseconds the elapsed time at the last
     * tick, timeSwapBuff adds up elapsed time whenever polling stops, and updatedTime is their
     * sum.
     */
    protected long timeInMilliseconds = 0L;
    protected long timeSwapBuff = 0L;
    protected long updatedTime = 0L;
    protected long startTime = 0L;
    /**
     * Bound to the looper of the thread that constructs this object, so polling ticks run on that
     * thread; constructing it on a thread without a looper throws.
     */
    private Handler customHandler = new Handler();

    public QRPlatbaPay(Context context, Base base) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.context = context;
        this.base = base;
    }

    public void setOnEventListner(QRPlatbaInterface onEventListner) {
        this.onEventListner = onEventListner;
    }

    public PaymentsInOrders getPayment() {
        return payment;
    }

    /**
     * Stops polling only; the payment is left unchanged and no listener callback is made.
     */
    public void cancel() {
        timeSwapBuff += timeInMilliseconds;
        customHandler.removeCallbacks(updateTimerThread);
    }

    /**
     * Treats the payment as paid in full without waiting for the bank: stops polling, sets the
     * received amount to the full amount, recomputes the tip, saves and reports success.
     */
    public void skip() {
        timeSwapBuff += timeInMilliseconds;
        customHandler.removeCallbacks(updateTimerThread);
        this.payment.setReversal(false);
        this.payment.setDate(System.currentTimeMillis());
        this.payment.setReceivedAmount(payment.getAmount());
        this.payment.recountTip();
        this.payment.save();
        this.onEventListner.PaymentSuccess(payment);
    }

    public void standartPayment(final PaymentsInOrders payment) {
        // Assigned before the thread starts, so the network callbacks in callPayment see this
        // payment.
        this.payment = payment;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JsonObject paymentObject = new JsonObject();
                    paymentObject.addProperty("paymentId", payment.getPayment().getCloudId());
                    paymentObject.addProperty("transactionId", payment.getOrder().getNewUuid());
                    // Sent in hundredths as an int, e.g. 123.45 becomes 12345.
                    paymentObject.addProperty("amount", (int) Utils.round(payment.getAmount() * 100, 0));
                    paymentObject.addProperty("currencyCode", payment.getCurrency().getCurrency_code());
                    callPayment(paymentObject);
                } catch (Exception e) {
                    // Any exception while building the request, such as from the model lookups,
                    // fails the payment with a null payment object, and this callback runs on the
                    // background thread.
                    onEventListner.PaymentFailure(e.getMessage(), null);
                }
            }
        }).start();
    }

    protected void callPayment(JsonObject object) {
        SentryLogcatAdapter.e("RESTAPI request", object.toString());

        // enqueue runs the request asynchronously; on Android Retrofit delivers these callbacks on
        // the main thread by default.
        base.getInterfaceService().createQRPlatba(base.getAuthToken(), base.getUniqueDeviceId(), object).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    JsonObject data = response.body().get("payload").getAsJsonObject();
                    SentryLogcatAdapter.e("RESTAPI RESPONSE", data.toString());
                    // The variable and specific symbols are saved on the payment before the QR
                    // code is built, so they are kept even if encoding fails.
                    payment.setReceiptNumber(data.get("variable_symbol").getAsString());
                    payment.setSequenceNumber(data.get("specific_symbol").getAsString());
                    payment.save();

                    // Polling starts only for bank authorization, and the first check runs 30
                    // seconds after this point.
                    if (data.get("bank_authorization").getAsBoolean()) {
                        startTime = SystemClock.uptimeMillis();
                        customHandler.postDelayed(updateTimerThread, 30000);
                        SentryLogcatAdapter.e("RESTAPI START", data.toString());
                    }

                    if (data.get("manual_authorization").getAsBoolean()) {
                        onEventListner.setManualAuthorization(true);
                    }

                    // Fields are joined with asterisks; the account number has its spaces removed,
                    // the variable symbol fills the reference, variable symbol and message fields,
                    // and the currency is fixed to CZK.
                    String spdString = "SPD*1.0*ACC:" + payment.getPayment().getIban().replace(" ", "") + "*RF:" + data.get("variable_symbol").getAsString()
                            + "*X-VS:" + data.get("variable_symbol").getAsString() + "*X-SS:" + data.get("specific_symbol").getAsString()
                            + "*RN:" + base.getSalesChannelName() + "*PT:IP*MSG:" + data.get("variable_symbol").getAsString()
                            + "*AM:" + payment.getReceivedAmount() + "*CC:CZK";

                    QRCodeWriter writer = new QRCodeWriter();
                    try {
                        // Encodes into a 200 by 200 bit matrix and copies it pixel by pixel into
                        // an RGB_565 bitmap, set modules black and the rest white.
                        BitMatrix bitMatrix = writer.encode(spdString, BarcodeFormat.QR_CODE, 200, 200);
                        int width = bitMatrix.getWidth();
                        int height = bitMatrix.getHeight();
                        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                        for (int x = 0; x < width; x++) {
                            for (int y = 0; y < height; y++) {
                                bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                            }
                        }
                        onEventListner.ShowQrCode(bmp);
                    } catch (WriterException e) {
                        // An encoding failure is only reported to Sentry; the listener gets no QR
                        // code but the flow goes on.
                        Sentry.captureException(e);
                    }

                    // Set before the first timer tick can run, because the tick is posted 30
                    // seconds later to the same looper that runs this callback.
                    paymentCheckId = data.get("id").getAsInt();

                    onEventListner.AdditionalMessage("Pro zaplacení prosím naskenujte tento QR kód ve vaší bankovní aplikaci.");
                    onEventListner.MessageForCustomer("Pro zaplacení prosím naskenujte tento QR kód ve vaší bankovní aplikaci.");

                } else {
                    // A non-successful HTTP response fails the payment with the HTTP message and
                    // no payment object; polling has not been started.
                    SentryLogcatAdapter.e("RESTAPI REQUEST", response.toString());
                    onEventListner.PaymentFailure(response.message(), null);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                SentryLogcatAdapter.e("RESTAPI REQUEST", t.getMessage());
                Sentry.captureException(t);
                // Unlike HTTP errors, transport failures pass the payment object to
                // PaymentFailure.
                onEventListner.PaymentFailure(t.getMessage(), payment);
            }
        });
    }

    /**
     * Each tick updates the timing fields, asks the backend for the status and reposts itself, so
     * polling goes on until removeCallbacks is called. Example: with polling started at uptime
     * 10000, a tick at 40000 gives timeInMilliseconds 30000.
     */
    private Runnable updateTimerThread = new Runnable() {

        @Override
        public void run() {

            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;

            updatedTime = timeSwapBuff + timeInMilliseconds;

            checkStatus();
            customHandler.postDelayed(this, 30 * 1000);
        }

    };

    /**
     * Queries the status of paymentCheckId. If err is 0, status Finished completes the payment,
     * Pending keeps polling, and any other status is only reported to Sentry while polling
     * continues. A nonzero err fails the payment and stops polling.
     */
    public void checkStatus() {
        base.getInterfaceService().checkQRPlatba(base.getAuthToken(), base.getUniqueDeviceId(), paymentCheckId).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Non-successful HTTP responses and network failures leave the timer running, so
                // the next tick tries again.
                if (response.isSuccessful()) {
                    JsonObject data = response.body();
                    if (data.get("err").getAsInt() == 0) {
                        SentryLogcatAdapter.e("RESTAPI CHECK", data.toString());
                        String status = data.getAsJsonPrimitive("status").getAsString();
                        // A non-empty msg is passed to the listener on every check, whatever the
                        // status.
                        if (!data.get("msg").getAsString().isEmpty()) {
                            onEventListner.AdditionalMessage(data.get("msg").getAsString());
                        }
                        switch (status) {
                            case "Finished":
                                timeSwapBuff += timeInMilliseconds;
                                customHandler.removeCallbacks(updateTimerThread);
                                // The received amount comes from the payload's receive value
                                // rather than the requested amount, and recountTip runs only after
                                // it is set.
                                payment.setReceivedAmount(data.get("payload").getAsJsonObject().get("receive").getAsDouble());
                                payment.setResponse(data.get("payload").getAsJsonObject().get("data").getAsString());
                                payment.setReversal(false);
                                payment.setDate(System.currentTimeMillis());
                                payment.recountTip();
                                payment.save();
                                onEventListner.PaymentSuccess(payment);
                                break;
                            case "Pending":
                                //ignore
                                break;
                            default:
                                Sentry.captureMessage("Comgate Pay Call status onResponse");
                                break;
                        }
                    } else {
                        SentryLogcatAdapter.e("RESTAPI RESPONSE2", data.toString());
                        onEventListner.PaymentFailure(data.get("msg").getAsString(), payment);
                        timeSwapBuff += timeInMilliseconds;
                        customHandler.removeCallbacks(updateTimerThread);
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                SentryLogcatAdapter.e("RESTAPI RESPONSE2", t.toString());
                Sentry.captureException(t);
            }
        });
    }

    /**
     * Listener for payment progress; response callbacks arrive on the Retrofit callback thread,
     * while an exception in standartPayment calls PaymentFailure from the background thread.
     */
    public interface QRPlatbaInterface {
        void PaymentSuccess(PaymentsInOrders payment);

        void PaymentFailure(String responseCode, PaymentsInOrders payment);

        void AdditionalMessage(String message);

        void MessageForCustomer(String message);

        void ShowQrCode(Bitmap bitmap);

        void setManualAuthorization(boolean manual);

        void paymentMessage(String message);
    }
}
