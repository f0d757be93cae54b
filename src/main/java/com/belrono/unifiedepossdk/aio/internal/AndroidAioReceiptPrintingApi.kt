/*
 * Turns receipt-printing calls into requests for an all-in-one handler app. Each print method
 * builds a new AndroidAioPrintingStatusSubscription on its own child scope of the injected scope,
 * starts the print on it and returns it, so the caller follows progress through that object. The
 * printer check works differently: it sends an info request and reports the answer through a
 * callback on the UI thread.
 */
package com.belrono.unifiedepossdk.aio.internal

import co.braveno.epos.models.request.PayAppInfoRequest
import co.braveno.epos.models.response.PayAppConfigResponse
import com.belrono.coroutinesx.onUiThread
import com.belrono.coroutinesx.supervisorChildScope
import com.belrono.unifiedepossdk.Image
import com.belrono.unifiedepossdk.PrintingStatusSubscription
import com.belrono.unifiedepossdk.aio.AioReceiptPrintingApi
import com.belrono.unifiedepossdk.models.GatewayTransactionId
import com.belrono.unifiedepossdk.models.IntegrationType
import com.belrono.unifiedepossdk.models.Template
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Creates a printing status subscription for every printing request
 *
 * @property handlerAppPackageName package name of request handler app
 * @property requestSender domain-specific request sender
 */
internal class AndroidAioReceiptPrintingApi(
    private val handlerAppPackageName: String,
    private val requestSender: AioLibRequestSender,
    private val scope: CoroutineScope
) : AioReceiptPrintingApi {

    override val type = IntegrationType.AllInOne

    override fun printTransactionReceipt(
        transactionId: GatewayTransactionId,
        receiptType: AioReceiptPrintingApi.ReceiptType
    ): PrintingStatusSubscription {
        // Only the transaction id and receipt type identify this job; unlike the two custom prints
        // below, handlerAppPackageName is not passed on.
        val subscription = AndroidAioPrintingStatusSubscription(
            requestSender,
            scope.supervisorChildScope(scope.coroutineContext)
        )
        subscription.printTransaction(transactionId, receiptType)
        return subscription
    }

    override fun printCustomImage(image: Image): PrintingStatusSubscription {
        val subscription =
            AndroidAioPrintingStatusSubscription(requestSender, scope.supervisorChildScope(scope.coroutineContext))
        subscription.print(handlerAppPackageName, image)
        return subscription
    }

    override fun printCustomTemplate(template: Template): PrintingStatusSubscription {
        val subscription = AndroidAioPrintingStatusSubscription(
            requestSender,
            scope.supervisorChildScope(scope.coroutineContext)
        )
        subscription.print(handlerAppPackageName, template)
        return subscription
    }

    override fun hasPrinter(onResult: (Boolean) -> Unit) {
        // The method returns at once, and the answer arrives only through onResult, posted to the
        // UI thread.
        scope.supervisorChildScope(scope.coroutineContext)
            .launch {
                // Each printer check gets its own random request id.
                val requestId = UUID.randomUUID().toString()
                when (val response = requestSender.request(PayAppInfoRequest(_requestId = requestId))) {
                    is PayAppConfigResponse -> {
                        AioDispatchers.aioDispatchers.onUiThread {
                            // A config response whose hasPrinter is null counts as having no
                            // printer.
                            onResult(response.hasPrinter ?: false)
                        }
                    }

                    else -> {
                        // Any other response type is also reported as false, so the caller cannot
                        // tell a missing printer from an unexpected reply.
                        AioDispatchers.aioDispatchers.onUiThread {
                            onResult(false)
                        }
                    }
                }
            }
    }


}
