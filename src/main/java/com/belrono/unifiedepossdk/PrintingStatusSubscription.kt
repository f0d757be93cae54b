/*
 * Registers listeners for printing state updates; subscribe returns the subscription, so calls
 * chain.
 */
package com.belrono.unifiedepossdk

interface PrintingStatusSubscription {
    fun subscribe(listener: Listener): PrintingStatusSubscription
    fun unsubscribe(listener: Listener)
    fun unsubscribeAll()

    fun interface Listener {
        fun onPrintingStateChanged(printStateDetails: PrintStateDetails)
    }
}
