/*
 * Runs card payments, voids and settlements through an external payment app's bound service, and
 * records the outcome on a PaymentsInOrders row. prepare() binds the service; standartPayment,
 * standartRefund and closing then set the shared transType and payment and call registerV2, whose
 * answer arrives in registerListener and drives processPayment. processPayment sends the
 * transaction request, and getStatus starts a 500 ms poll of its state. The first terminal state
 * stops the poll and asks for the transaction detail, which inquireResultListener copies onto the
 * payment, saves and reports through PayInterface. Service callbacks are posted to the UI thread,
 * where the handler-based poll also runs, and setOnEventListner must be called before any entry
 * method because the listener is used without a null check.
 */
package cz.welrario.pos.payment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import cn.dorvovan.smartconnect.ISmartconnectService;
import cn.dorvovan.smartconnect.listener.IInquireResultListener;
import cn.dorvovan.smartconnect.listener.IStateResultListener;
import cn.dorvovan.smartconnect.listener.ITransactionRegisterListener;
import cn.dorvovan.smartconnect.listener.ITransactionResultListener;
import cn.dorvovan.smartconnect.model.InquireResultEntity;
import cn.dorvovan.smartconnect.model.RegisterEntity;
import cn.dorvovan.smartconnect.model.RegisterResultEntity;
import cn.dorvovan.smartconnect.model.RegisterResultV2Entity;
import cn.dorvovan.smartconnect.model.StateResultEntity;
import cn.dorvovan.smartconnect.model.TransactionRequestV2Entity;
import cn.dorvovan.smartconnect.model.TransactionResultEntity;

import com.activeandroid.query.Select;
import com.google.gson.Gson;

import cz.welrario.pos.Constant;
import cz.welrario.pos.models.ExchangeRates;
import cz.welrario.pos.models.PaymentOptions;
import cz.welrario.pos.models.PaymentsInOrders;
import cz.welrario.pos.utils.Utils;

import io.sentry.core.Sentry;

public class GpTomPay {

    /**
     * Cloud id of the PaymentOptions row that isActive looks for; only a used row with this id
     * counts.
     */
    public static final int PAYMENT_GPTOM = 16;
    /**
     * The package and service class together form the component that createIntent binds to, and
     * checkApplicationInstalled looks up this package before any bind is tried.
     */
    protected static final String TOM_PACKAGE_NAME = "com.globalpayments.atom";
    protected static final String TOM_SERVICE_NAME = "com.globalpayments.atom.data.external.api.DorvovanAPIService";
    protected static final String LOGGER_TAG = "MainActivity";
    protected static final String LOGGER_TAG_RESPONSE = "REQUEST_LOG_RESPONSE";
    protected static final String LOGGER_TAG_REQUEST = "REQUEST_LOG_REQUEST";

    /**
     * Compared against the state from each poll answer in stateResultListener; there is no code 4,
     * so a state of 4 takes the default branch, which stops polling.
     */
    private static final int STATE_CREATED = 1;
    private static final int STATE_STARTED = 2;
    private static final int STATE_INIT_ERROR = 3;
    private static final int STATE_IN_PROGRESS = 5;
    private static final int STATE_COMPLETED = 6;
    private static final int STATE_CANCELLED = 7;
    private static final int STATE_ERROR = 8;

    /**
     * Sent as-is as the transaction type of the request built in processPayment.
     */
    private static final int TRANS_TYPE_SALE = 1;
    private static final int TRANS_TYPE_VOID = 2;
    private static final int TRANS_TYPE_REFUND = 3;
    private static final int TRANS_TYPE_SETTLEMENT = 4;
    /**
     * Set by each entry method before registerV2 and read only later, when the register answer
     * reaches processPayment, so only one operation may be pending at a time or the answer runs
     * with the newer type.
     */
    private int transType = TRANS_TYPE_SALE;
    /**
     * Origin transaction id set by standartRefund and sent with a void request.
     */
    protected String transationReturnId = "";
    /**
     * Added to the register and transaction requests only when non-empty.
     */
    protected String clientId = "";
    /**
     * Id being polled, set by getStatus and read by the poller; it is cleared to null on the first
     * terminal state, which is how later terminal answers get ignored.
     */
    protected String transactionId;

