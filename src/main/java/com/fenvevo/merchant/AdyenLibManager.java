/*
 * Wraps the payment client behind one object that the checkout flow calls in order. login
 * registers and stores an AdyenClient, createPaymentTask binds a task to the default paired
 * reader, and startPayment runs it and routes its callbacks. Progress and approval are posted as
 * events on the CoreState bus. Signature requests go to the checkout helper, and the screen
 * answers through finalizeSignature or abortSignature. The cancel flag, task, signature handler,
 * signature data and readers are shared across one checkout and cleared together by reset.
 */
package com.fenvevo.merchant;

import android.content.Context;
import android.graphics.Bitmap;

import com.adyen.library.TransactionListener;
import com.adyen.library.callbacks.SignatureRequest;
import com.fenvevo.adyen.AdyenClient;
import com.fenvevo.adyen.AdyenCredentials;
import com.fenvevo.adyen.AdyenError;
import com.fenvevo.adyen.AdyenManagerFactory;
import com.fenvevo.adyen.AdyenRegistrationListener;
import com.fenvevo.adyen.AdyenResponse;
import com.fenvevo.adyen.DevicePreparationListener;
import com.fenvevo.adyen.MiuraTerminal;
import com.fenvevo.adyen.PaymentListener;
import com.fenvevo.adyen.PaymentProgressState;
import com.fenvevo.adyen.PaymentRequest;
import com.fenvevo.adyen.PaymentTask;
import com.fenvevo.adyen.SignatureResponseHandler;
import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.events.AdyenTransactionSuccessfulEvent;
import com.fenvevo.merchant.events.AdyenUpdatePaymentProgressEvent;
import com.fenvevo.merchant.helpers.AdyenCheckoutHelper;
import com.fenvevo.merchant.serverdriven.model.Reader;
import com.fenvevo.merchant.util.LogUtils;
import com.fenvevo.merchant.util.OSUtils;

import java.util.List;

import javax.inject.Inject;

import org.json.JSONObject;

/**
 * this library manager class will work as Facade for the Adyen library.
 * <p/>
 * Once mWasCancelledWithBackend is set, further progress updates and signature requests
 * cancel the running payment task, and an approved result is not reported as successful.
 */
public class AdyenLibManager {

    /**
     * Set only by a successful login. Every method except getPairedDevices and logout uses it
     * without a null check, so login must have completed first.
     */
    private AdyenClient mAdyenClient;
    /**
     * Set by createPaymentTask and nulled by reset; startPayment needs it non-null.
     */
    private PaymentTask mPaymentTask;

    private boolean mWasCancelledWithBackend;

    @Inject
    AdyenCheckoutHelper mAdyenCheckoutHelper;

    private Context mContext;
    /**
     * Handler from the latest signature request; finalizeSignature and abortSignature answer
     * through it.
     */
    private SignatureResponseHandler mSignatureResponseHandler;
    /**
     * Signature JSON kept from finalizeSignature and sent with the completed payment response;
     * stays null when no signature was given.
     */
    private JSONObject mSignatureData;
    private List<Reader> mReaders;

    @Inject
    public AdyenLibManager() {
        // The context comes from CoreState rather than a parameter, which lets the factory build
        // the manager with no arguments.
        CoreState.Instance().inject(this);
        mContext = CoreState.Instance().getContext();
    }

