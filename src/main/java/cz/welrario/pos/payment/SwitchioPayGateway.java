/*
 * Drives card payments, refunds, reversals and batch closing through a separate terminal app by
 * launching it with an Intent whose URI carries a JSON request, then turns the returned JSON
 * result into updates on a PaymentsInOrders record. Each create method stores the payment in the
 * shared payment field and, if the launch succeeds, records its id in PaymentInflightStore.
 * handleActivityResult must be called with the returned Intent. If the payment field was lost
 * while the app was away, it reloads the record from that stored id, then saves the result and
 * reports success, reversal or failure to the listener.
 */
package cz.welrario.pos.payment;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.activeandroid.query.Select;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import cz.welrario.pos.models.PaymentsInOrders;
import cz.welrario.pos.payment.listeners.PaymentEventListener;
import cz.welrario.pos.utils.Utils;

import io.sentry.IScope;
import io.sentry.Sentry;
import io.sentry.SentryLevel;
import io.sentry.android.core.SentryLogcatAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Each request method sends one "switchio.pay.ECR" Intent whose URI path picks the operation. Only
 * the reversal calls use SWITCHIO_PAY_REVERSAL_CODE; every other call uses
 * SWITCHIO_PAY_REQUEST_CODE.
 */
public class SwitchioPayGateway extends BasePaymentGateway {

    public static final String ACTION = "switchio.pay.ECR";
    public static final int SWITCHIO_PAY_REQUEST_CODE = 1234;
    public static final int SWITCHIO_PAY_REVERSAL_CODE = 4321;
    public static final int PAYMENT_SWITCHIO_PAY = 31;
    public static final String RESULT_KEY = "transaction_result";
    /**
     * Namespaces this gateway's entries in PaymentInflightStore and is sent as the payment_gateway
     * tag on Sentry reports.
     */
    private static final String GATEWAY_KEY = "switchio";

    /**
     * May be null. launchOrFail then skips its failure callback, and handleActivityResult ignores
     * the result entirely.
     */
    protected PaymentEventListener listener;

    public void setPaymentEventListener(PaymentEventListener listener) {
        this.listener = listener;
    }

    public SwitchioPayGateway(Activity activity, Context context) {
        super(activity, context);
    }

    @Override
    public void createPayment(PaymentsInOrders payment) {
        this.payment = payment;
        // A fresh random id for each launch, so a retry of the same payment goes out as a new
        // transaction.
        String transactionId = UUID.randomUUID().toString();
        // The amount is sent as an int in minor units. For example, 12.34 × 100 = 1234.0, which
        // passes through Utils.round with 0 places and is cast to 1234. The currency goes as a
        // numeric code.
        PaymentRequest pr = new PaymentRequest(transactionId, (int) Utils.round(payment.getReceivedAmount() * 100, 0), payment.getCurrency().getCurrency_code(), "");
        Uri uri = Uri
                .parse("app://switchiopay/api/main/v4/payment?data="
                        + Uri.encode(new Gson().toJson(pr)));
        Intent intent = new Intent(ACTION, uri);
        // REORDER_TO_FRONT brings an already running terminal activity forward instead of stacking
        // a second copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // The in-flight id is saved only after a successful launch, so a missing terminal app
        // leaves no stale entry behind.
        if (launchOrFail(intent, SWITCHIO_PAY_REQUEST_CODE, payment)) {
            PaymentInflightStore.save(context, GATEWAY_KEY, payment.getId());
        }
    }

