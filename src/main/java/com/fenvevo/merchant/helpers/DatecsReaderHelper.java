/*
 * Drives the e-commerce branch of a card checkout, with the current card kept in the shared
 * OrderModel singleton. doEcomCheckout either starts a two-step gateway exchange or posts a
 * signature screen. In the gateway path, a checkout request goes out on the event bus with a
 * handler whose success calls sendEcomTxGwStartRequest. That request's handler stores the
 * transaction and posts a SUCCESSFUL completion. An error at either step posts a FAILED completion
 * through failTransaction. Each request gets its own processing dialog, which the handler base
 * class dismisses when the response arrives.
 */
package com.fenvevo.merchant.helpers;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.CheckoutResponseData;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.TransactionStatus;
import com.fenvevo.merchant.Network.rpcEvents.emv.rpcEventEmvServerResponse;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventCheckout;
import com.fenvevo.merchant.events.CompleteTransactionEvent;
import com.fenvevo.merchant.events.SendCheckoutRequestEvent;
import com.fenvevo.merchant.events.SendEcomTxGwStartRequestEvent;
import com.fenvevo.merchant.events.ShowCheckoutStaticScreenEvent;
import com.fenvevo.merchant.serverdriven.FlowState;
import com.fenvevo.merchant.serverdriven.model.CardScheme;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Reader;
import com.fenvevo.merchant.serverdriven.model.SignatureData;
import com.fenvevo.merchant.validators.ValidationUtils;
import com.fenvevo.readerlib.Devices.CardReaderDevice;

import java.util.Calendar;

public class DatecsReaderHelper {

    /**
     * Used to build the processing dialogs and to resolve the card scheme icon URL for the
     * signature screen.
     */
    private final Context mContext;

    public DatecsReaderHelper(final Context context) {
        mContext = context;
    }

    /**
     * Captured once when the helper is built, so every expiry check compares against that moment
     * and not against the time of the call.
     */
    private final Calendar mToday = Calendar.getInstance();

    /**
     * Expiry checks read the date only through this getter, so a subclass can override it to
     * supply a different date.
     */
    protected Calendar getToday() {
        return mToday;
    }

    /**
     * Static and backed by the OrderModel singleton, so every helper instance sees the same card.
     */
    public static CardReaderDevice.CardInfo getCardInfo() {
        return OrderModel.Instance().getCardInfo();
    }

    public static boolean haveCardInfo() {
        return getCardInfo() != null;
    }

    public void setCardInfo(final CardReaderDevice.CardInfo cardDetails) {
        OrderModel.Instance().setCardInfo(cardDetails);
    }

    /**
     * cardInfo must not be null; its month and year are handed to ValidationUtils together with
     * the date captured at construction.
     */
    public boolean isCardExpired(final CardReaderDevice.CardInfo cardInfo) {
        return ValidationUtils.isExpired(
                getToday(),
                cardInfo.getMonth(),
                cardInfo.getYear()
        );
    }

    /**
     * Second step of the gateway exchange. The card posted is whatever OrderModel holds at this
     * moment, not a value passed in, so setCardInfo has to run before this point.
     */
    public void sendEcomTxGwStartRequest(final CheckoutResponseData checkoutResponse) {
        final Directive directive = Directive.SEND_ECOM_TXGW_REQUEST;
        // A fresh processing dialog per request; the handler's base class dismisses it when the
        // reply arrives.
        final EcomTxGwStartResponseHandler handler = new EcomTxGwStartResponseHandler(ProgressDialogHelper.getProcessingDialog(mContext));
        final CardReaderDevice.CardInfo cardInfo = OrderModel.Instance().getCardInfo();
        CoreState.getBus().post(
                new SendEcomTxGwStartRequestEvent(
                        directive, handler, checkoutResponse, CardReaderDevice.DeviceType.TYPE_ECOM, cardInfo
                )
        );
    }

    /**
     * Uses whatever transaction id OrderModel holds when the failure is reported.
     */
    private void failTransaction() {
        CoreState.getBus().post(
                new CompleteTransactionEvent(
                        OrderModel.Instance().getTransactionId(),
                        TransactionStatus.FAILED
                )
        );
    }

