/*
 * Drives card payments and refunds on a Comgate terminal reached over HTTP through the ComgateApi
 * service, at the IP and port stored in shared preferences. A payment or refund request is sent
 * from a background thread. If the terminal reports it started, a Handler polls the status every
 * 3000 ms until it reads Finished; then the result is fetched, and an approved result is confirmed
 * before the listener receives PaymentSuccess. transactionId, payment and pollingActive carry
 * state across these steps, so starting another transaction on the same instance overwrites them.
 * getStatus and closing are standalone requests whose raw replies go to paymentMessage, and every
 * outcome is reported through the listener, so it must be set before any request.
 */
package cz.welrario.pos.payment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.JsonObject;

import cz.welrario.pos.R;
import cz.welrario.pos.api.comgate.ComgateApi;
import cz.welrario.pos.api.comgate.ComgateServicePaymentGenerator;
import cz.welrario.pos.models.PaymentsInOrders;
import cz.welrario.pos.utils.Utils;

import io.sentry.core.Sentry;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;

public class ComgatePay {
    public static final String FAILURE_MESSAGE_USER_CANCEL = "User Cancel";
    public static final String FAILURE_MESSAGE_FAILURE = "Failure";
    /**
     * Id the terminal assigned to the current transaction. It is stored from the payment or refund
     * reply, overwritten by each status reply, and sent with the result and confirm requests.
     */
    protected String transactionId = null;

    /**
     * Elapsed-time bookkeeping for polling. Each tick sets timeInMilliseconds to uptime minus
     * startTime and updatedTime to timeSwapBuff plus that; on Finished the elapsed time is added
     * to timeSwapBuff. Example: started at uptime 1000, a tick at 7000 gives 6000.
     */
    protected long timeInMilliseconds = 0L;
    protected long timeSwapBuff = 0L;
    protected long updatedTime = 0L;
    protected long startTime = 0L;
    /**
     * Created with the no-argument Handler constructor, so it runs updateTimerThread on the Looper
     * of the thread that constructs this object, and that thread needs a Looper.
     */
    private Handler customHandler = new Handler();
    // True while status polling for the current transaction is running.
    private boolean pollingActive = false;

    protected SharedPreferences preferences;

    /**
     * An empty ip or a port of 0 (the preference defaults) makes standartPayment fail at once; the
     * other requests go ahead with whatever is stored.
     */
    protected String server_ip;
    protected int server_port;

    /**
     * Sent as secureString in every request body.
     */
    protected String password;
    protected ComgatePay.ComgatePayInterface onEventListner;

    /**
     * Payment currently being charged or refunded. It is passed back to the listener with success
     * and with some failures; other failure paths pass null.
     */
    protected PaymentsInOrders payment;
    protected Context context;

    /**
     * @param onEventListner called when payment failed or success
     */
    public void setOnEventListner(ComgatePay.ComgatePayInterface onEventListner) {
        this.onEventListner = onEventListner;
    }

    /**
     * The terminal address is read only here, so a preference change made later takes effect only
     * in a new instance.
     */
    public ComgatePay(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        server_ip = preferences.getString("pref_payment_terminal_ip", "");
        server_port = preferences.getInt("pref_payment_terminal_port", 0);

        password = "COMGATE_SECURE_STRING_PLACEHOLDER";

        this.context = context;
    }