    /**
     * Null until onServiceConnected runs, which happens some time after prepare(); the entry
     * methods refuse to start while it is null.
     */
    protected ISmartconnectService iSmartconnectService;
    /**
     * Assigned only after bindService returns true and cleared by unbindService, so it also serves
     * as the "bound" flag in the entry-method checks.
     */
    protected MyConnection myConnection;
    /**
     * Record that the detail result is written into; closing sets it to null, so a settlement
     * never fills or saves a record.
     */
    protected PaymentsInOrders payment;
    protected Activity activity;


    protected PayInterface onEventListner;

    /**
     * Receives the answer to registerV2; the V1 answer is only logged, while the V2 answer carries
     * the id that starts the actual transaction.
     */
    protected ITransactionRegisterListener registerListener = new ITransactionRegisterListener.Stub() {

        @Override
        public void onRegisterResult(final RegisterResultEntity transactionRegisterResult) {
            // Binder callbacks run off the main thread, so all work is posted to the UI thread,
            // where processPayment and the poll handler expect to run.
            activity.runOnUiThread(() -> {
                Log.d(LOGGER_TAG_RESPONSE, "transactionRegisterResult=" + new Gson().toJson(transactionRegisterResult));
                Log.d(LOGGER_TAG_RESPONSE, "transactionId V1 = " + transactionRegisterResult.getTransactionId());
            });
        }

        @Override
        public void onRegisterV2Result(String transactionRegisterV2Result) {
            activity.runOnUiThread(() -> {
                Log.d(LOGGER_TAG_RESPONSE, "transactionRegisterV2Result" + transactionRegisterV2Result);
                // The V2 answer is a JSON string; only its transaction id is taken from it.
                final RegisterResultV2Entity object = new Gson().fromJson(transactionRegisterV2Result, RegisterResultV2Entity.class);
                String transactionId = object.getTransactionId();
                Log.d(LOGGER_TAG_RESPONSE, "transactionId V2 = " + transactionId);
                processPayment(transactionId);
            });
        }
    };


    /**
     * Only logs; the outcome used by this class comes from state polling and the detail inquiry
     * instead.
     */
    private final ITransactionResultListener transactionResultListener = new ITransactionResultListener.Stub() {

        @Override
        public void onTransactionResult(final TransactionResultEntity transactionResultEntity) {
            activity.runOnUiThread(() -> Log.d(LOGGER_TAG_RESPONSE, "transactionResult=" + new Gson().toJson(transactionResultEntity)));
        }

        @Override
        public void onTransactionV2Result(final String transactionV2Result) {
            activity.runOnUiThread(() -> Log.d(LOGGER_TAG_RESPONSE, "transactionV2Result=" + transactionV2Result));
        }
    };

    /**
     * Gets each poll answer as a JSON string parsed into StateResultEntity.
     */
    private final IStateResultListener stateResultListener = new IStateResultListener.Stub() {
        @Override
        public void onStateResult(final String stateResult) {
            activity.runOnUiThread(() -> {
            Log.d(LOGGER_TAG_RESPONSE, "onStateResult=" + stateResult);
            StateResultEntity stateResultEntity = new Gson().fromJson(stateResult, StateResultEntity.class);
            // This is posted to the UI thread. The first terminal state ends polling and fetches
            // the details, which lead to the success or failure callback; later ones are ignored.
            // Unknown states end polling and go only to Sentry, so the listener gets no callback.
            switch (stateResultEntity.getState()) {
                case STATE_CREATED:
                case STATE_STARTED:
                case STATE_INIT_ERROR:
                case STATE_IN_PROGRESS:
                    break;
                case STATE_CANCELLED:
                case STATE_COMPLETED:
                case STATE_ERROR:
                    if (transactionId == null) {
                        break;
                    }
                    stopStatus();
                    transactionId = null;
                    // The field was just set to null, so the id for the detail request comes from
                    // the state answer itself.
                    getDetail(stateResultEntity.getTransactionId());
                    break;
                default:
                    stopStatus();
                    Sentry.captureMessage("undefined status" + stateResult);
                    break;
            }
            });
        }
    };

