/*
 * Drives a card checkout through the transaction gateway as a chain of bus events, each carrying a
 * response handler defined here. prepareCheckout sends the checkout request; its handler passes
 * the checkout data to sendTxGwAdyenStartRequest, whose handler stores the transaction and posts
 * AdyenCheckoutPreparedEvent on a start_transaction result. Later, sendTxGwAdyenResponseRequest
 * sends the payment result, and its handler posts the final CompleteTransactionEvent. Each failure
 * path shown ends in a CompleteTransactionEvent with a failed or error status, and static helpers
 * send key-value logs to the backend.
 */
package com.fenvevo.merchant.helpers;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.adyen.library.callbacks.SignatureRequest;
import com.fenvevo.adyen.AdyenError;
import com.fenvevo.adyen.AdyenResponse;
import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.CheckoutResponseData;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.TransactionStatus;
import com.fenvevo.merchant.Network.rpcActions.rpcActionLog;
import com.fenvevo.merchant.Network.rpcEvents.emv.rpcEventEmvServerResponse;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventCheckout;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventLog;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.events.AdyenCheckoutPreparedEvent;
import com.fenvevo.merchant.events.CompleteTransactionEvent;
import com.fenvevo.merchant.events.SendAdyenResponseEvent;
import com.fenvevo.merchant.events.SendCheckoutRequestEvent;
import com.fenvevo.merchant.events.SendTxGwAdyenStartRequestEvent;
import com.fenvevo.merchant.events.ShowCheckoutStaticScreenEvent;
import com.fenvevo.merchant.serverdriven.FlowState;
import com.fenvevo.merchant.serverdriven.model.CardScheme;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Reader;
import com.fenvevo.merchant.serverdriven.model.SignatureData;