    /**
     * Returns at once, and the outcome arrives later through the listener. With no address
     * configured, PaymentFailure is called synchronously on the caller's thread, with the payment.
     */
    public void standartPayment(final PaymentsInOrders payment) {
        this.payment = payment;

        if (!Objects.equals(server_ip, "") && server_port != 0) {
            new Thread(new Runnable() {
                public void run() {
                    final JsonObject json = new JsonObject();
                    final JsonObject req = new JsonObject();

                    // The order's new UUID is offered as the transactionId; the id the terminal
                    // sends back is the one later steps use.
                    req.addProperty("transactionId", payment.getOrder().getNewUuid());
                    // The amount is sent in hundredths as an int, rounded by Utils.round first:
                    // 12.5 becomes 1250.
                    req.addProperty("amount", (int) Utils.round((payment.getAmount() * 100), 0));
                    req.addProperty("currencyCode", payment.getCurrency().getCurrency_code());
                    req.addProperty("invoiceNumber", "");
                    json.add("request", req);

                    json.addProperty("secureString", password);
                    try {
                        callPayment(json);
                    } catch (Exception e) {
                        // Covers exceptions thrown while building or queuing the call; network
                        // errors arrive in callPayment's onFailure instead.
                        onEventListner.PaymentFailure(e.getMessage(), null);
                    }
                }
            }).start();
        } else {
            onEventListner.PaymentFailure(context.getResources().getString(R.string.ComgateNeedSetIp), payment);
        }
    }