    /**
     * Turns the detail answer into payment fields; result 0 is success and saves the record,
     * negative codes report a fixed failure message without saving.
     */
    private final IInquireResultListener inquireResultListener = new IInquireResultListener.Stub() {
        @Override
        public void onInquireResult(final InquireResultEntity transactionInquireResult) {
            activity.runOnUiThread(() -> {
                // A settlement has no payment, so its detail answer is dropped and the listener
                // hears nothing.
                if (payment == null) {
                    return;
                }
                switch (transactionInquireResult.getResult()) {
                    case 0:
                        // amounts arrive in minor units
                        if (payment.getOrder().getDependentOrder() == null) {
                            payment.setReceivedAmount(((Integer.parseInt(transactionInquireResult.getAmount()) / 100.0) + (Integer.parseInt(transactionInquireResult.getTipAmount()) / 100.0)));
                            payment.setAmount(Integer.parseInt(transactionInquireResult.getAmount()) / 100.0);
                        } else {
                            payment.setReceivedAmount(-(Integer.parseInt(transactionInquireResult.getAmount()) / 100.0));
                            payment.setAmount(-(Integer.parseInt(transactionInquireResult.getAmount()) / 100.0) - payment.getTipAmount());
                        }
                        // The presentation mode is fixed and is not taken from the answer.
                        payment.setPresentationMode("CLESS");
                        payment.setReceiptNumber(transactionInquireResult.getReceiptNumber());
                        if (transactionInquireResult.isPinOk() != null) {
                            payment.setPinCode(transactionInquireResult.isPinOk());
                        }
                        payment.setTerminal_id(transactionInquireResult.getTerminalID());
                        // Each try block lets a NullPointerException skip just that field, so the
                        // remaining fields are still copied and the record is still saved.
                        try {
                            payment.setCard_number(transactionInquireResult.getCardNumber());
                            payment.setCard_type(transactionInquireResult.getEmvAppLable());
                        } catch (NullPointerException ex) {
                        }
                        // The currency is always the CZK exchange-rate row, whatever the answer
                        // says; it is null if no such row exists.
                        payment.setCurrency(new Select().from(ExchangeRates.class).where("currency_code = ?", Constant.ISO_CZK).executeSingle());

                        payment.setMerchantId(transactionInquireResult.getMerchantID());
                        try {
                            payment.setAuthorization_code(transactionInquireResult.getApprovedCode());
                        } catch (NullPointerException ex) {
                        }
                        try {
                            // A tip that is missing or not numeric leaves the earlier tip in
                            // place; "500" becomes 5.0.
                            payment.setTipAmount(Integer.parseInt(transactionInquireResult.getTipAmount()) / 100.0);
                        } catch (Exception ex) {
                        }
                        payment.setTransaction_id(transactionInquireResult.getTrasanctionID());
                        try {
                            // Codes 1, 2 and 4 map to stored type names; any other code leaves the
                            // type unchanged.
                            switch (transactionInquireResult.getTransacitonType()) {
                                case 1:
                                    payment.setTransactionType("SALE_ONLINE");
                                    break;
                                case 2:
                                    payment.setTransactionType("RETURN_ONLINE");
                                    break;
                                case 4:
                                    payment.setTransactionType("CLOSING");
                                    break;
                            }
                        } catch (NullPointerException ex) {
                        }
                        try {
                            payment.setSequenceNumber(transactionInquireResult.getSequenceNumber());
                        } catch (NullPointerException ex) {
                        }
                        payment.setBatch_number(transactionInquireResult.getBatchNumber());
                        try {
                            payment.setAid_identifier(transactionInquireResult.getEmvAid());
                        } catch (NullPointerException ex) {
                        }
                        // The record is marked as not reversed, stamped with the current time and
                        // saved before the listener hears of success.
                        payment.setReversal(false);
                        payment.setDate(System.currentTimeMillis());
                        payment.save();
                        Log.d(LOGGER_TAG_RESPONSE, "transactionResultEntity=" + new Gson().toJson(transactionInquireResult));
                        onEventListner.PaymentSuccess(payment);
                        break;
                    case -1:
                        onEventListner.PaymentFailure("Transakce selhala", payment);
                        break;
                    case -2:
                        onEventListner.PaymentFailure("Chybné ID transakce", payment);
                        break;
                    case -3:
                        onEventListner.PaymentFailure("Transakce nedokončena. Zkuste to znova.", payment);
                        break;
                    case -4:
                        onEventListner.PaymentFailure("Transakce byla zamítnuta.", payment);
                        break;
                    case -5:
                        onEventListner.PaymentFailure("Transakce již byla stornována.", payment);
                        break;
                    case -6:
                        onEventListner.PaymentFailure("Neplatné parametry, zkontrolujte přítomnost nebo správný formát.", payment);
                        break;
                    case -7:
                        onEventListner.PaymentFailure("Chyba, uživatel není autorizován.", payment);
                        break;
                    case -8:
                        onEventListner.PaymentFailure("Chyba, operace není povolena.", payment);
                        break;
                    case -9:
                        onEventListner.PaymentFailure("Zásah ze strany uživatele je nezbytný v GP tom.", payment);
                        break;
                    // Result codes outside 0 to -9 produce no callback, so the caller waits
                    // without an answer.
                    default:
                        //unknown result
                        break;
                }
            });

        }
    };

