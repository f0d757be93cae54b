/*
 * Tracks one AIO sale payment as a state flow that listeners can observe. The state starts as
 * Pending with the given amount, tip and currency. pay checks the tip and converts minor units to
 * AIO amounts, then sends a SalePayment request on the shared scope. The state is marked
 * InProgress once the request is sent and is then replaced by the mapped response. Each subscribe
 * launches a collector on that scope that forwards states on the UI thread until a final state
 * arrives, and cancellation of the payment is always reported as not supported.
 */
package com.belrono.unifiedepossdk.aio.internal

import co.braveno.epos.models.request.SalePayment
import co.braveno.epos.models.response.SalePaymentResponse

import com.belrono.coroutinesx.onUiThread
import com.belrono.feature.basketdata.PurchaseData
import com.belrono.finance.models.Currency
import com.belrono.unifiedepossdk.CancellationResult
import com.belrono.unifiedepossdk.CancellationResultInfo
import com.belrono.unifiedepossdk.PaymentState
import com.belrono.unifiedepossdk.PaymentStateDetails
import com.belrono.unifiedepossdk.PaymentStateReason
import com.belrono.unifiedepossdk.PaymentStateSubscription
import com.belrono.unifiedepossdk.PaymentStateSubscription.DeprecatedCancellationResult
import com.belrono.unifiedepossdk.PaymentStateSubscription.PaymentStateChangeListener
import com.belrono.unifiedepossdk.aio.TeyaAllInOneSDK
import com.belrono.unifiedepossdk.models.TransactionType

import java.math.BigDecimal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.transformWhile
import kotlinx.coroutines.flow.update

/**
 * Android implementation of [PaymentStateSubscription] that derives state from the AIO
 * request/response flow, using the EPOS transaction ID as the correlation key.
 *
 * Lifecycle:
 * 1. Construct: emits Pending.
 * 2. [pay] is called: invokes requestSender.request(), emits InProgress once the request is sent, maps the result.
 * 3. Terminal state reached: subscribers receive it and are automatically unsubscribed.
 */