import java.util.List;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class AdyenCheckoutHelper {

    @Inject
    public AdyenCheckoutHelper() { }

    public void prepareCheckout() {
        CoreState.getBus().post(new SendCheckoutRequestEvent(Directive.SEND_TXGW_CHECKOUT,
                new TxGwAdyenCheckoutResponseHandler(), null));
    }

    public void sendTxGwAdyenStartRequest(CheckoutResponseData checkoutResponse) {
        // The start request uses the P11 payment directive and carries the checkout response from
        // the previous step.
        Directive directive = Directive.SEND_TXGW_P11_PAYMENT;
        TxGwAdyenStartResponseHandler handler = new TxGwAdyenStartResponseHandler();
        CoreState.getBus().post(new SendTxGwAdyenStartRequestEvent(directive, handler, checkoutResponse));
    }

    /**
     * The signature is optional and is forwarded unchanged together with the payment result and
     * the handler for the final step.
     */
    public void sendTxGwAdyenResponseRequest(AdyenResponse adyenResponse, @Nullable JSONObject signature) {
        CoreState.getBus().post(new SendAdyenResponseEvent(adyenResponse, signature,
                new TxGwAdyenResponseHandler()));
    }

    /**
     * Builds the signature screen data from the library's signature request: the card-ending text,
     * the cardholder name when present, the credit-signature type, and the scheme logo when the
     * card BIN maps to a scheme. If the reader list lacks the expected reader, getAdydenReader
     * throws IllegalStateException before anything is posted.
     */
    public void showSignatureScreen(SignatureRequest signatureRequest, List<Reader> readers,
                                    Context context) {
        CardScheme scheme = getAdydenReader(readers)
                .getCardScheme(signatureRequest.getCardBin());
        SignatureData signatureData = new SignatureData();
        signatureData.setCardNumber(context.getString(R.string.sumup_card_detail_ends_with,
                signatureRequest.getCardSummary()));
        if (signatureRequest.getCardHolderName() != null) {
            signatureData.setCardholderName(signatureRequest.getCardHolderName());
        }
        signatureData.setType(SignatureData.Type.SIGNATURE_CREDIT);
        if (scheme != null) {
            signatureData.setCardSchemeLogo(scheme.getIconUrl(context));
        }

        Bundle bundle = new Bundle();
        // These keys must match what the receiver of ShowCheckoutStaticScreenEvent reads from the
        // bundle.
        bundle.putSerializable("signature_screen", signatureData);
        bundle.putSerializable("is_adyen_checkout", true);
        CoreState.getBus().post(new ShowCheckoutStaticScreenEvent(FlowState.StaticScreen.SIGNATURE_SCREEN, bundle));
    }

    /**
     * Returns the first reader with the expected description; an empty list or no match throws
     * IllegalStateException.
     */
    private Reader getAdydenReader(List<Reader> readers) {
        for (Reader reader : readers) {
            if (reader.getDescription().equals("miura_adyen")) {
                return reader;
            }
        }
        throw new IllegalStateException("No suitable reader sent by the backend for Adyen!");
    }


    /**
     * Overload without a response handler.
     */
    public static void sendLogToBackend(String key, String value) {
        sendLogToBackend(key, value, null);
    }

    /**
     * Wraps the pair in a one-entry JSON object and posts it as a log action through the shared
     * rpc manager; if a JSONException occurs, it is printed and the log is dropped.
     */
    public static void sendLogToBackend(String key, String value, Object handler) {
        try {
            JSONObject param = new JSONObject();
            param.put(key, value);

            rpcManager.Instance().postAction(new rpcActionLog(param), handler);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }



    /**
     * On success this moves straight on to the start request; on error it ends the transaction as
     * FAILED with no id, passing the server's result text, printable message and error code.
     */
    public class TxGwAdyenCheckoutResponseHandler extends RpcEventProgressHelper.ResponseProgressHandler<rpcEventCheckout> {

        @Override
        public void showErrorMessage(rpcEvent rpc) {

        }

        @Override
        public void onSuccess(rpcEventCheckout ev) {
            sendTxGwAdyenStartRequest(ev.getCheckoutResponseData());
        }

        @Override
        public void onError(rpcEvent event) {
            Log.e("TxGwAdyenCheckoutResponseHandler.onError()");
            CoreState.getBus().post(new CompleteTransactionEvent(null,
                    TransactionStatus.FAILED,
                    event.getResultString(),
                    event.getPrintableErrorMessage(),
                    event.getErrorCode()));
        }
    }

    public class TxGwAdyenStartResponseHandler extends RpcEventProgressHelper.ResponseProgressHandler<rpcEventEmvServerResponse> {

        @Override
        public void showErrorMessage(rpcEvent rpc) {

        }

        /**
         * The transaction and its id are stored on the shared order model before branching, so the
         * final response handler can read the id later.
         */
        @Override
        public void onSuccess(rpcEventEmvServerResponse event) {
            OrderModel.Instance().setTransaction(event.getTransaction());
            OrderModel.Instance().setTransactionId(event.getTxId());
            // Only the exact result action start_transaction continues the flow; any other value
            // ends it as FAILED with the result text.
            if (event.getResultAction().equals("start_transaction")) {
                CoreState.getBus().post(new AdyenCheckoutPreparedEvent());
            } else {
                CoreState.getBus().post(new CompleteTransactionEvent(null,
                        TransactionStatus.FAILED,
                        event.getResultString()));
            }
        }

        @Override
        public void onError(rpcEvent event) {
            Log.e("TxGwAdyenStartResponseHandler.onError()");
            // An error at this step ends the transaction as FAILED, with no id or message.
            CoreState.getBus().post(new CompleteTransactionEvent(null, TransactionStatus.FAILED));
        }
    }

    public class TxGwAdyenResponseHandler extends RpcEventProgressHelper.ResponseProgressHandler<rpcEventEmvServerResponse> {

        @Override
        public void showErrorMessage(rpcEvent rpc) {

        }

        @Override
        public void onSuccess(rpcEventEmvServerResponse event) {
            // Transaction details are stored before success is posted, using the id saved by the
            // start handler.
            TransactionHelper.storeTransactionInfo(event);
            CoreState.getBus().post(new CompleteTransactionEvent(
                    OrderModel.Instance().getTransactionId(),
                    TransactionStatus.SUCCESSFUL,
                    event.getResultString()));
        }

        @Override
        public void onError(rpcEvent event) {
            Log.e("TxGwAdyenResponseHandler.onError()");
            // I/O errors map to SERVER_CONNECTION_LOST and every other error to
            // UNEXPECTED_RESPONSE; both carry the stored transaction id.
            if (event.isIOError()) {
                CoreState.getBus().post(new CompleteTransactionEvent(OrderModel.Instance().getTransactionId(),
                        TransactionStatus.SERVER_CONNECTION_LOST));
            } else {
                CoreState.getBus().post(new CompleteTransactionEvent(OrderModel.Instance().getTransactionId(),
                        TransactionStatus.UNEXPECTED_RESPONSE));
            }
        }
    }

    /**
     * Handler for sendLogToBackend that holds an error from the payment library: once the log call
     * succeeds, it raises IllegalStateException with that error's message, so the failure surfaces
     * only after being logged. A failed log call is only written to the local log.
     */
    public static class LogEndpointResponseHandler extends RpcEventProgressHelper.ResponseProgressHandler<rpcEventLog> {

        private AdyenError mAdyenError;
        public LogEndpointResponseHandler(AdyenError error) {
            mAdyenError = error;
        }

        @Override
        public void onSuccess(rpcEventLog event) {
            try {
                // Throwing and catching the stored error turns it into an unchecked exception with
                // the same message.
                throw mAdyenError;
            } catch (AdyenError ex) {
                throw new IllegalStateException(mAdyenError.getMessage());
            }

        }

        @Override
        public void onError(rpcEvent event) {
            Log.e("TxGwAdyenStartResponseHandler.onError()");
        }

        @Override
        public void showErrorMessage(rpcEvent event) {

        }
    }

}
