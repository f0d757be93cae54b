/*
 * Transaction entry point for one integration type: payments return a PaymentStateSubscription and
 * refunds a RefundResultSubscription for tracking the outcome.
 */
package com.belrono.unifiedepossdk

import com.belrono.feature.basketdata.AllocatedLineItem
import com.belrono.feature.basketdata.PurchaseData
import com.belrono.unifiedepossdk.models.GatewayPaymentId
import com.belrono.unifiedepossdk.models.IntegrationType

interface TeyaCommonTransactionsApi {
    val type: IntegrationType
    /**
     * tip may be null, and purchaseData defaults to null when omitted.
     */
    fun makePayment(transactionId: String, amount: Int, currency: String, tip: Int?, purchaseData: PurchaseData? = null): PaymentStateSubscription
    fun refundPayment(paymentId: GatewayPaymentId, amount: Int, currency: String, allocatedLineItems: List<AllocatedLineItem>? = null): RefundResultSubscription
}
