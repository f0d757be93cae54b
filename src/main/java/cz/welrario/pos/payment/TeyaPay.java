/*
 * Runs card payments, refunds and reversals through a remote card-payment REST API, plus the
 * device-pairing flow that gets an OAuth token and picks a store and terminal. Pairing goes
 * verifyDevice, then checkToken with the returned device code, then selectStore and
 * selectTerminal, and reports to a TeyaPayVerifyInterface; payment calls report to a
 * TeyaPayInterface or a PaymentEventListener. Tokens, store id and terminal id live in
 * TeyaPreferences, which each method reads again on every call. A sale is asynchronous:
 * createPayment stores the created request in paymentOnStatus and starts a Handler-driven polling
 * chain that checkPaymentStatus and the timeout runnable share through isStarted and
 * pollNetworkError. Every request is a Retrofit call queued with enqueue, so results arrive only
 * through the listeners.
 */
package cz.welrario.pos.payment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import cz.welrario.pos.R;
import cz.welrario.pos.api.teya.TeyaApi;
import cz.welrario.pos.api.teya.TeyaAuthenticator;
import cz.welrario.pos.api.teya.TeyaEnvironment;
import cz.welrario.pos.api.teya.dto.DeviceVerificationResponse;
import cz.welrario.pos.api.teya.dto.ErrorResponse;
import cz.welrario.pos.api.teya.dto.OAuthTokenResponse;
import cz.welrario.pos.api.teya.dto.PaymentRequest;
import cz.welrario.pos.api.teya.dto.PaymentRequestsResponse;
import cz.welrario.pos.api.teya.dto.RequestedAmount;
import cz.welrario.pos.api.teya.dto.StoresResponse;
import cz.welrario.pos.api.teya.dto.TerminalsResponse;
import cz.welrario.pos.api.teya.preferences.TeyaPreferences;
import cz.welrario.pos.models.PaymentsInOrders;
import cz.welrario.pos.payment.dto.BasePaymentResponseDto;
import cz.welrario.pos.payment.listeners.PaymentEventListener;

