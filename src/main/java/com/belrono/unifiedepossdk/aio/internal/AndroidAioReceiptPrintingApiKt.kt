/*
 * Converts print responses from the handler app into SDK types. One mapper turns a print response
 * into a PrintStateDetails status. The other recovers a payment or refund id from the response's
 * request id.
 */
@file:JvmName("AndroidAioReceiptPrintingApiKt")

package com.belrono.unifiedepossdk.aio.internal

import co.braveno.epos.models.response.PrintReceiptResponse
import com.belrono.unifiedepossdk.PrintStateDetails
import com.belrono.unifiedepossdk.models.GatewayPaymentId
import com.belrono.unifiedepossdk.models.GatewayRefundId
import com.belrono.unifiedepossdk.models.GatewayTransactionId

/**
 * Every failure reason maps to one PrintFailure. errorMessage keeps the raw enum name, e.g.
 * OUT_OF_PAPER, so callers still see the exact reason behind Other.
 */
fun PrintReceiptResponse.toPrintResult(): PrintStateDetails {
    // Both outcomes reuse the response's requestId as receiptId, and a success carries neither a
    // failure nor a message.
    return when (this) {
        is PrintReceiptResponse.Success ->
            PrintStateDetails(
                receiptId = requestId,
                status = PrintStateDetails.PrintStatus.Printed,
                printFailure = null,
                errorMessage = null
            )

        is PrintReceiptResponse.Failure ->
            PrintStateDetails(
                receiptId = requestId,
                status = PrintStateDetails.PrintStatus.Failed,
                printFailure = when (reason) {
                    // The when has no else branch, so a new Reason value stops compilation until
                    // it is mapped here.
                    PrintReceiptResponse.Failure.Reason.SERVER_CONNECTION_ERROR -> PrintStateDetails.PrintFailure.NetworkError
                    PrintReceiptResponse.Failure.Reason.OUT_OF_PAPER -> PrintStateDetails.PrintFailure.OutOfPaper
                    PrintReceiptResponse.Failure.Reason.BUSY -> PrintStateDetails.PrintFailure.Busy
                    PrintReceiptResponse.Failure.Reason.OVERHEAT -> PrintStateDetails.PrintFailure.Overheated
                    PrintReceiptResponse.Failure.Reason.COVER_OPEN -> PrintStateDetails.PrintFailure.CoverOpen
                    PrintReceiptResponse.Failure.Reason.UNKNOWN -> PrintStateDetails.PrintFailure.Other
                },
                errorMessage = reason.name
            )
    }
}

fun PrintReceiptResponse.toGatewayTransactionId(): GatewayTransactionId? {
    // the request id holds the transaction id and the transaction kind, separated by "@@"
    val transactionStateSplit = requestId.split("@@")
    // With no "@@" in the id, split returns the whole id as a single element, so there is no kind
    // to read and null is returned.
    if (transactionStateSplit.size < 2) {
        return null
    }
    val transactionType = transactionStateSplit[1]
    // The kind is matched by substring, and SALE is tested first. For example, "p1@@SALE" gives
    // GatewayPaymentId("p1"), "p1@@REFUND" gives GatewayRefundId("p1"), and any other kind gives
    // null.
    return if (transactionType.contains("SALE")) {
        GatewayPaymentId(transactionStateSplit[0])
    } else if (transactionType.contains("REFUND")) {
        GatewayRefundId(transactionStateSplit[0])
    } else {
        null
    }
}