    public void login(AdyenCredentials adyenCredentials, final LoginCompleteListener listener) {
        // Registration is asynchronous, so mAdyenClient stays unset until onRegistered runs, and
        // callers should wait for listener.onSuccess before using the client.
        AdyenManagerFactory.registerAsync(CoreState.Instance().getAdyenEnvironment(), mContext, adyenCredentials, new AdyenRegistrationListener() {

            @Override
            public void onRegistered(AdyenClient adyenClient) {
                // Marks the user as an Adyen merchant and turns on the Bluetooth state receiver;
                // logout reverses both.
                CoreState.Instance().getUserPreferences().setAdyenMerchant(true);
                OSUtils.setAdyenBluetoothStateReceiver(mContext, true);
                mAdyenClient = adyenClient;
                listener.onSuccess();
            }

            @Override
            public void onError(AdyenError adyenError) {
                Log.e(adyenError.toString());
                // The backend log line looks like ADYEN_LOG +
                // "#loginError#status#<status>#message#<message>".
                LogUtils.sendLogToBackend(LogUtils.ADYEN_LOG + "#loginError#status#" + adyenError.getStatus() + "#message#" + adyenError.getMessage());
                listener.onError();
            }
        });
    }

    public void logout() {
        // The preference and the receiver are reset even when no client was ever registered.
        if (mAdyenClient != null) {
            mAdyenClient.logout(mContext);
        }
        CoreState.Instance().getUserPreferences().setAdyenMerchant(false);
        OSUtils.setAdyenBluetoothStateReceiver(mContext, false);
    }

    public List<MiuraTerminal> getPairedDevices() {
        // Returns null, not an empty list, when not logged in.
        return mAdyenClient != null ? mAdyenClient.getPairedDevices() : null;
    }

    public String getAddressDefaultDevice() {
        return mAdyenClient.getAddressDefaultDevice();
    }

    public String getNameDefaultDevice() {

        List<MiuraTerminal> registeredReaders = getPairedDevices();

        // Returns the name of the first paired reader whose address equals the default address, or
        // null if none match; the default address is fetched again for each reader.
        for (MiuraTerminal reader : registeredReaders) {
            if (reader.getAddress().equals(getAddressDefaultDevice())) {
                return reader.getName();
            }
        }
        return null;
    }

    public void setDefaultDevice(String selectedAddress, AdyenClient.DefaultDeviceSelectionListener defaultDeviceSelectionListener) {
        mAdyenClient.setDefaultDevice(selectedAddress, defaultDeviceSelectionListener);
    }

    public void prepareDevice(String address, DevicePreparationListener devicePreparationListener) {
        mAdyenClient.prepareDevice(address, devicePreparationListener);
    }

    public void createPaymentTask(PaymentRequest paymentRequest) {
        // The task takes the default address as it is at this moment.
        mPaymentTask = mAdyenClient.createPaymentTask(paymentRequest, getAddressDefaultDevice());
    }