    /**
     * Sends a checkOnline request. A successful reply body goes as text to paymentMessage; an HTTP
     * error or a network failure goes to PaymentFailure with a null payment.
     */
    public void getStatus() {
        new Thread(new Runnable() {
            public void run() {
                final JsonObject json = new JsonObject();

                json.addProperty("secureString", password);
                json.addProperty("checkOnline", true);
                try {
                    // A service is built for each request from the current address fields.
                    final ComgateApi service = ComgateServicePaymentGenerator.createService(ComgateApi.class, server_ip, server_port);
                    final Call<JsonObject> outgoing = service.terminal(json);

                    outgoing.enqueue(new Callback<JsonObject>() {

                        @Override
                        public void onResponse(Call<JsonObject> call, retrofit2.Response<JsonObject> response) {
                            if (response.isSuccessful()) {
                                JsonObject responseBody = response.body();
                                onEventListner.paymentMessage(responseBody.toString());
                            } else {
                                onEventListner.PaymentFailure(response.message(), null);
                            }
                        }

                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t) {
                            Sentry.captureException(t);
                            onEventListner.PaymentFailure(t.getMessage(), null);
                        }
                    });
                } catch (Exception e) {
                    // An exception raised before the call is queued is reported as a message
                    // rather than as a failure.
                    onEventListner.paymentMessage(e.getMessage());
                }
            }
        }).start();

    }

    /**
     * Sends a closing request with empty transaction and company ids; replies are reported the
     * same way as in getStatus.
     */
    public void closing() {
        new Thread(new Runnable() {
            public void run() {
                final JsonObject json = new JsonObject();
                final JsonObject req = new JsonObject();

                req.addProperty("transactionId", "");
                req.addProperty("daughterCompanyId", "");
                json.add("request", req);

                json.addProperty("secureString", password);
                try {
                    final ComgateApi service = ComgateServicePaymentGenerator.createService(ComgateApi.class, server_ip, server_port);
                    final Call<JsonObject> outgoing = service.closing(json);

                    outgoing.enqueue(new Callback<JsonObject>() {

                        @Override
                        public void onResponse(Call<JsonObject> call, retrofit2.Response<JsonObject> response) {
                            if (response.isSuccessful()) {
                                JsonObject responseBody = response.body();
                                onEventListner.paymentMessage(responseBody.toString());
                            } else {
                                onEventListner.PaymentFailure(response.message(), null);
                            }
                        }

                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t) {
                            Sentry.captureException(t);
                            onEventListner.PaymentFailure(t.getMessage(), null);
                        }
                    });
                } catch (Exception e) {
                    onEventListner.paymentMessage(e.getMessage());
                }
            }
        }).start();
    }

    /**
     * PaymentSuccess carries the terminal's result body and the payment. PaymentFailure carries a
     * message and either the payment or null. paymentMessage carries the reply text of getStatus
     * and closing, or an exception message.
     */
    public interface ComgatePayInterface {
        void PaymentSuccess(final JsonObject responseBody, final PaymentsInOrders payment);
        void PaymentFailure(String msg, PaymentsInOrders payment);
        void paymentMessage(String msg);
    }

    /**
     * Each run polls status once and then reschedules itself 3000 ms later. A Finished status or a
     * failed status poll removes it from the handler.
     */
    private Runnable updateTimerThread = new Runnable() {
        public void run() {
            // Each tick reschedules itself unconditionally; polling ends only when removeCallbacks
            // in a status callback drops the pending tick.
            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;
            updatedTime = timeSwapBuff + timeInMilliseconds;
            // checkStatus only queues a request, so a tick does not wait for the previous reply,
            // and several status calls can be in flight at once.
            checkStatus();
            customHandler.postDelayed(this, 3000);
        }
    };

    /**
     * @desc polled every 3s; once the transaction status is Finished, stops polling and fetches the result.
     */
    public void checkStatus() {
        // Asks for the status of the stored transactionId.
        final JsonObject json = new JsonObject();
        json.addProperty("transactionId", transactionId);
        json.addProperty("secureString", password);

        final ComgateApi service = ComgateServicePaymentGenerator.createService(ComgateApi.class, server_ip, server_port);
        final Call<JsonObject> outgoing = service.status(json);

        outgoing.enqueue(new Callback<JsonObject>() {

            @Override
            public void onResponse(Call<JsonObject> call, retrofit2.Response<JsonObject> response) {
                // Replies that arrive after polling was stopped are dropped, so once a Finished
                // reply has cleared the flag, a later one cannot fetch the result a second time.
                if (!pollingActive) {
                    return;
                }
                // An unsuccessful HTTP reply is ignored, and polling goes on.
                if (response.isSuccessful()) {
                    JsonObject responseBody = response.body();

                    transactionId = responseBody.getAsJsonPrimitive("transactionId").getAsString();
                    String responseCode = responseBody.getAsJsonPrimitive("status").getAsString();

                    // Trace: WaitForCard leaves polling running. Finished adds the elapsed time to
                    // timeSwapBuff, drops the pending tick, clears the flag and starts
                    // checkResult.
                    switch (responseCode) {
                        case "Finished":
                            timeSwapBuff += timeInMilliseconds;
                            customHandler.removeCallbacks(updateTimerThread);
                            pollingActive = false;

                            checkResult();
                            break;
                        case "WaitForCard":
                        case "WaitForUserInput":
                        case "WaitForPin":
                        case "Connecting":
                        case "Connected":
                        case "Disconnected":
                        case "Sending":
                        case "Receiving":
                            break;
                        // Unknown statuses are logged, and polling continues.
                        default:
                            Log.e("Comgate Pay Call status onResponse", responseCode);
                            break;
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (!pollingActive) {
                    return;
                }
                // A transport failure stops polling and reports failure with the payment. The flag
                // is cleared first, so any other status reply still in flight is dropped.
                pollingActive = false;
                customHandler.removeCallbacks(updateTimerThread);
                Log.e("Comgate Pay Call status onFailure", t.getMessage());
                Sentry.captureException(t);
                onEventListner.PaymentFailure(t.getMessage(), payment);
            }
        });

    }

    /**
     * @desc after receive FINISH status from transaction, handle complete response from terminal.
     */
    public void checkResult() {
        // Fetches the final result for transactionId on a new thread. An approved response code
        // leads to confirm; any other code goes to PaymentFailure as the message.
        new Thread(new Runnable() {
            public void run() {
                final JsonObject json = new JsonObject();

                json.addProperty("transactionId", transactionId);
                json.addProperty("secureString", password);
                Log.e("Comgate Pay Call result", String.valueOf(transactionId));
                final ComgateApi service = ComgateServicePaymentGenerator.createService(ComgateApi.class, server_ip, server_port);
                final Call<JsonObject> outgoing = service.result(json);
                outgoing.enqueue(new Callback<JsonObject>() {

                    @Override
                    public void onResponse(Call<JsonObject> call, retrofit2.Response<JsonObject> response) {
                        Log.e("Comgate Pay Call result onResponse", response.toString());
                        if (response.isSuccessful()) {
                            JsonObject responseBody = response.body();

                            // All three fields are read as primitives, but only responseCode
                            // decides the branch.
                            String responseCode = responseBody.getAsJsonPrimitive("responseCode").getAsString();
                            String transactionType = responseBody.getAsJsonPrimitive("transactionType").getAsString();
                            String responseMessage = responseBody.getAsJsonPrimitive("responseMessage").getAsString();

                            switch (responseCode) {
                                case "Approved":
                                case "ApprovedBlind":
                                case "ApprovedNoBalancesAvailable":
                                case "ApprovedBalancesAvailable":
                                case "ApprovedVIPStatus":
                                case "ApprovedCommercialStatus":
                                case "ApprovedCountryClubStatus":
                                case "ApprovedPendingIdentification":
                                case "ApprovedNegativeCardFileHitOK":
                                case "ApprovedAdministrativeTransaction":
                                case "MONEMV_CLS_KERNEL_STATUS_OK":
                                case "ApprovedForPartialAmount":
                                case "OK":

                                    // The whole result body is handed on, so PaymentSuccess
                                    // receives the terminal's result rather than the confirm
                                    // reply.
                                    JsonObject paymentResponse = responseBody.getAsJsonObject();
                                    confirm(paymentResponse);
                                    break;
                                default:
                                    onEventListner.PaymentFailure(responseCode, payment);
                                    break;
                            }
                        } else {
                            onEventListner.PaymentFailure(response.message(), payment);
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        Log.e("Comgate Pay Call result onFailure", t.getMessage());
                        Sentry.captureException(t);
                        onEventListner.PaymentFailure(t.getMessage(), payment);
                    }
                });
            }
        }).start();
    }

    /**
     * @desc after receive complete response from terminal, send confirm request.
     */
    public void confirm(final JsonObject paymentResponse) {
        // Sends confirm=true for transactionId. The listener gets PaymentSuccess only when the
        // reply's isConfirmed is true, and PaymentFailure otherwise.
        new Thread(new Runnable() {
            public void run() {
                final JsonObject json = new JsonObject();

                json.addProperty("transactionId", transactionId);
                json.addProperty("secureString", password);
                json.addProperty("confirm", true);
                final ComgateApi service = ComgateServicePaymentGenerator.createService(ComgateApi.class, server_ip, server_port);
                final Call<JsonObject> outgoing = service.confirm(json);
                outgoing.enqueue(new Callback<JsonObject>() {

                    @Override
                    public void onResponse(Call<JsonObject> call, retrofit2.Response<JsonObject> response) {
                        Log.e("Comgate Pay Call confirm onResponse", response.toString());

                        if (response.isSuccessful()) {
                            JsonObject responseBody = response.body();

                            String transactionId = responseBody.getAsJsonPrimitive("transactionId").getAsString();
                            Boolean isConfirmed = responseBody.getAsJsonPrimitive("isConfirmed").getAsBoolean();

                            if (isConfirmed) {
                                onEventListner.PaymentSuccess(paymentResponse, payment);
                            } else {
                                onEventListner.PaymentFailure("error transaction return", payment);
                            }
                        } else {
                            onEventListner.PaymentFailure(response.message(), null);
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        Log.e("Comgate Pay Call confirm onFailure", t.getMessage());
                        Sentry.captureException(t);
                        onEventListner.PaymentFailure(t.getMessage(), payment);
                    }
                });
            }
        }).start();
    }

    /**
     * Starts a refund as a payment with a negated amount, then follows the same start, poll,
     * result and confirm path. It skips the address check that standartPayment makes.
     */
    public void refundPayment(final PaymentsInOrders payment) {
        this.payment = payment;

        new Thread(new Runnable() {
            public void run() {
                final JsonObject json = new JsonObject();
                final JsonObject req = new JsonObject();
                String transactionID;
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                Date date = new Date(System.currentTimeMillis());
                transactionID = dateFormat.format(date);

                req.addProperty("transactionId", payment.getOrder().getNewUuid());
                // Negated hundredths: a refund of 12.5 is sent as -1250.
                req.addProperty("amount", (int) Utils.round((payment.getAmount() * 100 * -1), 0));
                req.addProperty("currencyCode", payment.getCurrency().getCurrency_code());
                req.addProperty("invoiceNumber", "");
                json.add("request", req);

                json.addProperty("secureString", password);

               callRefund(json);
            }
        }).start();
    }

    /**
     * Sends the payment request. When the reply has isStarted true, it records the start time,
     * sets pollingActive and posts the first tick with no delay; otherwise the reply's status text
     * goes to PaymentFailure.
     */
    protected void callPayment(JsonObject json) {
        Log.e("Comgate Pay Call", String.valueOf(json.get("request")));
        final ComgateApi service = ComgateServicePaymentGenerator.createService(ComgateApi.class, server_ip, server_port);
        final Call<JsonObject> outgoing = service.payment(json);
        outgoing.enqueue(new Callback<JsonObject>() {

            @Override
            public void onResponse(Call<JsonObject> call, retrofit2.Response<JsonObject> response) {
                Log.e("Comgate Pay Call onResponse", response.toString());
                if (response.isSuccessful()) {
                    JsonObject responseBody = response.body();

                    // The terminal's transactionId is stored before isStarted is checked, so
                    // status polling asks about the id the terminal chose.
                    transactionId = responseBody.getAsJsonPrimitive("transactionId").getAsString();
                    boolean isStarted = responseBody.getAsJsonPrimitive("isStarted").getAsBoolean();
                    String status = responseBody.getAsJsonPrimitive("status").getAsString();

                    if (isStarted) {
                        startTime = SystemClock.uptimeMillis();
                        // pollingActive must be set before the first tick is posted, or that
                        // tick's status reply would be dropped at the guard in checkStatus.
                        pollingActive = true;
                        customHandler.postDelayed(updateTimerThread, 0);
                    } else {
                        onEventListner.PaymentFailure(status, null);
                    }
                } else {
                    onEventListner.PaymentFailure(response.message(), null);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Sentry.captureException(t);
                onEventListner.PaymentFailure(t.getMessage(), payment);
            }
        });
    }

    /**
     * Handles the refund endpoint the same way callPayment handles payments; a started refund
     * enters the same status polling and ends in checkResult and confirm.
     */
    protected void callRefund(JsonObject json) {
        final ComgateApi service = ComgateServicePaymentGenerator.createService(ComgateApi.class, server_ip, server_port);
        final Call<JsonObject> outgoing = service.refund(json);
        outgoing.enqueue(new Callback<JsonObject>() {

            @Override
            public void onResponse(Call<JsonObject> call, retrofit2.Response<JsonObject> response) {
                Log.e("Comgate Pay Call onResponse", response.toString());
                if (response.isSuccessful()) {
                    JsonObject responseBody = response.body();

                    transactionId = responseBody.getAsJsonPrimitive("transactionId").getAsString();
                    boolean isStarted = responseBody.getAsJsonPrimitive("isStarted").getAsBoolean();
                    String status = responseBody.getAsJsonPrimitive("status").getAsString();

                    if (isStarted) {
                        startTime = SystemClock.uptimeMillis();
                        pollingActive = true;
                        customHandler.postDelayed(updateTimerThread, 0);
                    } else {
                        onEventListner.PaymentFailure(status, null);
                    }
                } else {
                    onEventListner.PaymentFailure(response.message(), null);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.e("Comgate Pay Call onFailure", t.getMessage());
                Sentry.captureException(t);
                onEventListner.PaymentFailure(t.getMessage(), payment);
            }
        });
    }
}