    @Override
    public void createRefund(PaymentsInOrders payment) {
        this.payment = payment;
        String transactionId = UUID.randomUUID().toString();
        // The received amount is negated before conversion. A received amount of -5.00 is sent as
        // 500, and a positive one would be sent as a negative value.
        PaymentRequest pr = new PaymentRequest(transactionId, (int) Utils.round(payment.getReceivedAmount() * 100 * -1, 0), payment.getCurrency().getCurrency_code(), "");
        Uri uri = Uri
                .parse("app://switchiopay/api/main/v4/refund?data="
                        + Uri.encode(new Gson().toJson(pr)));
        Intent intent = new Intent(ACTION, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (launchOrFail(intent, SWITCHIO_PAY_REQUEST_CODE, payment)) {
            PaymentInflightStore.save(context, GATEWAY_KEY, payment.getId());
        }
    }

    @Override
    public void createReversal(PaymentsInOrders payment, String rrn) {
        this.payment = payment;
        String transactionId = UUID.randomUUID().toString();
        // The rrn argument becomes originalTransactionId in the reversal JSON.
        PaymentReversal pr = new PaymentReversal(transactionId, rrn);
        Uri uri = Uri
                .parse("app://switchiopay/api/main/v4/reversal?data="
                        + Uri.encode(new Gson().toJson(pr)));
        Intent intent = new Intent(ACTION, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (launchOrFail(intent, SWITCHIO_PAY_REVERSAL_CODE, payment)) {
            PaymentInflightStore.save(context, GATEWAY_KEY, payment.getId());
        }
    }

    @Override
    public void createLastReversal(PaymentsInOrders payment) {
        this.payment = payment;
        // No data parameter is sent, unlike createReversal, so the request names no transaction.
        Uri uri = Uri
                .parse("app://switchiopay/api/main/v4/reversal");
        Intent intent = new Intent(ACTION, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (launchOrFail(intent, SWITCHIO_PAY_REVERSAL_CODE, payment)) {
            PaymentInflightStore.save(context, GATEWAY_KEY, payment.getId());
        }
    }

    @Override
    public void closingBatch() {
        Uri uri = Uri
                .parse("app://switchiopay/api/main/v4/closing_batch");
        Intent intent = new Intent(ACTION, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Passes no payment, so nothing is saved to the in-flight store and a launch failure
        // reports a null payment.
        launchOrFail(intent, SWITCHIO_PAY_REQUEST_CODE, null);
    }

    /**
     * Returns the raw result JSON string. It returns null when there is no Intent, no extras or no
     * transaction_result key.
     */
    public String extractResult(Intent intent) {
        if (intent == null) {
            return null;
        }
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return null;
        }
        return bundle.getString(RESULT_KEY);
    }

    public void handleActivityResult(Intent data) {

        // Results with null data, or arriving when no listener is set, are dropped without
        // clearing the in-flight store.
        if (data != null && listener != null) {
            // Recover payment if it was lost due to process death
            if (payment == null) {
                long inflightId = PaymentInflightStore.load(context, GATEWAY_KEY);
                long launchedAt = PaymentInflightStore.loadLaunchTime(context, GATEWAY_KEY);
                // The elapsed time is -1 when no launch time was stored, and attachRecoveryContext
                // then leaves out the elapsed extras.
                long elapsedMs = launchedAt > 0 ? (System.currentTimeMillis() - launchedAt) : -1;
                SentryLogcatAdapter.w("SwitchioPay", "payment field null after activity result \u2014 trying restore. " +
                        "inflightId=" + inflightId + " elapsedMs=" + elapsedMs);
                Sentry.addBreadcrumb("Switchio: payment null after activity result, attempting restore, inflightId=" + inflightId + " elapsedMs=" + elapsedMs);
                // An id of 0 is treated as nothing stored, so no database lookup is made.
                if (inflightId != 0) {
                    payment = new Select()
                            .from(PaymentsInOrders.class)
                            .where("id = ?", inflightId)
                            .executeSingle();
                }
                if (payment == null) {
                    // No payment found in DB — report to Sentry and notify the user.
                    SentryLogcatAdapter.e("SwitchioPay", "Payment restore failed (inflightId=" + inflightId + ") \u2014 reporting session lost");
                    // These copies exist because the lambda below can capture only effectively
                    // final locals.
                    long finalInflightId = inflightId;
                    long finalElapsedMs = elapsedMs;
                    Sentry.withScope(scope -> {
                        attachRecoveryContext(scope, finalInflightId, finalElapsedMs);
                        Sentry.captureMessage("Switchio: payment restore FAILED after process death \u2014 inflightId=" + finalInflightId, SentryLevel.ERROR);
                    });
                    // This path returns before the try block, so it must clear the store itself;
                    // the finally clause below does not run here.
                    PaymentInflightStore.clear(context, GATEWAY_KEY);
                    listener.onPaymentFailure(null, "Payment session lost - please try again");
                    return;
                }
                Log.i("SwitchioPay", "Payment restored from inflight store: id=" + payment.getId());
                long finalElapsedMs = elapsedMs;
                long paymentId = payment.getId();
                Sentry.withScope(scope -> {
                    attachRecoveryContext(scope, paymentId, finalElapsedMs);
                    Sentry.captureMessage("Switchio: payment restored after process death \u2014 payment_id=" + paymentId, SentryLevel.WARNING);
                });
            }
            // The finally clause clears the in-flight entry after any outcome of parsing, so a
            // later result cannot restore this payment again.
            try {
                Bundle bundle = data.getExtras();

                // Result received
                if (bundle != null && bundle.containsKey(RESULT_KEY)) {
                    String resultJson = bundle.getString(RESULT_KEY);
                    Log.d("SwitchioPay", "Result JSON: " + resultJson);

                    SwitchioResult result = new Gson().fromJson(resultJson, SwitchioResult.class);

                    // Only the exact string "OK" counts as success. Any other code, or a missing
                    // one, goes to the failure branch.
                    if (result.responseCode != null && result.responseCode.equals("OK")) {
                        // Success
                        payment.setTransaction_id(result.transactionId);
                        payment.setTransactionType(result.transactionType);
                        // The returned amount, not the requested one, becomes the received amount.
                        // For example, 1234 minor units becomes 12.34.
                        payment.setReceivedAmount(result.amount / 100.0);
                        payment.setReversal(result.reversal);
                        payment.setStatusCode(result.responseCode);
                        payment.setCard_number(result.pan);
                        payment.setCard_type(result.brand);
                        payment.setAuthorization_code(result.authCode);
                        payment.setTerminal_id(result.terminalIdAcquirer);
                        payment.setMerchantId(result.merchantIdAcquirer);
                        payment.setPresentationMode(result.cardInputType);
                        payment.setAid_identifier(result.aid);
                        try {
                            // Expects the terminal's date in English month-name, 12-hour form with
                            // an AM/PM marker.
                            SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a", Locale.ENGLISH);
                            Date d = format.parse(result.dateTimeTerminal);
                            if (d != null) {
                                payment.setDate(d.getTime());
                            }
                        } catch (ParseException | NullPointerException e) {
                            // A date string that is missing or cannot be parsed falls back to the
                            // current device time.
                            payment.setDate(System.currentTimeMillis());
                        }
                        payment.setReversal(result.reversal);
                        // The tip is recounted after the amount is overwritten, and the record is
                        // saved before listeners are notified.
                        payment.recountTip();
                        payment.save();

                        // The reversal flag in the result, not the request code, decides which
                        // listener callback fires.
                        if (!result.reversal) {
                            listener.onPaymentSuccess(payment);
                        } else {
                            listener.onPaymentReversal(payment);
                        }
                    } else {
                        // Error
                        String failureMessage = result.responseMessage != null ? result.responseMessage : "Unknown error";
                        // The payment record is not saved on failure. Its fields keep their
                        // pre-launch values.
                        listener.onPaymentFailure(payment, failureMessage);
                    }
                } else {
                    // Error - no result
                    listener.onPaymentFailure(payment, "No result received");
                }
            } finally {
                PaymentInflightStore.clear(context, GATEWAY_KEY);
            }
        }
    }

    /**
     * Adds device, timing and memory details to a Sentry scope for the restore reports. The
     * elapsed extras are added only when a launch time was known.
     */
    private void attachRecoveryContext(IScope scope, long inflightId, long elapsedMs) {
        scope.setTag("payment_gateway", GATEWAY_KEY);
        scope.setTag("build_variant", "apk");
        scope.setTag("device_manufacturer", Build.MANUFACTURER);
        scope.setTag("device_model", Build.MODEL);
        scope.setTag("android_sdk", String.valueOf(Build.VERSION.SDK_INT));
        scope.setExtra("inflight_payment_id", String.valueOf(inflightId));
        if (elapsedMs >= 0) {
            scope.setExtra("background_elapsed_ms", String.valueOf(elapsedMs));
            scope.setExtra("background_elapsed_seconds", String.valueOf(elapsedMs / 1000));
        }
        scope.setExtra("android_release", Build.VERSION.RELEASE);
        scope.setExtra("device_product", Build.PRODUCT);
        scope.setExtra("device_hardware", Build.HARDWARE);
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(mi);
                // Sizes are reported in whole MiB by integer division.
                scope.setExtra("ram_total_mb", String.valueOf(mi.totalMem / (1024 * 1024)));
                scope.setExtra("ram_available_mb", String.valueOf(mi.availMem / (1024 * 1024)));
                scope.setExtra("ram_threshold_mb", String.valueOf(mi.threshold / (1024 * 1024)));
                scope.setExtra("ram_low_memory", String.valueOf(mi.lowMemory));
                // The percentage is an integer. For example, 1536 MiB available of 4096 MiB gives
                // 153600 / 4096 = 37. A zero total reports 0 instead of dividing by zero.
                scope.setExtra("ram_available_pct", String.valueOf(mi.totalMem > 0 ? (mi.availMem * 100 / mi.totalMem) : 0));
                scope.setTag("ram_low_memory", String.valueOf(mi.lowMemory));
            }
        } catch (Exception memEx) {
            scope.setExtra("memory_info_error", memEx.getMessage());
        }
    }

    /**
     * Starts the terminal activity and returns true if it launched. If no app handles the Intent,
     * it reports to Sentry, tells the listener (when set) with the given payment, and returns
     * false.
     */
    private boolean launchOrFail(Intent intent, int requestCode, PaymentsInOrders payment) {
        try {
            activity.startActivityForResult(intent, requestCode);
            // The breadcrumb shows the URI path, such as /api/main/v4/payment, or the action if
            // the Intent has no data.
            Sentry.addBreadcrumb("Switchio launch ok: " + (intent.getData() != null ? intent.getData().getPath() : intent.getAction()) + (payment != null ? " payment_id=" + payment.getId() : ""));
            return true;
        } catch (ActivityNotFoundException e) {
            SentryLogcatAdapter.e("SwitchioPay", "ActivityNotFoundException for " + intent.getAction(), e);
            Sentry.captureException(e);
            if (listener != null) {
                listener.onPaymentFailure(payment, "Switchio terminal application not installed");
            }
            return false;
        }
    }

    @Override
    public void handshake() {

    }

    /**
     * Serialized by Gson into the data query parameter for payment and refund launches. Callers in
     * this class always pass an empty invoice number.
     */
    public static class PaymentRequest {
        @SerializedName("transactionId")
        String transactionId;

        @SerializedName("amount")
        int amount;

        @SerializedName("currencyCode")
        int currencyCode;

        @SerializedName("invoiceNumber")
        String invoiceNumber;

        public PaymentRequest(String transactionId, int amount, int currencyCode, String invoiceNumber) {
            this.transactionId = transactionId;
            this.amount = amount;
            this.currencyCode = currencyCode;
            this.invoiceNumber = invoiceNumber;
        }

    }

    /**
     * Serialized as the data parameter for a reversal of one earlier transaction.
     */
    public static class PaymentReversal {
        @SerializedName("transactionId")
        String transactionId;

        @SerializedName("originalTransactionId")
        String originalTransactionId;

        public PaymentReversal(String transactionId, String originalTransactionId) {
            this.transactionId = transactionId;
            this.originalTransactionId = originalTransactionId;
        }
    }

    /**
     * Gson target for the transaction_result JSON. The amount fields are in minor units, and only
     * some fields are copied onto the payment.
     */
    private static class SwitchioResult {
        @SerializedName("transactionId")
        String transactionId;

        @SerializedName("transactionType")
        String transactionType;

        @SerializedName("amount")
        int amount;

        @SerializedName("tipAmount")
        int tipAmount;

        @SerializedName("reversal")
        boolean reversal;

        @SerializedName("currency")
        int currency;

        @SerializedName("responseCode")
        String responseCode;

        @SerializedName("responseMessage")
        String responseMessage;

        @SerializedName("pan")
        String pan;

        @SerializedName("brand")
        String brand;

        @SerializedName("invoiceNumber")
        String invoiceNumber;

        @SerializedName("authCode")
        String authCode;

        @SerializedName("terminalIdAcquirer")
        String terminalIdAcquirer;

        @SerializedName("merchantIdAcquirer")
        String merchantIdAcquirer;

        @SerializedName("dateTimeTerminal")
        String dateTimeTerminal;

        @SerializedName("cardInputType")
        String cardInputType;

        @SerializedName("aid")
        String aid;
    }
}
