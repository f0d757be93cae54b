package com.belrono.unifiedepossdk.aio.internal

import co.braveno.epos.models.request.RefundPayment
import co.braveno.epos.models.response.RefundPaymentResponse
import com.belrono.coroutinesx.supervisorChildScope
import com.belrono.feature.basketdata.AllocatedLineItem
import com.belrono.feature.basketdata.PurchaseData
import com.belrono.finance.models.Currency
import com.belrono.unifiedepossdk.PaymentStateSubscription
import com.belrono.unifiedepossdk.RefundResult
import com.belrono.unifiedepossdk.RefundResultDetails
import com.belrono.unifiedepossdk.RefundResultSubscription
import com.belrono.unifiedepossdk.TeyaCommonTransactionsApi
import com.belrono.unifiedepossdk.models.GatewayPaymentId
import com.belrono.unifiedepossdk.models.IntegrationType
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AndroidAioTeyaTransactionsApi(
    private val requestSender: AioLibRequestSender,
    private val scope: CoroutineScope
) : TeyaCommonTransactionsApi {
    override val type: IntegrationType = IntegrationType.AllInOne

    override fun makePayment(
        transactionId: String,
        amount: Int,
        currency: String,
        tip: Int?,
        purchaseData: PurchaseData?
    ): PaymentStateSubscription {
        // The subscription is given the amount, currency and tip as well as the pay request, and
        // payment starts before it is returned.
        val subscription = AndroidAioPaymentStateSubscription(
            requestSender,
            transactionId,
            scope.supervisorChildScope(scope.coroutineContext),
            amount,
            currency,
            tip
        )
        subscription.pay(
            amount,
            currency,
            tip,
            purchaseData
        )
        return subscription
    }

    override fun refundPayment(
        paymentId: GatewayPaymentId,
        amount: Int,
        currency: String,
        allocatedLineItems: List<AllocatedLineItem>?
    ): RefundResultSubscription {
        // Each subscribe call launches its own wait on the shared deferred, so every listener gets
        // the same result, including listeners added after it completed. Delivery runs on
        // mainImmediate in the outer scope.
        class RefundResultSubscriptionImpl(
            private val deferredResult: CompletableDeferred<RefundResultDetails>
        ) : RefundResultSubscription {

            override fun subscribe(listener: RefundResultSubscription.RefundResultListener) {
                scope.launch(
                    AioDispatchers.aioDispatchers.mainImmediate
                ) {
                    listener.onRefundResult(deferredResult.await())
                }
            }
        }

        val eventualRefund = CompletableDeferred<RefundResultDetails>()
        val refundResultSubscription = RefundResultSubscriptionImpl(eventualRefund)
        // Currency lookup and amount conversion run on the caller's thread before any coroutine
        // starts, so a failure here reaches the caller directly.
        val domainCurrency = Currency.valueOf(currency)
        val normalizedAmount = sdkMinorUnitsToAioBigDecimal(amount, domainCurrency)

        scope.launch {
            // The request id is derived from paymentId, while the refund's reference carries the
            // bare id.
            val requestId = gatewayPaymentIdToAioRequestId(paymentId)

            val response = requestSender.request(
                RefundPayment(
                    requestId = requestId,
                    isTapAndGo = false,
                    amount = normalizedAmount,
                    currency = co.braveno.epos.models.common.Currency(
                        code = currency,
                        numericCode = domainCurrency.numericCode.toString(),
                        uiExponent = domainCurrency.uiExponent
                    ),
                    reference = paymentId.id,
                    allocatedOrderItems = allocatedLineItems?.map { it.toEposRequest() }
                )
            )

            // A response of any other type becomes a Failed result with no reason, so the deferred
            // still completes.
            val deliverable = if (response is RefundPaymentResponse) {
                response.toRefundResultDetails()
            } else {
                RefundResultDetails(
                    failureReason = null,
                    result = RefundResult.Failed
                )
            }

            eventualRefund.complete(deliverable)
        }

        return refundResultSubscription
    }
}
