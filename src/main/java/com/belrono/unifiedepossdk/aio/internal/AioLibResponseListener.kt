/*
 * Receives every response from the integration library and routes it either to coroutines waiting
 * for its request id or to the missed-response listener. Responses go out through a shared flow
 * with no replay. awaitResponseFor records its request id once its collector has subscribed and
 * removes it when the wait ends. onResponse checks those ids to decide whether a sale, print or
 * refund result is emitted or reported as missed. The response to the initial config request is
 * only logged.
 */
package com.belrono.unifiedepossdk.aio.internal

import co.braveno.epos.integrationlib.EposResponseListener
import co.braveno.epos.models.response.EposDisabledResponse
import co.braveno.epos.models.response.ForegroundRequestCalledFromBackground
import co.braveno.epos.models.response.LibrariesVersionMismatch
import co.braveno.epos.models.response.PayAppBusy
import co.braveno.epos.models.response.PayAppConfigResponse
import co.braveno.epos.models.response.PayAppNotConfiguredError
import co.braveno.epos.models.response.PrintReceiptResponse
import co.braveno.epos.models.response.RefundPaymentResponse
import co.braveno.epos.models.response.ResponseModel
import co.braveno.epos.models.response.ReverseLastPaymentResponse
import co.braveno.epos.models.response.SalePaymentResponse
import com.belrono.unifiedepossdk.aio.MissedResponseListener
import com.belrono.unifiedepossdk.aio.TeyaAllInOneSDK
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription
import java.util.concurrent.CopyOnWriteArrayList

internal class AioLibResponseListener(
    private val missedResponseListener: MissedResponseListener,
) : EposResponseListener, AioResponsePublisher {

    // Unbounded buffer so tryEmit does not drop responses for active subscribers
    private val _responses = MutableSharedFlow<ResponseModel>(
        replay = 0,
        extraBufferCapacity = Int.MAX_VALUE,
        onBufferOverflow = BufferOverflow.SUSPEND
    )

    // Request ids of coroutines that are currently subscribed and awaiting a response
    private val awaitedRequestIds = CopyOnWriteArrayList<String>()

    /**
     * Called for each response; tryEmit returns at once because the buffer is unbounded.
     */
    override fun onResponse(response: ResponseModel) {
        TeyaAllInOneSDK.logger.d("onResponse SUBS '${_responses.subscriptionCount.value}', response: $response")

        // Returning here keeps this response from waiters and from the missed-response listener.
        when {
            response.requestId == INITIAL_CONFIG_REQUEST_ID -> {
                TeyaAllInOneSDK.logger.i("Got response from initial config request: $response")
                return
            }
        }

        when (response) {

            is EposDisabledResponse,
            is LibrariesVersionMismatch,
            is PayAppBusy,
            is ForegroundRequestCalledFromBackground,
            is PayAppNotConfiguredError,
            is PayAppConfigResponse -> {
                // Status and error responses are emitted whether or not anyone awaits them. With
                // no subscriber they are dropped, since nothing is replayed.
                _responses.tryEmit(response)
            }

            is SalePaymentResponse,
            is PrintReceiptResponse,
            is RefundPaymentResponse,
            -> {
                // Only a subscriber awaiting this request id counts here. In that case the
                // missed-response listener is not called.
                if (awaitedRequestIds.contains(response.requestId)) {
                    _responses.tryEmit(response)
                } else when (response) {
                    is RefundPaymentResponse -> {
                        missedResponseListener.onMissedRefundResponse(
                            response.toGatewayPaymentId(),
                            response.toRefundResultDetails()
                        )
                    }

                    is PrintReceiptResponse -> {
                        // A null id marks a custom receipt, which is reported by its request id
                        // instead.
                        val gatewayTransactionId = response.toGatewayTransactionId()
                        if (gatewayTransactionId == null) {
                            missedResponseListener.onMissedCustomReceiptResponse(
                                response.requestId,
                                response.toPrintResult()
                            )
                        } else {
                            missedResponseListener.onMissedReceiptResponse(
                                gatewayTransactionId,
                                response.toPrintResult()
                            )
                        }
                    }

                    is SalePaymentResponse -> {
                        // Computed once and used both as the key and inside the state details.
                        val eposRequestId = response.toEposRequestId()
                        missedResponseListener.onMissedPaymentResponse(
                            eposRequestId,
                            response.toPaymentStateDetails(eposRequestId)
                        )
                    }

                    else -> throw NoWhenBranchMatchedException()
                }
            }

            is ReverseLastPaymentResponse -> Unit
        }
    }

    /**
     * Adds the id inside onSubscription, so it is listed only once the collector can receive
     * emissions. Returns the first response with a matching request id and skips every other
     * response.
     */
    override suspend fun awaitResponseFor(requestId: String): ResponseModel {
        // Stops the finally block from removing an id that this call never added, for example when
        // it is cancelled before subscribing. Two waiters for "r1" list it twice, and each removal
        // drops only one entry.
        var subscribed = false
        try {
            return _responses
                .onSubscription {
                    awaitedRequestIds.add(requestId)
                    subscribed = true
                }
                .first { it.requestId == requestId }
        } finally {
            // Runs on return, exception or cancellation, so a finished or cancelled wait no longer
            // makes onResponse treat the id as awaited.
            if (subscribed) awaitedRequestIds.remove(requestId)
        }
    }

    companion object {

        /**
         * onResponse logs and discards responses carrying this request id.
         */
        const val INITIAL_CONFIG_REQUEST_ID = "initial-config-request"
    }
}