    public void doEcomCheckout(final Reader currentReader,
                               final CardScheme cardScheme,
                               final CardReaderDevice.CardInfo cardDetails) {
        // The reader's API is the default. A scheme that names its own API overrides it, and that
        // API is pushed to both controllers so the later steps of the flow use the same one.
        Directive.Api api = currentReader.getApi();
        if (cardScheme.getApi() != null) {
            api = cardScheme.getApi();
            CoreState.Instance().getCheckoutFlowController().setApi(api);
            CoreState.Instance().getPaymentController().setApi(api);
        }
        // For example, a reader on another API with a scheme that returns TXGW_ECOM_READER takes
        // the gateway branch; a null scheme API leaves the reader's choice in force.
        if (api == Directive.Api.TXGW_ECOM_READER) {
            // No payload is sent; the response goes to EcomTxGwCheckoutResponseHandler, which
            // chains into the start request.
            CoreState.getBus().post(
                    new SendCheckoutRequestEvent(
                            Directive.SEND_TXGW_CHECKOUT, new EcomTxGwCheckoutResponseHandler(ProgressDialogHelper.getProcessingDialog(mContext)), null
                    )
            );
        } else {
            showSignatureScreen(cardDetails, cardScheme);
        }
    }

    /**
     * Builds the screen from the card passed in, not from OrderModel.
     */
    private void showSignatureScreen(final CardReaderDevice.CardInfo cardDetails,
                                     final CardScheme cardScheme) {
        final SignatureData data = new SignatureData();
        data.setCardNumber(cardDetails.getCard());
        data.setCardholderName(cardDetails.getHolder());
        data.setType(cardScheme.getSignatureScreenType());
        data.setCardSchemeLogo(cardScheme.getIconUrl(mContext));
        final Bundle bundle = new Bundle();
        // The signature data travels to the static screen as a Serializable under this key.
        bundle.putSerializable("signature_screen", data);
        CoreState.getBus().post(
                new ShowCheckoutStaticScreenEvent(
                        FlowState.StaticScreen.SIGNATURE_SCREEN, bundle
                )
        );
    }

    /**
     * First gateway step: a checkout reply either fails the transaction or feeds its checkout data
     * into the start request.
     */
    private class EcomTxGwCheckoutResponseHandler extends RpcEventProgressHelper.ResponseProgressHandler<rpcEventCheckout> {
        private EcomTxGwCheckoutResponseHandler(final Dialog processingDialog) {
            super(processingDialog);
        }

        @Override
        public void onError(final rpcEvent response) {
            failTransaction();
        }

        @Override
        public void onSuccess(final rpcEventCheckout response) {
            sendEcomTxGwStartRequest(response.getCheckoutResponseData());
        }

    }

    /**
     * Second gateway step: turns the start reply into a completion event.
     */
    private class EcomTxGwStartResponseHandler
            extends RpcEventProgressHelper.ResponseProgressHandler<rpcEventEmvServerResponse> {

        private EcomTxGwStartResponseHandler(final Dialog processingDialog) {
            super(processingDialog);
        }

        @Override
        public void onError(final rpcEvent event) {
            failTransaction();
        }

        @Override
        public void onSuccess(final rpcEventEmvServerResponse event) {
            // The stored id is replaced only when the reply carries one, so a reply without it
            // keeps the id already in OrderModel.
            if (event.getTxId() != null) {
                OrderModel.Instance().setTransactionId(event.getTxId());
            }

            TransactionHelper.storeTransactionInfo(event);

            String transactionId = event.getTransactionId();
            String serverResponse = event.getResultString();
            String errorDescription = event.getPrintableErrorMessage();
            int errorCode = event.getErrorCode();

            // Every reply that reaches onSuccess is posted as SUCCESSFUL; the server's result
            // string, printable error text and error code ride along for whoever handles the
            // completion.
            CoreState.getBus().post(
                    new CompleteTransactionEvent(
                            transactionId, TransactionStatus.SUCCESSFUL, serverResponse, errorDescription, errorCode
                    )
            );
        }
    }
}