    public void startPayment() {
        // createPaymentTask must run first; the listener's callbacks arrive later, asynchronously.
        mPaymentTask.startAsync(new PaymentListener() {
            @Override
            public void onPaymentComplete(AdyenResponse adyenResponse) {
                new StringBuilder("onPaymentComplete() ").append(adyenResponse);
                //check status to see if the tx was successful
                if (adyenResponse.getStatus().equals("APPROVED")) { //only successful payments need to be eventified

                    // An approved result after a backend cancel returns here, so it skips both the
                    // logout check and the response sent to the checkout helper.
                    if (mWasCancelledWithBackend) {
                        LogUtils.sendLogToBackend(LogUtils.ADYEN_LOG + "#" + "alreadyCancelled#status#" + adyenResponse.getStatus());
                        return;
                    }

                    CoreState.getBus().post(new AdyenTransactionSuccessfulEvent());
                }
                // For example, status "ERROR" with message "Not Authorized" logs the merchant out,
                // and the response is still forwarded below.
                if (isNotAuthorizedError(adyenResponse) || isForceError(adyenResponse)) {
                    logout();
                }
                // mSignatureData is null unless finalizeSignature ran during this payment.
                mAdyenCheckoutHelper.sendTxGwAdyenResponseRequest(adyenResponse, mSignatureData);
            }

            @Override
            public void onPaymentProgressStateChanged(PaymentProgressState paymentProgressState) {
                // a cancel requested meanwhile stops the payment task at the next progress update
                if (mWasCancelledWithBackend) {
                    mPaymentTask.cancel();
                    LogUtils.sendLogToBackend(LogUtils.ADYEN_LOG + "#" + "alreadyCancelled#onPaymentProgressStateChanged#" + paymentProgressState);
                } else {
                    new StringBuilder("onPaymentProgressStateChanged() ").append(paymentProgressState);
                    CoreState.getBus().post(new AdyenUpdatePaymentProgressEvent(paymentProgressState));
                }
            }

            @Override
            public void onSignatureRequested(SignatureResponseHandler signatureResponseHandler, SignatureRequest signatureRequest) {
                new StringBuilder("onSignatureRequested() ").append(signatureRequest);

                // While cancelled, the handler is not stored, so the signature screen is never
                // shown for this request.
                if (mWasCancelledWithBackend) {
                    mPaymentTask.cancel();
                    LogUtils.sendLogToBackend(LogUtils.ADYEN_LOG + "#" + "alreadyCancelled#onSignatureRequested");
                } else {
                    // Kept so that the screen's later finalizeSignature or abortSignature call can
                    // answer this request.
                    mSignatureResponseHandler = signatureResponseHandler;
                    mAdyenCheckoutHelper.showSignatureScreen(signatureRequest, mReaders, mContext);
                }
            }

            @Override
            public void onError(AdyenError adyenError) {
                Log.e("Error during the payment: " + adyenError.getMessage());

                // The error is wrapped as a response with status ERROR and the error message, so
                // the checkout helper handles it on the same path as a completed payment, without
                // signature data.
                AdyenResponse adyenResponse = new AdyenResponse(TransactionListener.CompletedStatus.ERROR.toString(), adyenError.getMessage(), -1, null);
                mAdyenCheckoutHelper.sendTxGwAdyenResponseRequest(adyenResponse, null);
            }

        });
    }

    public void clearPairedMiuraDevices() {
        mAdyenClient.clearPairedMiuraDevices();
    }

    private boolean isForceError(AdyenResponse adyenResponse) {
        return false;
    }

    private boolean isNotAuthorizedError(AdyenResponse adyenResponse) {
        return adyenResponse.getStatus().contains("ERROR") && (adyenResponse.getMessage().contains("Starting tx") || adyenResponse.getMessage().contains("Not Authorized"));
    }

    public void finalizeSignature(Bitmap signatureAsBitmap, JSONObject signatureAsJson) {
        // The signature is confirmed to the library first, and its JSON is then kept for
        // onPaymentComplete to send with the response.
        mSignatureResponseHandler.confirmSignature(signatureAsBitmap);
        mSignatureData = signatureAsJson;
    }

    public void abortSignature() {
        mSignatureResponseHandler.abortSignature();
    }

    public void cancelPaymentTask() {
        // Does nothing when no task exists, for example after reset.
        if (mPaymentTask != null) {
            mPaymentTask.cancel();
        }
    }

    /**
     * Clears only the flag; the task and signature state survive until reset.
     */
    public void resetCancel() {
        mWasCancelledWithBackend = false;
    }

    public void setCancelWithBackend() {
        mWasCancelledWithBackend = true;
    }

    public boolean wasCancelledWithBackend() {
        return mWasCancelledWithBackend;
    }

    public void setReaders(List<Reader> readers) {
        mReaders = readers;
    }

    //call this to reset the flags used in the checkout process from adyen library
    public void reset() {
        // Clears the cancel flag and then the per-payment data, so a new checkout starts with no
        // task, handler, signature or readers.
        resetCancel();
        resetPaymentData();
    }

    private void resetPaymentData() {
        // With the handler dropped, finalizeSignature and abortSignature need a new signature
        // request before they can be used.
        mSignatureResponseHandler = null;
        mSignatureData = null;
        mPaymentTask = null;
        mReaders = null;
    }

    /**
     * login calls onSuccess once the client is stored, and onError after the registration error
     * has been logged locally and to the backend.
     */
    public interface LoginCompleteListener {
        void onSuccess();
        void onError();
    }
}