    /**
     * Reposts itself before sending the state request, so a RemoteException does not end the 500
     * ms polling; only stopStatus removes it.
     */
    protected Runnable updateTimerThread = new Runnable() {

        @Override
        public void run() {
            // Elapsed time since getStatus, added to the time kept in timeSwapBuff from earlier
            // polls.
            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;
            updatedTime = timeSwapBuff + timeInMilliseconds;
            customHandler.postDelayed(this, 500);

            try {
                Log.d(LOGGER_TAG_REQUEST, "getTransactionState=" + transactionId);
                iSmartconnectService.stateRequest(transactionId, stateResultListener);
            } catch (final RemoteException e) {
                e.printStackTrace();
            }
        }

    };

    protected long startTime = 0L;
    /**
     * Created with the no-argument Handler constructor, so it uses the looper of the thread that
     * builds this object; the constructor must run on the main thread for the poll to run there.
     */
    protected Handler customHandler = new Handler();
    protected long timeInMilliseconds = 0L;
    protected long timeSwapBuff = 0L;
    protected long updatedTime = 0L;


    public GpTomPay(Activity activity) {
        this.activity = activity;
        transType = TRANS_TYPE_SALE;
    }


    /**
     * True when a PaymentOptions row matches both the "used" clause and cloud id 16, false when
     * none does.
     */
    public boolean isActive() {
        PaymentOptions paymentOptions = new Select().from(PaymentOptions.class)
                .where("used")
                .where("cloudId=?", PAYMENT_GPTOM)
                .executeSingle();
        return paymentOptions != null ? true : false;
    }

    /**
     * Binding completes asynchronously: iSmartconnectService stays null until onServiceConnected,
     * so a payment started right after this call gets the no-connection failure.
     */
    public void prepare() {
        bindService();
    }

    public void setOnEventListner(GpTomPay.PayInterface onEventListner) {
        this.onEventListner = onEventListner;
    }

    /**
     * Only unbinds; myConnection becomes null, so every entry method fails its connection check
     * until prepare() is called again.
     */
    public void reinit() {
        unbindService();
    }


    /**
     * Stores the record and type even when the connection check fails, so the failure callback
     * receives the given record.
     */
    public void standartPayment(PaymentsInOrders payments) {
        this.transType = TRANS_TYPE_SALE;
        payment = payments;
        if (myConnection == null || iSmartconnectService == null) {
            onEventListner.PaymentFailure("Není spojení s aplikací GP Tom", payments);
            return;
        }
        registerV2();
    }

