/*
 * Registers listeners for a refund outcome; unlike the other subscriptions, subscribe returns
 * nothing.
 */
package com.belrono.unifiedepossdk

interface RefundResultSubscription {
    fun subscribe(listener: RefundResultListener)
    fun interface RefundResultListener {
        fun onRefundResult(refundResult: RefundResultDetails)
    }
}
