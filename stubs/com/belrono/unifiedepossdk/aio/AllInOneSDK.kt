// Stand-in for the vendor's com.belrono.unifiedepossdk.aio.AllInOneSDK, written from this project's
// callers (TeyaAllInOneSDK, AndroidAllInOneSDK, the app's TeyaAio); the vendor type is not in the
// commit.
package com.belrono.unifiedepossdk.aio

import com.belrono.unifiedepossdk.TeyaCommonTransactionsApi

interface AllInOneSDK {
    /** Whether a payment app that handles the requests is installed. */
    val isAvailable: Boolean

    /** Receipt printing through the payment app, or null when there is none. */
    val printingApi: AioReceiptPrintingApi?

    /** Configures the payment app; null when the configuration could not be sent. */
    fun setupTransactionsApi(
        skipApprovedScreen: Boolean,
        allowPaymentAppTips: Boolean,
        showReceiptOptionsOnPaymentApp: Boolean,
    ): TeyaCommonTransactionsApi?
}