    /**
     * Sends a void of transaction_id, which ends up as the origin transaction id of the request.
     */
    public void standartRefund(PaymentsInOrders payments, String transaction_id) {
        this.transType = TRANS_TYPE_VOID;
        transationReturnId = transaction_id;
        payment = payments;
        if (myConnection == null || iSmartconnectService == null) {
            onEventListner.PaymentFailure("Není spojení s aplikací GP Tom", payments);
            return;
        }
        registerV2();
    }

    /**
     * The connection check runs before payment is cleared, so a failure here reports the record
     * left from the previous operation.
     */
    public void closing() {
        if (myConnection == null || iSmartconnectService == null) {
            onEventListner.PaymentFailure("Není spojení s aplikací GP Tom", payment);
            return;
        }
        payment = null;
        this.transType = TRANS_TYPE_SETTLEMENT;
        registerV2();
    }

    protected void processPayment(final String transactionId) {
        TransactionRequestV2Entity transactionRequestEntity = new TransactionRequestV2Entity();
        // A settlement request carries only the type and the registered id; it skips the order
        // checks because payment is null here.
        if (this.transType == TRANS_TYPE_SETTLEMENT) {
            try {
                transactionRequestEntity.setTransactionType(transType);
                transactionRequestEntity.setTransactionID(transactionId);
                String transactionRequestEntityString = new Gson().toJson(transactionRequestEntity);
                Log.d(LOGGER_TAG_REQUEST, "startTransV2=" + transactionRequestEntityString);
                iSmartconnectService.transactionRequestV2(transactionRequestEntityString, transactionResultListener);
                getStatus(transactionId);
            } catch (final RemoteException e) {
                e.printStackTrace();
            }
            return;
        }

        // Non-settlement requests need the order's uuid; an empty one ends with a failure callback
        // and no request.
        if (payment.getOrder().getUuid().isEmpty()) {
            onEventListner.PaymentFailure("Transaction id is empty - please register transaction first", payment);
            return;
        }

        transactionRequestEntity.setTransactionID(transactionId);
        if(!clientId.isEmpty()) {
            transactionRequestEntity.setClientID(clientId);
        }
        transactionRequestEntity.setPrintByPaymentApp(false);
        transactionRequestEntity.setTransactionType(transType);
        // Gives the payment app this app's package name as the redirect target.
        transactionRequestEntity.setRedirectPackageName(activity.getPackageName());

        if (transType == TRANS_TYPE_SALE) {
            // The cast truncates toward zero, so a tip of 5.5 becomes 550 minor units, while the
            // amount is rounded to 0 decimals by Utils.round first.
            transactionRequestEntity.setTipAmount((long) (payment.getTipAmount() * 100.00));
            try {
                transactionRequestEntity.setAmount((long) Utils.round(payment.getAmount() * 100.00, 0));
            } catch (NumberFormatException ex) {
                onEventListner.PaymentFailure("Wrong amount", payment);
            }
        } else if (transType == TRANS_TYPE_VOID) {
            if (payment.getOrder().getUuid().isEmpty()) {
                onEventListner.PaymentFailure("Cancel id is empty - please use id of transaction", payment);
                return;
            }
            // For a void, the origin id is the one passed to standartRefund.
            transactionRequestEntity.setCancelMode(2);
            transactionRequestEntity.setOriginTransactionID(transationReturnId);
        }

        try {
            String transactionRequestEntityString = new Gson().toJson(transactionRequestEntity);
            Log.d(LOGGER_TAG_REQUEST, "startTransV2=" + transactionRequestEntityString);
            iSmartconnectService.transactionRequestV2(transactionRequestEntityString, transactionResultListener);
            // Polling starts only after the request has been handed to the service without a
            // RemoteException.
            getStatus(transactionId);
        } catch (final RemoteException e) {
            e.printStackTrace();
        }
    }


    /**
     * Asks the service for a new transaction id; the answer goes to registerListener, which
     * continues in processPayment.
     */
    private void registerV2() {
        final RegisterEntity registerEntity = new RegisterEntity();
        if(!this.clientId.isEmpty()) {
            registerEntity.setClientID(this.clientId);
        }

        final String registerEntityString = new Gson().toJson(registerEntity);
        try {
            Log.d(LOGGER_TAG_REQUEST, "registerV2=" + registerEntityString);
            iSmartconnectService.transactionRegisterV2(registerEntityString, registerListener);
        } catch (final RemoteException e) {
            e.printStackTrace();
        }
    }


