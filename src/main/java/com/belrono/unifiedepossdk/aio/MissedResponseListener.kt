/*
 * Defines the callback for sale, print and refund results that arrive with no waiting coroutine,
 * one method per kind, each keyed by its own id.
 */
package com.belrono.unifiedepossdk.aio

import com.belrono.unifiedepossdk.PaymentStateDetails
import com.belrono.unifiedepossdk.PrintStateDetails
import com.belrono.unifiedepossdk.RefundResultDetails
import com.belrono.unifiedepossdk.models.GatewayPaymentId
import com.belrono.unifiedepossdk.models.GatewayTransactionId

/**
 * Gets called when a response arrives while no one is listening for it.
 */
interface MissedResponseListener {

    /**
     * Used when the print response maps to a gateway transaction id.
     */
    fun onMissedReceiptResponse(
        gatewayTransactionId: GatewayTransactionId,
        result: PrintStateDetails
    )

    /**
     * Used when no gateway transaction id maps; the response's request id is passed instead.
     */
    fun onMissedCustomReceiptResponse(
        customReceiptId: String,
        result: PrintStateDetails,
    )

    fun onMissedRefundResponse(
        gatewayPaymentId: GatewayPaymentId,
        result: RefundResultDetails
    )

    /**
     * The same id also feeds the state details.
     */
    fun onMissedPaymentResponse(
        eposTransactionId: String,
        finalState: PaymentStateDetails
    )
}
