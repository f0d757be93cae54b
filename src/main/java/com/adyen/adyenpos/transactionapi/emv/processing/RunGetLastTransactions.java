/*
 * Asks a payment device for its stored transactions and parses the reply. Three entry points build
 * a LastTransactionsRequest variant: the default history, a history limited to a count, or one
 * transaction looked up by PSP reference. All three go through sendLastTransactionsRequest, which
 * posts a "txStoreQuery" SOAP call. Transport and parse errors are not caught, so they reach the
 * caller.
 */
package com.adyen.adyenpos.transactionapi.emv.processing;

import android.content.Context;

import com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice.LastTransactionsRequest;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice.LastTransactionsResponse;
import com.adyen.library.DeviceInfo;
import com.adyen.library.Transaction;
import com.adyen.library.TransactionDetails;

import java.util.List;

public class RunGetLastTransactions {

    /**
     * The device serial number must already be known in deviceInfo, because it is written into the
     * request.
     */
    public static List<Transaction> getLastTransactions(Context ctx, String terminalUniqueReference, DeviceInfo deviceInfo) throws Exception {

        LastTransactionsRequest ltr = new LastTransactionsRequest(terminalUniqueReference, deviceInfo.getSerialNumber());
        String responseString = sendLastTransactionsRequest(ctx, ltr, deviceInfo);
        return LastTransactionsResponse.parseTransactions(responseString);
    }

    public static List<Transaction> getLastTransactionsWithCount(Context ctx, String terminalUniqueReference, DeviceInfo deviceInfo, int numberOfTransactions) throws Exception {

        LastTransactionsRequest ltr = new LastTransactionsRequest(terminalUniqueReference, deviceInfo.getSerialNumber(), numberOfTransactions);
        String responseString = sendLastTransactionsRequest(ctx, ltr, deviceInfo);
        return LastTransactionsResponse.parseTransactions(responseString);
    }

    /**
     * Uses the same store query as the list calls, but the pspReference variant of the request is
     * parsed into a single TransactionDetails instead of a list.
     */
    public static TransactionDetails getTransactionDetails(Context ctx, String terminalUniqueReference, DeviceInfo deviceInfo, String pspReference) throws Exception {

        LastTransactionsRequest ltr = new LastTransactionsRequest(terminalUniqueReference, deviceInfo.getSerialNumber(), pspReference);
        String responseString = sendLastTransactionsRequest(ctx, ltr, deviceInfo);
        return LastTransactionsResponse.parseTransactionDetails(responseString);
    }

    /**
     * The call is always sent with the synchronous flag set to true, whatever the caller's
     * context.
     */
    private static String sendLastTransactionsRequest(Context ctx, LastTransactionsRequest ltr, DeviceInfo deviceInfo) throws Exception {
        // make soap req and get the payment info
        String responseStr = (String) RunSoapRequest.sendToDevice("txStoreQuery", ltr.toSoapRequest(), deviceInfo, ctx, true);

        return responseStr;
    }
}
