/*
 * Declares the handle that makePayment returns: it exposes the current state and the transaction
 * type, lets listeners register for state changes, and offers payment cancellation that reports
 * through a callback. subscribe returns a PaymentStateSubscription, so registrations can be
 * chained. The nested deprecated interfaces declare no members and exist only to point older code
 * at their replacements.
 */
package com.belrono.unifiedepossdk

import com.belrono.unifiedepossdk.models.TransactionType

/**
 * Subscription to payment state changes.
 */
interface PaymentStateSubscription {
    val currentState: com.belrono.unifiedepossdk.PaymentStateDetails
    val transactionType: TransactionType

    fun subscribe(listener: PaymentStateChangeListener): PaymentStateSubscription

    fun unsubscribe(listener: PaymentStateChangeListener)
    fun unsubscribeAll()

    fun cancelPayment(onResult: (CancellationResultInfo) -> Unit)

    @Deprecated("Use cancelPayment(onResult: (CancellationResultInfo) -> Unit) instead")
    fun cancelPayment(onResult: DeprecatedCancellationResult)

    interface PaymentStateChangeListener {
        fun onPaymentStateChanged(state: com.belrono.unifiedepossdk.PaymentStateDetails)
    }

    @Deprecated(
        "Unusable, here for replaceWith IDE migration help",
        ReplaceWith("PaymentStateDetails", "com.belrono.unifiedepossdk.PaymentStateDetails"),
    )
    interface PaymentStateDetails {
        @Deprecated(
            "Unusable, here for replaceWith IDE migration help",
            ReplaceWith("Metadata", "com.belrono.unifiedepossdk.PaymentStateDetails.Metadata"),
        )
        interface Metadata
    }

    @Deprecated("Use cancelPayment(onResult: (CancellationResultInfo) -> Unit) instead")
    fun interface DeprecatedCancellationResult {
        operator fun invoke(failure: CancellationResult)
    }
}