internal class AndroidAioPaymentStateSubscription(
    private val requestSender: AioLibRequestSender,
    private val eposTransactionId: String,
    private val scope: CoroutineScope,
    amount: Int,
    currency: String,
    tip: Int?,
) : PaymentStateSubscription {

    override val transactionType: TransactionType = TransactionType.Payment

    /**
     * Later updates are made with copy, so the transaction ID, amount, tip and currency set here
     * carry into every state unless a mapped response replaces them.
     */
    private val paymentState: MutableStateFlow<PaymentStateDetails> =
        MutableStateFlow(
            PaymentStateDetails(
                eposTransactionId = eposTransactionId,
                amount = amount,
                tip = tip,
                currency = currency,
                state = PaymentState.Pending,
                inProgressState = null
            )
        )

    /**
     * Holds one collector job per listener, and completion handlers remove the entries.
     * Subscribing the same listener twice overwrites its entry, so unsubscribe then cancels only
     * the newest job.
     */
    private val subscriberJobs = mutableMapOf<PaymentStateChangeListener, Job>()

    override val currentState: PaymentStateDetails
        get() = paymentState.value

    override fun subscribe(listener: PaymentStateChangeListener): PaymentStateSubscription {
        // Once the scope is inactive no collector can start, so the listener gets the current
        // value once and nothing is tracked for it.
        if (!scope.isActive) {
            TeyaAllInOneSDK.logger.i("AndroidAioPaymentStateSubscription | subscribe called -> already in final state")
            AioDispatchers.aioDispatchers.onUiThread {
                listener.onPaymentStateChanged(paymentState.value)
            }
        } else {
            val subscriberJob = scope.launch {
                // The state flow hands a new collector the current value first. It keeps only the
                // latest value, so a slow collector may skip intermediate states.
                paymentState
                    .transformWhile { state ->
                        emit(state)
                        // transformWhile emits the state before checking it, so the final state
                        // still reaches the listener; collection then stops and the job completes
                        // normally.
                        !state.state.isFinal
                    }
                    .collect { newState ->
                        AioDispatchers.aioDispatchers.onUiThread {
                            listener.onPaymentStateChanged(newState)
                        }
                    }
            }
            subscriberJobs[listener] = subscriberJob
            subscriberJob.invokeOnCompletion {
                subscriberJobs.remove(listener)
                // Only a job that finished normally can cancel the scope, and only when no other
                // collectors remain. For example, with two subscribers the first to finish leaves
                // one entry, and the second empties the map and cancels the scope.
                if (!subscriberJob.isCancelled && subscriberJobs.isEmpty()) {
                    TeyaAllInOneSDK.logger.i("AndroidAioPaymentStateSubscription | all done -> cancelling scope")
                    scope.cancel()
                }
                // A job ends up cancelled through unsubscribe or through cancellation of the
                // scope, and the listener then gets one last copy of the state flagged as
                // unsubscribed.
                if (subscriberJob.isCancelled) {
                    TeyaAllInOneSDK.logger.i("AndroidAioPaymentStateSubscription | subscriber cancelled, calling one last time with wasUnsubscribed = true")
                    AioDispatchers.aioDispatchers.onUiThread {
                        listener.onPaymentStateChanged(paymentState.value.copy(wasUnsubscribed = true))
                    }
                }
            }
        }
        return this
    }

    override fun unsubscribe(listener: PaymentStateChangeListener) {
        TeyaAllInOneSDK.logger.i("AndroidAioPaymentStateSubscription | unsubscribe called $listener")
        subscriberJobs[listener]?.cancel()
    }

    override fun unsubscribeAll() {
        TeyaAllInOneSDK.logger.i("AndroidAioPaymentStateSubscription | unsubscribeAll called")
        // Copying the keys first keeps the loop off the live map, which completion handlers change
        // as jobs end.
        subscriberJobs.keys.toList().forEach { unsubscribe(it) }
    }

    @Deprecated("Use cancelPayment(onResult: (CancellationResultInfo) -> Unit) instead")
    override fun cancelPayment(onResult: DeprecatedCancellationResult) {
        AioDispatchers.aioDispatchers.onUiThread {
            // No request is made; NotSupported is always posted to the UI thread.
            onResult.invoke(CancellationResult.NotSupported)
        }
    }

    override fun cancelPayment(onResult: (CancellationResultInfo) -> Unit) {
        AioDispatchers.aioDispatchers.onUiThread {
            // Same as the deprecated overload, with no debug message.
            onResult.invoke(CancellationResultInfo(result = CancellationResult.NotSupported, debugErrorMessage = null))
        }
    }

    /**
     * Launches the sale payment request on the subscription's own scope.
     */
    fun pay(amount: Int, currency: String, tip: Int?, purchaseData: PurchaseData?) {
        // For example, amount 500 with tip 500 is rejected before any request is sent, and only
        // the state is updated.
        if (tip != null && tip >= amount) {
            TeyaAllInOneSDK.logger.i(
                "AndroidAioPaymentStateSubscription | " +
                    "makePayment eposTransactionId = $eposTransactionId, " +
                    "tip cannot be greater than or equal to amount."
            )
            paymentState.update {
                it.copy(
                    state = PaymentState.CommunicationFailed,
                    reason = PaymentStateReason.CommunicationFailedUnexpectedly,
                    debugErrorMessage = "Tip cannot be greater than or equal to amount"
                )
            }
            return
        }

        // These conversions run on the caller's thread before launch, so anything they throw
        // reaches the caller of pay rather than the scope.
        val domainCurrency = Currency.valueOf(currency)
        val aioAmount = amount.sdkMinorUnitsToAioBigDecimal(domainCurrency)
        // A missing tip is sent as zero.
        val aioTip: BigDecimal = tip?.let {
            it.sdkMinorUnitsToAioBigDecimal(domainCurrency)
        } ?: BigDecimal.ZERO

        scope.launch {
            // onSentSuccessfully moves the state to InProgress while the response is awaited; the
            // awaited result then overwrites it.
            val newState = requestSender.request(
                model = SalePayment(
                    aioRequestIdFromEposTransactionId(eposTransactionId),
                    aioAmount,
                    co.braveno.epos.models.common.Currency(
                        currency,
                        domainCurrency.numericCode.toString(),
                        domainCurrency.uiExponent
                    ),
                    aioTip,
                    null,
                    purchaseData?.toEposRequest(),
                    eposTransactionId
                ),
                onSentSuccessfully = {
                    paymentState.update { it.copy(state = PaymentState.InProgress) }
                }
            ).let { response ->
                if (response is SalePaymentResponse) {
                    response.toPaymentStateDetails(eposTransactionId = eposTransactionId)
                } else {
                    // currentState here already holds the InProgress update, so only the state and
                    // reason change; other fields carry over.
                    currentState.copy(
                        state = PaymentState.CommunicationFailed,
                        reason = PaymentStateReason.CommunicationFailedUnexpectedly
                    )
                }
            }
            // If the scope was cancelled before this coroutine ran, no request is sent and the
            // state stays as it was.
            paymentState.update { newState }
        }
    }
}