import io.sentry.Sentry;
import io.sentry.android.core.SentryLogcatAdapter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class TeyaPay {
    public static final int PAYMENT_TEYA = 30;

    private static final String LOG_TAG = "TeyaAuth";
    private static final String LOG_TAG_RES = "TeyaAuth RES";

    /**
     * Status values that checkPaymentStatus matches for a polled sale; a status outside the switch
     * there, including FAILURE, ends the payment as invalid.
     */
    protected static final String PAYMENT_TEYA_STATUS_FAILED = "FAILED";
    protected static final String PAYMENT_TEYA_STATUS_IN_PROGRESS = "IN_PROGRESS";
    protected static final String PAYMENT_TEYA_STATUS_SUCCESSFUL = "SUCCESSFUL";
    protected static final String PAYMENT_TEYA_STATUS_CANCELLING = "CANCELLING";
    protected static final String PAYMENT_TEYA_STATUS_CANCELLED = "CANCELLED";
    protected static final String PAYMENT_TEYA_STATUS_FAILURE = "FAILURE";
    protected static final String PAYMENT_TEYA_STATUS_NEW = "NEW";

    /**
     * Refund and reversal responses count as successful on SUCCESS as well as SUCCESSFUL.
     */
    protected static final String PAYMENT_TEYA_STATUS_SUCCESS = "SUCCESS";
    protected static final String PAYMENT_TEYA_STATUS_PENDING = "PENDING";

    protected static final String PAYMENT_TEYA_STATUS_REASON_UNKNOWN = "UNKNOWN";
    protected static final String PAYMENT_TEYA_STATUS_REASON_CANCELLED_BY_USER = "CANCELLED_BY_USER";
    protected static final String PAYMENT_TEYA_STATUS_REASON_TIMEOUT = "TIMEOUT";
    protected static final String PAYMENT_TEYA_STATUS_REASON_COMM_TIMEOUT = "COMM_TIMEOUT";
    protected static final String PAYMENT_TEYA_STATUS_REASON_DECLINED_OFFLINE = "DECLINED_OFFLINE";
    protected static final String PAYMENT_TEYA_STATUS_REASON_DECLINED_ONLINE = "DECLINED_ONLINE";
    protected static final String PAYMENT_TEYA_STATUS_REASON_CARD_PROCESSING_ERROR = "CARD_PROCESSING_ERROR";
    protected static final String PAYMENT_TEYA_STATUS_REASON_CANCELLED_BY_EPOS = "CANCELLED_BY_EPOS";
    protected static final String PAYMENT_TEYA_STATUS_REASON_CONNECTION_ERROR = "CONNECTION_ERROR";
    protected static final String PAYMENT_TEYA_STATUS_REASON_EXPIRED = "EXPIRED";

    /**
     * With a 120 s timeout and a tick every 3 s, a sale gets about 40 status polls, at 0 s, 3 s, …
     * 117 s, before the timeout branch runs.
     */
    protected static final long PAYMENT_TIMEOUT_MS = 120_000L;
    protected static final long POLL_INTERVAL_MS = 3_000L;

    /**
     * Ratio handed to TeyaPreferences.isTokenNearExpiry by ensureFreshToken to decide whether to
     * refresh before a payment.
     */
    private static final double TOKEN_REFRESH_THRESHOLD = 0.80;

    /**
     * Content type of the hand-built JSON body in createPayment.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * Payment being handled, set by createPayment and createRefund and passed back in their
     * callbacks and by the timeout branch.
     */
    protected PaymentsInOrders payment;
    protected Context context;
    protected SharedPreferences preferences;
    protected TeyaPayInterface onEventListner;
    protected TeyaPayVerifyInterface onEventVerifyListner;
    /**
     * Payment request returned by createPayment; its id drives polling, cancelling and
     * verifyPaymentStatus, and it is not cleared when polling ends.
     */
    protected PaymentRequest paymentOnStatus = null;
    protected long timeInMilliseconds = 0L;
    /**
     * Set only to zero in this class, so updatedTime equals the time since startTime.
     */
    protected long timeSwapBuff = 0L;
    protected long updatedTime = 0L;
    protected long startTime = 0L;
    /**
     * The no-argument Handler posts to the Looper of the thread that built this object, so the
     * polling runnable runs on that thread.
     */
    protected Handler customHandler = new Handler();

    /**
     * True while the polling chain is active; the SUCCESSFUL branch and the I/O failure path check
     * it so late responses after a stop do nothing.
     */
    protected boolean isStarted = false;
    /**
     * Set when a poll fails with an IOException; at timeout it selects paymentUnverified over
     * cancelling, and a later NEW or IN_PROGRESS poll clears it.
     */
    protected boolean pollNetworkError = false;

    // Polls the payment status until a final state is reached or the timeout expires
    private Runnable updateTimerThread = new Runnable() {

        // Elapsed time is measured with uptimeMillis, which is monotonic and ignores wall-clock
        // changes, from the startTime set when polling began.
        public void run() {
            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;
            updatedTime = timeSwapBuff + timeInMilliseconds;

            // Example: a tick at 120 003 ms after startTime takes this branch, removes any queued
            // tick and clears isStarted before reporting.
            if (updatedTime >= PAYMENT_TIMEOUT_MS) {
                customHandler.removeCallbacks(this);
                isStarted = false;
                String reqId = paymentOnStatus != null ? paymentOnStatus.getPaymentRequestId() : "null";
                // If the last poll attempt lost the network, the terminal may still have charged
                // the card, so the payment is reported unverified and not cancelled.
                if (pollNetworkError) {
                    Sentry.captureMessage("Teya payment unverified after network outage, paymentRequestId=" + reqId);
                    onEventListner.paymentUnverified(payment);
                } else {
                    // isStarted is already false, so the PATCH sent by cancelPayment is not
                    // followed by more polls and its outcome is not polled.
                    cancelPayment();
                    Sentry.captureMessage("Teya payment timeout, terminal not responding, paymentRequestId=" + reqId);
                    onEventListner.PaymentFailure(context.getString(R.string.TerminalNotResponding), payment);
                }
                return;
            }

            // The status request is asynchronous; its callback may stop polling after this tick
            // has already re-posted itself.
            checkPaymentStatus();

            // A callback that ended the payment before this point set isStarted false, so no new
            // tick is queued.
            if (isStarted) {
                customHandler.postDelayed(this, POLL_INTERVAL_MS);
            }
        }

    };

    /**
     * Builds a new TeyaPreferences each time, so a changed environment applies to the next service
     * created.
     */
    protected TeyaEnvironment env() {
        return new TeyaPreferences(context).getEnvironment();
    }

    /**
     * Overloaded by listener type; the payment listener is stored here and the pairing listener
     * below, and both may be set on one instance.
     */
    public void setOnEventListner(TeyaPayInterface onEvent) {
        this.onEventListner = onEvent;
    }

    public void setOnEventListner(TeyaPayVerifyInterface onEvent) {
        this.onEventVerifyListner = onEvent;
    }

    /**
     * Listeners must be set before the matching calls, since the callbacks call onEventListner and
     * onEventVerifyListner without null checks.
     */
    public TeyaPay(Context context) {
        this.context = context;

        // The authenticator gets onTeyaRefreshFailed as its failure callback and is attached to
        // every client built by createApiService.
        teyaAuthenticator = new TeyaAuthenticator(context, this::onTeyaRefreshFailed);
    }

    /**
     * Exchanges the device code from verifyDevice for an OAuth token using the device-code grant,
     * against the verification base URL and without the authenticator.
     */
    public void checkToken(String deviceCode) {
        final TeyaEnvironment env = env();
        FormBody formBody = new FormBody.Builder()
                .add("client_id", env.clientId)
                .add("client_secret", env.clientSecret)
                .add("device_code", deviceCode)
                .add("grant_type", "urn:ietf:params:oauth:grant-type:device_code")
                .build();
        TeyaApi service = createService(TeyaApi.class);
        Call<OAuthTokenResponse> call = service.token(formBody);
        Log.d(LOG_TAG, "checkToken: requesting token exchange");

        call.enqueue(new Callback<OAuthTokenResponse>() {
            @Override
            public void onResponse(Call<OAuthTokenResponse> call, Response<OAuthTokenResponse> response) {
                Log.d(LOG_TAG_RES, response.toString());
                // The token is saved before verified() fires, so a listener that goes on to
                // selectStore already finds it in preferences.
                if (response.isSuccessful() && response.body() != null) {
                    OAuthTokenResponse tokenResponse = response.body();
                    Log.d(LOG_TAG, "Expires in: " + tokenResponse.getExpiresIn() + " seconds");
                    new TeyaPreferences(context).saveToken(tokenResponse);

                    onEventVerifyListner.verified();
                } else {
                    // Error bodies are parsed as ErrorResponse JSON; if parsing fails the error
                    // goes only to Sentry and the verify listener gets no message.
                    try {
                        String errorJson = response.errorBody().string();
                        Gson gson = new Gson();
                        ErrorResponse error = gson.fromJson(errorJson, ErrorResponse.class);

                        onEventVerifyListner.message(error.getErrorDescription());

                        SentryLogcatAdapter.e(LOG_TAG, "Error: " + error.getError());
                        SentryLogcatAdapter.e(LOG_TAG, "Description: " + error.getErrorDescription());
                    } catch (Exception e) {
                        Sentry.captureException(e);
                        SentryLogcatAdapter.e(LOG_TAG, "Failed to parse error response.");
                    }
                }
            }

            @Override
            public void onFailure(Call<OAuthTokenResponse> call, Throwable throwable) {
                Sentry.captureException(throwable);

                onEventVerifyListner.message(throwable.getMessage());
                SentryLogcatAdapter.e(LOG_TAG, "Device verification request failed: " + throwable.getMessage());
            }
        });
    }

    /**
     * Starts pairing by asking for a device code; the whole response, whose device code checkToken
     * needs, is passed to needTeyaVerify.
     */
    public void verifyDevice() {
        final TeyaEnvironment env = env();
        FormBody formBody = new FormBody.Builder()
                .add("client_id", env.clientId)
                .add("client_secret", env.clientSecret)
                .build();
        TeyaApi service = createService(TeyaApi.class);
        Call<DeviceVerificationResponse> call = service.verify(formBody);
        Log.d(LOG_TAG, "verifyDevice: requesting device verification");

        call.enqueue(new Callback<DeviceVerificationResponse>() {
            @Override
            public void onResponse(Call<DeviceVerificationResponse> call, Response<DeviceVerificationResponse> response) {
                Log.d(LOG_TAG_RES, response.toString());
                if (response.isSuccessful()) {
                    Log.d(LOG_TAG, "response: " + response.toString());
                    Log.d(LOG_TAG, "Device Code: " + response.body().getDeviceCode());
                    Log.d(LOG_TAG, "User Code: " + response.body().getUserCode());
                    Log.d(LOG_TAG, "Verification URI: " + response.body().getVerificationUri());
                    Log.d(LOG_TAG, "qrCode: " + response.body().getQrCode());
                    Log.d(LOG_TAG, "verificationUrlComplete: " + response.body().getVerificationUrlComplete());

                    onEventVerifyListner.needTeyaVerify(response.body());
                } else {
                    Log.d(LOG_TAG, "RESPONSE 425: NOT isSuccessful");
                    Sentry.captureMessage(response.message());

                    onEventVerifyListner.message(response.message());
                }
            }

            @Override
            public void onFailure(Call<DeviceVerificationResponse> call, Throwable throwable) {
                Sentry.captureException(throwable);

                onEventVerifyListner.message(throwable.getMessage());
                SentryLogcatAdapter.e(LOG_TAG, "Device verification request failed: " + throwable.getMessage());
            }
        });
    }

    /**
     * Refreshes only when a token exists and TeyaPreferences judges it near expiry; with no token
     * it does nothing.
     */
    public void ensureFreshToken() {
        try {
            TeyaPreferences prefs = new TeyaPreferences(context);
            if (prefs.getToken() == null) return;
            if (prefs.isTokenNearExpiry(TOKEN_REFRESH_THRESHOLD)) {
                teyaAuthenticator.refreshProactively();
            }
        } catch (Throwable t) {
            Sentry.captureException(t);
        }
    }

    /**
     * Refreshes through the authenticator regardless of token age.
     */
    public void refreshAccessToken() {
        teyaAuthenticator.refreshProactively();
    }

    /**
     * Lists stores with the stored bearer token and hands the result to the pairing listener
     * unchanged.
     */
    public void selectStore() {
        TeyaPreferences prefs = new TeyaPreferences(context);
        TeyaApi service = createApiService(TeyaApi.class);
        Call<StoresResponse> call = service.stores(getAuthToken());
        Log.d(LOG_TAG, "selectStore: try call");

        call.enqueue(new Callback<StoresResponse>() {
            @Override
            public void onResponse(Call<StoresResponse> call, Response<StoresResponse> response) {
                Log.d(LOG_TAG_RES, response.toString());
                if (response.isSuccessful()) {
                    onEventVerifyListner.selectStore(response.body());
                } else {
                    Log.d(LOG_TAG, "RESPONSE 425: NOT isSuccessful");
                    Sentry.captureMessage(response.message());

                    onEventVerifyListner.message(response.message());
                }
            }

            @Override
            public void onFailure(Call<StoresResponse> call, Throwable throwable) {
                Sentry.captureException(throwable);

                onEventVerifyListner.message(throwable.getMessage());
                SentryLogcatAdapter.e(LOG_TAG, "Device verification request failed: " + throwable.getMessage());
            }
        });
    }

    /**
     * Throws a NullPointerException when no token is stored. selectStore, selectTerminal and
     * paymentRequests call this without checking for a token first.
     */
    private String getAuthToken() {
        TeyaPreferences prefs = new TeyaPreferences(context);
        return "Bearer " + prefs.getToken().getAccessToken();
    }

    /**
     * Lists terminals of one store; the store id is saved only on a successful response, so a
     * failed request keeps the previous store.
     */
    public void selectTerminal(String storeId) {
        TeyaPreferences prefs = new TeyaPreferences(context);
        TeyaApi service = createApiService(TeyaApi.class);
        Call<TerminalsResponse> call = service.terminals(getAuthToken(), storeId);
        Log.d(LOG_TAG, "selectTerminal: try call STOREID " + storeId);

        call.enqueue(new Callback<TerminalsResponse>() {
            @Override
            public void onResponse(Call<TerminalsResponse> call, Response<TerminalsResponse> response) {
                Log.d(LOG_TAG_RES, response.toString());
                if (response.isSuccessful()) {
                    new TeyaPreferences(context).saveStoreId(storeId);
                    onEventVerifyListner.selectTerminal(response.body());
                } else {
                    Log.d(LOG_TAG, "RESPONSE 425: NOT isSuccessful");
                    Sentry.captureMessage(response.message());

                    onEventVerifyListner.message(response.message());
                }
            }

            @Override
            public void onFailure(Call<TerminalsResponse> call, Throwable throwable) {
                Sentry.captureException(throwable);

                onEventVerifyListner.message(throwable.getMessage());
                SentryLogcatAdapter.e(LOG_TAG, "Device verification request failed: " + throwable.getMessage());
            }
        });
    }

    /**
     * Asks the API to move the current request to CANCELLING; a successful PATCH gives no
     * callback, and any final status reaches the listener only through a later poll.
     */
    public void cancelPayment() {
        TeyaPreferences prefs = new TeyaPreferences(context);
        if (prefs.getToken() == null || prefs.getToken().getAccessToken() == null || prefs.getStoreId() == null || prefs.getTerminalId() == null) {
            onEventListner.PaymentFailure("Klikněte na volbu vybavení v menu pokladny a připojte terminál Teya.", null);

            return;
        }

        TeyaApi service = createApiService(TeyaApi.class);
        JsonObject paymentUpdateDto = new JsonObject();
        paymentUpdateDto.addProperty("status", PAYMENT_TEYA_STATUS_CANCELLING);

        // Without a created request there is no id to patch, so the listener gets the fixed
        // invalid-state message and no payment.
        if (paymentOnStatus == null) {
            onEventListner.PaymentFailure("Neplatný stav platby", null);

            return;
        }

        Call<PaymentRequest> call = service.patchPayment(getAuthToken(), paymentOnStatus.getPaymentRequestId(), paymentUpdateDto);

        call.enqueue(new Callback<PaymentRequest>() {
            @Override
            public void onResponse(Call<PaymentRequest> call, Response<PaymentRequest> response) {
                Log.d(LOG_TAG_RES, response.toString());
                // Only failures are reported, through paymentMessage and not PaymentFailure.
                if (!response.isSuccessful()) {
                    Log.d(LOG_TAG, "RESPONSE 425: NOT isSuccessful");
                    Sentry.captureMessage(response.message());

                    onEventListner.paymentMessage(response.message());
                }
            }

            @Override
            public void onFailure(Call<PaymentRequest> call, Throwable throwable) {
                Sentry.captureException(throwable);

                onEventListner.paymentMessage(throwable.getMessage());
                SentryLogcatAdapter.e(LOG_TAG, "Device verification request failed: " + throwable.getMessage());
            }
        });
    }

    /**
     * Sends a SALE request for the configured store and terminal, then starts polling; the result
     * reaches the listener only through checkPaymentStatus or the timeout.
     */
    public void createPayment(PaymentsInOrders payment) {
        ensureFreshToken();

        // Stored before the setup check, so later callbacks for this instance refer to this
        // payment even when the request is never sent.
        this.payment = payment;
        TeyaPreferences prefs = new TeyaPreferences(context);
        if (prefs.getToken() == null || prefs.getToken().getAccessToken() == null || prefs.getStoreId() == null || prefs.getTerminalId() == null) {
            onEventListner.PaymentFailure("Klikněte na volbu vybavení v menu pokladny a připojte terminál Teya.", null);

            return;
        }

        PaymentRequest requestBody = new PaymentRequest();
        requestBody.setStoreId(prefs.getStoreId());
        requestBody.setTerminalId(prefs.getTerminalId());
        requestBody.setTransactionType("SALE");
        requestBody.setSourceReferenceId(payment.getTransaction_id());

        RequestedAmount requestedAmount = new RequestedAmount();
        // Amounts are sent in hundredths of a crown; rounding absorbs float error, so 149.90 gives
        // 14990 and not 14989 as a plain cast of 14989.999… would.
        requestedAmount.setAmount((int) Math.round(payment.getAmount() * 100));
        requestedAmount.setTip((int) Math.round(payment.getTipAmount() * 100));
        requestedAmount.setCurrency("CZK");
        requestBody.setRequestedAmount(requestedAmount);

        // Serialised by hand with Gson and sent as a raw JSON body, not through the Retrofit
        // converter.
        String postParams = new GsonBuilder().create().toJson(requestBody);
        RequestBody requestBodyPayment = RequestBody.create(JSON, postParams);

        TeyaApi service = createApiService(TeyaApi.class);
        Call<PaymentRequest> call = service.createPayment(getAuthToken(), requestBodyPayment);
        Log.d(LOG_TAG, "createPayment: try call requestBody " + requestBody.toString());

        call.enqueue(new Callback<PaymentRequest>() {
            @Override
            public void onResponse(Call<PaymentRequest> call, Response<PaymentRequest> response) {
                Log.d(LOG_TAG_RES, response.toString());
                if (response.isSuccessful()) {
                    // Polling state is reset before the first tick, so a new payment gets a full
                    // 120 s window and no stale network-error flag.
                    paymentOnStatus = response.body();
                    pollNetworkError = false;

                    timeSwapBuff = 0L;
                    timeInMilliseconds = 0L;
                    startTime = SystemClock.uptimeMillis();
                    isStarted = true;
                    // A zero delay runs the first status check on the next Handler loop pass, not
                    // inside this callback.
                    customHandler.postDelayed(updateTimerThread, 0);
                } else {
                    Log.d(LOG_TAG, "RESPONSE 425: NOT isSuccessful");
                    Sentry.captureMessage(response.message());

                    onEventListner.paymentMessage(response.message());
                }
            }

            @Override
            public void onFailure(Call<PaymentRequest> call, Throwable throwable) {
                Sentry.captureException(throwable);

                onEventListner.paymentMessage(throwable.getMessage());
                SentryLogcatAdapter.e(LOG_TAG, "Device verification request failed: " + throwable.getMessage());
            }
        });
    }

    /**
     * Builds one refund call shared by createReversal and createRefund, refunding
     * payment.getReceivedAmount() against the given transaction id.
     */
    private Call<PaymentRequest> buildRefundV2Call(PaymentsInOrders payment, String transactionId) {
        JsonObject body = new JsonObject();
        body.addProperty("transaction_id", transactionId);
        // The absolute value makes negative received amounts valid: -250.50 becomes
        // round(-25050.0) = -25050 and then 25050.
        body.addProperty("amount", Math.abs((int) Math.round(payment.getReceivedAmount() * 100)));
        body.addProperty("currency", "CZK");
        // An order-less payment is sent with an empty merchant reference.
        body.addProperty("merchant_reference", payment.getOrder() != null ? String.valueOf(payment.getOrder().getCloudId()) : "");

        TeyaApi service = createApiService(TeyaApi.class);
        // A fresh random UUID per call means a repeated refund built here never reuses the earlier
        // value.
        return service.createRefundV2(getAuthToken(), UUID.randomUUID().toString(), body);
    }

    /**
     * Maps the three HTTP codes the refund handling names to fixed messages (transaction not
     * found, already refunded or not refundable, invalid amount) and otherwise uses the HTTP
     * reason phrase.
     */
    private String refundErrorMessage(Response<PaymentRequest> response) {
        int code = response.code();
        if (code == 404) return "Původní transakci se nepodařilo najít";
        if (code == 409) return "Transakce už byla vrácena nebo ji nelze vrátit";
        if (code == 400) return "Neplatná částka vratky";
        return response.message();
    }

    /**
     * Reverses a payment and reports only to paymentEventListener, whose calls are skipped when
     * none is set; unlike createRefund it does not set the payment field.
     */
    public void createReversal(PaymentsInOrders payment, String transactionId) {
        TeyaPreferences prefs = new TeyaPreferences(context);
        if (prefs.getToken() == null || prefs.getToken().getAccessToken() == null || prefs.getStoreId() == null || prefs.getTerminalId() == null) {
            if (paymentEventListener != null) {
                paymentEventListener.onReversalFailure(payment, "Klikněte na volbu vybavení v menu pokladny a připojte terminál Teya.");
            }
            return;
        }

        Call<PaymentRequest> call = buildRefundV2Call(payment, transactionId);
        Log.d(LOG_TAG, "createReversal: transaction_id=" + transactionId);

        call.enqueue(new Callback<PaymentRequest>() {
            @Override
            public void onResponse(Call<PaymentRequest> call, Response<PaymentRequest> response) {
                // Success needs a 2xx response, a body and a SUCCESS or SUCCESSFUL status; only
                // then is the payment marked reversed and saved, before the listener is told.
                if (response.isSuccessful()
                        && response.body() != null
                        && (PAYMENT_TEYA_STATUS_SUCCESS.equals(response.body().getStatus())
                            || PAYMENT_TEYA_STATUS_SUCCESSFUL.equals(response.body().getStatus()))) {
                    payment.setReversal(true);
                    payment.save();
                    if (paymentEventListener != null) {
                        paymentEventListener.onPaymentReversal(payment);
                    }
                } else {
                    String msg;
                    // A 2xx response with another status reports its reason, or the status when no
                    // reason is given; non-2xx codes go through refundErrorMessage.
                    if (response.isSuccessful() && response.body() != null) {
                        msg = response.body().getStatusReason() != null
                                ? response.body().getStatusReason()
                                : response.body().getStatus();
                    } else {
                        msg = refundErrorMessage(response);
                    }
                    Sentry.captureMessage("Teya reversal v2 neuspesne: " + msg);
                    if (paymentEventListener != null) {
                        paymentEventListener.onReversalFailure(payment, msg);
                    }
                }
            }

            @Override
            public void onFailure(Call<PaymentRequest> call, Throwable throwable) {
                Sentry.captureException(throwable);
                if (paymentEventListener != null) {
                    paymentEventListener.onReversalFailure(payment, throwable.getMessage());
                }
            }
        });
    }

    /**
     * Refunds a payment and reports to the payment listener; a refund status other than success
     * ends as PaymentFailure, while an HTTP error goes to paymentMessage.
     */
    public void createRefund(PaymentsInOrders payment, String transactionId) {
        this.payment = payment;
        TeyaPreferences prefs = new TeyaPreferences(context);
        if (prefs.getToken() == null || prefs.getToken().getAccessToken() == null || prefs.getStoreId() == null || prefs.getTerminalId() == null) {
            onEventListner.PaymentFailure("Klikněte na volbu vybavení v menu pokladny a připojte terminál Teya.", null);
            return;
        }

        Call<PaymentRequest> call = buildRefundV2Call(payment, transactionId);
        Log.d(LOG_TAG, "createRefund: transaction_id=" + transactionId);

        call.enqueue(new Callback<PaymentRequest>() {
            @Override
            public void onResponse(Call<PaymentRequest> call, Response<PaymentRequest> response) {
                // The refund response body is passed to paymentSuccess as the payment result,
                // together with the payment given here.
                if (response.isSuccessful() && response.body() != null) {
                    String status = response.body().getStatus();
                    if (PAYMENT_TEYA_STATUS_SUCCESS.equals(status) || PAYMENT_TEYA_STATUS_SUCCESSFUL.equals(status)) {
                        onEventListner.paymentSuccess(response.body(), payment);
                        return;
                    }
                    String reason = response.body().getStatusReason() != null ? response.body().getStatusReason() : status;
                    Sentry.captureMessage("Teya refund v2 neuspesny status: " + status + " / " + reason);
                    onEventListner.PaymentFailure(reason, null);
                    return;
                }
                // Same code-to-message mapping as refundErrorMessage, written out again here.
                int code = response.code();
                String msg;
                if (code == 404) msg = "Původní transakci se nepodařilo najít";
                else if (code == 409) msg = "Transakce už byla vrácena nebo ji nelze vrátit";
                else if (code == 400) msg = "Neplatná částka vratky";
                else msg = response.message();
                Sentry.captureMessage("Teya refund v2 HTTP " + code + ": " + msg);
                onEventListner.paymentMessage(msg);
            }

            @Override
            public void onFailure(Call<PaymentRequest> call, Throwable throwable) {
                Sentry.captureException(throwable);
                onEventListner.paymentMessage(throwable.getMessage());
                SentryLogcatAdapter.e(LOG_TAG, "Teya refund v2 request failed: " + throwable.getMessage());
            }
        });
    }

    /**
     * Fetches the status of paymentOnStatus once and turns a final status into a listener call; it
     * needs a stored token and a created request, as both are dereferenced.
     */
    public void checkPaymentStatus() {
        TeyaPreferences prefs = new TeyaPreferences(context);
        // Clears any tick already queued; when called from the runnable, run re-posts the next
        // tick after this method returns.
        customHandler.removeCallbacks(updateTimerThread);
        TeyaApi service = createApiService(TeyaApi.class);
        Call<PaymentRequest> call = service.getPayment(getAuthToken(), paymentOnStatus.getPaymentRequestId());
        Log.d(LOG_TAG, "checkPaymentStatus: try call getPaymentRequestId " + paymentOnStatus.getPaymentRequestId());

        call.enqueue(new Callback<PaymentRequest>() {
            @Override
            public void onResponse(Call<PaymentRequest> call, Response<PaymentRequest> response) {
                Log.d(LOG_TAG_RES, response.toString());
                if (response.isSuccessful()) {
                    Log.d(LOG_TAG_RES, response.body().getStatus());
                    switch (response.body().getStatus()) {
                        case PAYMENT_TEYA_STATUS_SUCCESSFUL:
                            // Two status requests can both return SUCCESSFUL; the first clears
                            // isStarted, so the second does not report success again.
                            if (!isStarted) {
                                break;
                            }
                            customHandler.removeCallbacks(updateTimerThread);
                            isStarted = false;

                            onEventListner.paymentSuccess(response.body(), payment);

                            break;
                        // A cancelling or failed request ends polling and reports the API's
                        // reason, or the bare status when none is given, without the payment.
                        case PAYMENT_TEYA_STATUS_CANCELLED:
                        case PAYMENT_TEYA_STATUS_FAILED:
                        case PAYMENT_TEYA_STATUS_CANCELLING:
                            customHandler.removeCallbacks(updateTimerThread);
                            isStarted = false;

                            onEventListner.PaymentFailure(response.body().getStatusReason() != null ? response.body().getStatusReason() : response.body().getStatus(), null);

                            break;
                        // The request is still open, so polling continues; if the previous poll
                        // lost the network, the card prompt is shown again and the flag cleared.
                        case PAYMENT_TEYA_STATUS_IN_PROGRESS:
                        case PAYMENT_TEYA_STATUS_NEW:
                            if (pollNetworkError) {
                                pollNetworkError = false;
                                onEventListner.paymentStatus(context.getString(R.string.TAP_OR_INSERT_CARD_INTO_TERMINAL));
                            }
                            break;
                        // Any status not listed, such as FAILURE or PENDING, ends polling; the
                        // body is sent to Sentry for inspection.
                        default:
                            customHandler.removeCallbacks(updateTimerThread);
                            isStarted = false;
                            Sentry.captureMessage(response.body().toString());
                            onEventListner.PaymentFailure("Neplatný status", null);
                            break;
                    }
                } else {
                    // A non-2xx status response ends polling at once, unlike an I/O failure, which
                    // is retried.
                    customHandler.removeCallbacks(updateTimerThread);
                    isStarted = false;

                    Log.d(LOG_TAG, "RESPONSE 425: NOT isSuccessful");
                    Sentry.captureMessage(response.message());

                    onEventListner.PaymentFailure(response.message(), payment);
                }
            }

            @Override
            public void onFailure(Call<PaymentRequest> call, Throwable throwable) {
                // I/O errors are tolerated. During an active poll the chain keeps running and
                // the timeout later decides whether the payment is reported unverified; after
                // polling stopped they are ignored. Any other error ends the payment as a failure.
                if (throwable instanceof IOException) {
                    if (!isStarted) {
                        return;
                    }
                    // The flag is cleared again by the next NEW or IN_PROGRESS response, so only a
                    // network failure on the last attempt before timeout leads to
                    // paymentUnverified.
                    pollNetworkError = true;
                    onEventListner.paymentStatus(context.getString(R.string.ConnectionLostVerifyingPayment));
                    SentryLogcatAdapter.w(LOG_TAG, "Network error during status poll, will retry: " + throwable.getMessage());
                    return;
                }
                customHandler.removeCallbacks(updateTimerThread);
                isStarted = false;
                Sentry.captureException(throwable);
                onEventListner.PaymentFailure(throwable.getMessage(), payment);
                SentryLogcatAdapter.e(LOG_TAG, "Device verification request failed: " + throwable.getMessage());
            }
        });
    }

    /**
     * Restarts polling for the request kept in paymentOnStatus, which stays set after a timeout,
     * with a fresh 120 s window and a cleared network-error flag.
     */
    public void verifyPaymentStatus() {
        if (paymentOnStatus == null || paymentOnStatus.getPaymentRequestId() == null) {
            onEventListner.PaymentFailure("Neplatný stav platby", payment);
            return;
        }
        pollNetworkError = false;
        timeSwapBuff = 0L;
        timeInMilliseconds = 0L;
        startTime = SystemClock.uptimeMillis();
        isStarted = true;
        // Removes any queued tick before posting, so only one polling chain runs afterwards.
        customHandler.removeCallbacks(updateTimerThread);
        customHandler.postDelayed(updateTimerThread, 0);
    }

    /**
     * Lists payment requests for the stored store and terminal; a successful body is discarded and
     * only failures reach the pairing listener.
     */
    public void paymentRequests() {
        TeyaPreferences prefs = new TeyaPreferences(context);
        TeyaApi service = createApiService(TeyaApi.class);
        Call<PaymentRequestsResponse> call = service.paymentRequests(getAuthToken(), prefs.getStoreId(), prefs.getTerminalId());
        Log.d(LOG_TAG, "paymentRequests: try call");

        call.enqueue(new Callback<PaymentRequestsResponse>() {
            @Override
            public void onResponse(Call<PaymentRequestsResponse> call, Response<PaymentRequestsResponse> response) {
                Log.d(LOG_TAG_RES, response.toString());
                if (!response.isSuccessful()) {
                    Log.d(LOG_TAG, "RESPONSE 425: NOT isSuccessful");
                    Sentry.captureMessage(response.message());

                    onEventVerifyListner.message(response.message());
                }
            }

            @Override
            public void onFailure(Call<PaymentRequestsResponse> call, Throwable throwable) {
                Sentry.captureException(throwable);

                onEventVerifyListner.message(throwable.getMessage());
                SentryLogcatAdapter.e(LOG_TAG, "Device verification request failed: " + throwable.getMessage());
            }
        });
    }

    /**
     * Checks the connection with the same listing call as paymentRequests, sending a fixed OK
     * message on success; with no token it reports the setup message and sends nothing.
     */
    public void isConnected() {
        TeyaPreferences prefs = new TeyaPreferences(context);
        if (prefs.getToken() == null) {
            onEventVerifyListner.message("Klikněte na volbu vybavení v menu pokladny a připojte terminál Teya.");
            return;
        }
        TeyaApi service = createApiService(TeyaApi.class);
        Call<PaymentRequestsResponse> call = service.paymentRequests(getAuthToken(), prefs.getStoreId(), prefs.getTerminalId());
        Log.d(LOG_TAG, "isConnected: try call");

        call.enqueue(new Callback<PaymentRequestsResponse>() {
            @Override
            public void onResponse(Call<PaymentRequestsResponse> call, Response<PaymentRequestsResponse> response) {
                Log.d(LOG_TAG_RES, response.toString());
                if (response.isSuccessful()) {
                    onEventVerifyListner.message("Spojení: OK");
                } else {
                    Log.d(LOG_TAG, "RESPONSE 425: NOT isSuccessful");
                    Sentry.captureMessage(response.message());

                    onEventVerifyListner.message(response.message());
                }
            }

            @Override
            public void onFailure(Call<PaymentRequestsResponse> call, Throwable throwable) {
                Sentry.captureException(throwable);

                onEventVerifyListner.message(throwable.getMessage());
                SentryLogcatAdapter.e(LOG_TAG, "Device verification request failed: " + throwable.getMessage());
            }
        });
    }

    /**
     * Refreshes with the refresh-token grant and HTTP Basic client credentials; a stored token is
     * required, and the caller's callback handles the result.
     */
    public void refreshAccessToken(Callback<OAuthTokenResponse> refreshCallback) {
        TeyaPreferences prefs = new TeyaPreferences(context);
        TeyaApi service = createService(TeyaApi.class);
        TeyaEnvironment env = env();

        String credentials = env.clientId + ":" + env.clientSecret;
        // NO_WRAP keeps the Base64 value on one line, as line breaks are not allowed inside the
        // Authorization header.
        String base64Credentials = Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        String authHeader = "Basic " + base64Credentials;
        FormBody formBody = new FormBody.Builder()
                .add("refresh_token", prefs.getToken().getRefreshToken())
                .add("grant_type", "refresh_token")
                .build();

        Call<OAuthTokenResponse> call = service.refreshToken(authHeader, formBody);

        call.enqueue(refreshCallback);
    }

    /**
     * Builds a client for the verification base URL with 10 s timeouts and no authenticator;
     * checkToken, verifyDevice and the refresh call use it.
     */
    protected <S> S createService(Class<S> serviceClass) {
        TeyaEnvironment env = env();
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

        httpClient.readTimeout(10, TimeUnit.SECONDS);
        httpClient.writeTimeout(10, TimeUnit.SECONDS);
        httpClient.connectTimeout(10, TimeUnit.SECONDS);

        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(env.verificationUrl())
                .addConverterFactory(GsonConverterFactory.create());
        builder.client(httpClient.build());

        Retrofit retrofit = builder.build();

        return retrofit.create(serviceClass);
    }

    /**
     * Builds a client for the API base URL that carries the authenticator, which OkHttp calls on
     * 401 responses; a new client is built on every call.
     */
    protected <S> S createApiService(Class<S> serviceClass) {
        TeyaEnvironment env = env();
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // Level NONE makes the logging interceptor log nothing.
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

        httpClient.readTimeout(10, TimeUnit.SECONDS);
        httpClient.writeTimeout(10, TimeUnit.SECONDS);
        httpClient.connectTimeout(10, TimeUnit.SECONDS);

        httpClient.addInterceptor(logging);
        httpClient.authenticator(teyaAuthenticator);

        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(env.apiUrl())
                .addConverterFactory(GsonConverterFactory.create());
        builder.client(httpClient.build());

        Retrofit retrofit = builder.build();

        return retrofit.create(serviceClass);
    }

    /**
     * Shared by every client from createApiService and by the refresh methods, so they all use the
     * same refresh handling.
     */
    private final TeyaAuthenticator teyaAuthenticator;
    /**
     * Optional listener used only by createReversal.
     */
    private PaymentEventListener paymentEventListener;

    public void setPaymentEventListener(PaymentEventListener paymentEventListener) {
        this.paymentEventListener = paymentEventListener;
    }

    /**
     * Called by the authenticator when a refresh fails; clearing the token makes later payment
     * calls fail their setup check until the device is paired again.
     */
    protected void onTeyaRefreshFailed() {
        try {
            new TeyaPreferences(context).clearToken();
            io.sentry.Sentry.captureMessage("Teya refresh selhal — token vymazan, nutny re-pair");
        } catch (Throwable t) {
            io.sentry.Sentry.captureException(t);
        }
    }

    /**
     * Callbacks of the pairing flow, from device code to terminal list; message carries errors and
     * status text.
     */
    public interface TeyaPayVerifyInterface {
        void needTeyaVerify(DeviceVerificationResponse deviceVerificationResponse);

        void verified();

        void selectStore(StoresResponse storesResponse);

        void selectTerminal(TerminalsResponse terminalsResponse);

        void message(String message);
    }

    /**
     * Callbacks for sales and refunds; PaymentFailure may get a null payment, as the setup and
     * invalid-state checks pass none.
     */
    public interface TeyaPayInterface {
        void paymentSuccess(BasePaymentResponseDto paymentResponse, PaymentsInOrders payment);

        void PaymentFailure(String message, PaymentsInOrders payment);

        void paymentMessage(String message);

        /**
         * Empty default bodies let implementers ignore status text and unverified-payment reports.
         */
        default void paymentStatus(String message) {}

        default void paymentUnverified(PaymentsInOrders payment) {}
    }

}