    /**
     * An empty id sends no request, and the detail answer goes to inquireResultListener.
     */
    private void getDetail(String transactionId) {
        if (transactionId.isEmpty()) {
            return;
        }
        try {
            Log.d(LOGGER_TAG_REQUEST, "getTransactionDetail=" + transactionId);
            iSmartconnectService.TransactionInquire(transactionId, inquireResultListener);
        } catch (final RemoteException e) {
            e.printStackTrace();
        }
    }


    /**
     * Clears myConnection only when unbinding does not throw; on an exception a toast is shown and
     * the field keeps its value.
     */
    private void unbindService() {
        try {
            Log.d(LOGGER_TAG, "unbindService");
            if (myConnection != null) {
                activity.unbindService(myConnection);
            }
            myConnection = null;
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity, "Unable to unbind from service", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks that the app is installed before binding; when it is missing, the store page opens
     * (market link, then the web page as fallback) and the listener gets a message instead of a
     * bind.
     */
    private void bindService() {
        try {
            Log.d(LOGGER_TAG, "bindService");
            MyConnection connection = new MyConnection();
            checkApplicationInstalled();
            Intent intent = createIntent();
            // A false return from bindService is turned into an exception, so the general catch
            // shows the bind-failure toast and myConnection stays unset.
            if (!activity.bindService(intent, connection, activity.BIND_AUTO_CREATE)) {
                throw new IllegalStateException("Bind is unsuccessful");
            }
            myConnection = connection;
        } catch (PackageManager.NameNotFoundException ex) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.globalpayments.atom")));
            } catch (ActivityNotFoundException ex1) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.globalpayments.atom")));
            }
            onEventListner.paymentMessage("Pro chod platby GP Tom je třeba nejprve nainstalovat aplikaci GP TOM");
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity, "Unable to bind to service", Toast.LENGTH_SHORT).show();
        }
    }

    private Intent createIntent() {
        Intent intent = new Intent();

        intent.setComponent(new ComponentName(TOM_PACKAGE_NAME,
                TOM_SERVICE_NAME));
        return intent;
    }


    private PackageInfo checkApplicationInstalled() throws PackageManager.NameNotFoundException {
        return activity.getPackageManager().getPackageInfo(TOM_PACKAGE_NAME, 0);
    }

    /**
     * Stores the id for the poller, records the start time and posts the first poll with no delay;
     * an empty id starts nothing.
     */
    public void getStatus(String transactionId) {
        if (transactionId.isEmpty()) {
            return;
        }
        this.transactionId = transactionId;
        startTime = SystemClock.uptimeMillis();
        customHandler.postDelayed(updateTimerThread, 0);
    }

    /**
     * Adds the last elapsed time to timeSwapBuff and removes the pending poll, which is the only
     * thing that ends the poll loop.
     */
    protected void stopStatus() {
        timeSwapBuff += timeInMilliseconds;
        customHandler.removeCallbacks(updateTimerThread);
    }


    /**
     * On connect it stores the service proxy the whole class uses; on disconnect it only clears
     * its own flag and leaves that proxy set.
     */
    class MyConnection implements ServiceConnection {
        private Boolean isConnected;

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(LOGGER_TAG, "service CONNECTED");
            iSmartconnectService = ISmartconnectService.Stub.asInterface(service);
            isConnected = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.d(LOGGER_TAG, "service DISCONNECTED");
            isConnected = false;

        }

        public Boolean isConnected() {
            return isConnected;
        }
    }



    /**
     * Callbacks to the caller; PaymentInProcess is never called by this class.
     */
    public interface PayInterface {


        void PaymentInProcess(boolean showTray);

        void PaymentSuccess(PaymentsInOrders payments);

        void PaymentFailure(String message, PaymentsInOrders paymentsInOrders);

        void paymentMessage(String message);

    }


}
