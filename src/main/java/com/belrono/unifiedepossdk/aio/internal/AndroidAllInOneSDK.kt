/*
 * Connects the host app to a payment app through an EPOS request dispatcher and hands out the
 * printing and transactions APIs built on it. The dispatcher is created with the response
 * listener, and the request sender wraps both, so every API object shares one sender and one
 * coroutine scope. Transactions become usable only after a configuration request is dispatched
 * successfully.
 */
package com.belrono.unifiedepossdk.aio.internal

import co.braveno.epos.integrationlib.EposRequestDispatcherApi
import co.braveno.epos.integrationlib.common.SentSuccessfully
import co.braveno.epos.models.request.PayAppConfigRequest
import com.belrono.appprovider.application
import com.belrono.unifiedepossdk.TeyaCommonTransactionsApi
import com.belrono.unifiedepossdk.aio.AioReceiptPrintingApi
import com.belrono.unifiedepossdk.aio.AllInOneSDK
import com.belrono.unifiedepossdk.aio.MissedResponseListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

internal class AndroidAllInOneSDK(
    onMissedResponseListener: MissedResponseListener,
    eposInstanceId: String?,
) : AllInOneSDK {

    private val coroutineScope = CoroutineScope(Dispatchers.Default)

    private val aioLibResponseListener = AioLibResponseListener(onMissedResponseListener)

    /**
     * Property initializers run in declaration order, so the listener above must exist before this
     * call. A null instance id falls back to the host package name ahead of the fixed SDK suffix.
     */
    private val eposDispatcher = EposRequestDispatcherApi.init(
        application,
        aioLibResponseListener,
        null,
        "${eposInstanceId ?: application.packageName}.unified-epos-sdk@@version=1.8.0",
    )

    private val aioLibRequestSender = AioLibRequestSender(eposDispatcher, aioLibResponseListener)

    override val isAvailable: Boolean
        get() = eposDispatcher.isPaymentAppAvailable()

    /**
     * Built anew on each read, and null whenever the dispatcher reports no payment app package
     * name.
     */
    override val printingApi: AioReceiptPrintingApi?
        get() = eposDispatcher.getAvailablePaymentAppPackageName()?.let { paymentAppPackageName ->
            AndroidAioReceiptPrintingApi(paymentAppPackageName, aioLibRequestSender, coroutineScope)
        }

    override fun setupTransactionsApi(
        skipApprovedScreen: Boolean,
        allowPaymentAppTips: Boolean,
        showReceiptOptionsOnPaymentApp: Boolean,
    ): TeyaCommonTransactionsApi? {
        val request = PayAppConfigRequest(
            "initial-config-request",
            if (showReceiptOptionsOnPaymentApp) {
                PayAppConfigRequest.ReceiptHandlingMode.IncludedOnPaymentFlows
            } else {
                PayAppConfigRequest.ReceiptHandlingMode.UnifiedEposWithoutDCC
            },
            if (skipApprovedScreen) {
                // Skipping the approved screen still shows declined results.
                PayAppConfigRequest.ResultScreenMode.AlwaysShowDeclinedOnPaymentFlow
            } else {
                PayAppConfigRequest.ResultScreenMode.AlwaysShowOnPaymentFlow
            },
            allowPaymentAppTips,
        )
        // Any dispatch result other than SentSuccessfully makes the method return null.
        val isSuccess = (eposDispatcher.request(request) is SentSuccessfully)
        return if (isSuccess) {
            AndroidAioTeyaTransactionsApi(aioLibRequestSender, coroutineScope)
        } else {
            null
        }
    }
}
