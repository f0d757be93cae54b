/*
 * Sends a request model through the integration library's dispatcher and suspends until the
 * response with the same request id arrives from the response publisher. If the send is not
 * reported as successful, it stops waiting and returns a disabled response for that request id at
 * once. The caller's optional callback runs between a successful send and the wait.
 */
package com.belrono.unifiedepossdk.aio.internal

import co.braveno.epos.integrationlib.EposRequestDispatcherApi
import co.braveno.epos.integrationlib.common.SentSuccessfully
import co.braveno.epos.models.request.RequestModel
import co.braveno.epos.models.response.EposDisabledResponse
import co.braveno.epos.models.response.ResponseModel
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal class AioLibRequestSender(
    private val eposRequestDispatcherApi: EposRequestDispatcherApi,
    private val aioResponsePublisher: AioResponsePublisher,
) {

    suspend fun request(
        model: RequestModel,
        onSentSuccessfully: (() -> Unit)? = null,
    ): ResponseModel = coroutineScope {
        // The publisher's flow keeps no replay, so a response emitted before the wait has
        // subscribed is never delivered to it.
        val responseDeferred = async { // Subscribing to the feed first before attempting to send request
            aioResponsePublisher.awaitResponseFor(model.requestId)
        }
        when (eposRequestDispatcherApi.request(model)) {
            is SentSuccessfully -> {
                // Runs before suspending on the wait, and only after a successful send.
                onSentSuccessfully?.invoke()
                responseDeferred.await()
            }
            else -> {
                // Cancelling ends the wait, so its request id stops counting as awaited in the
                // publisher.
                responseDeferred.cancel()
                EposDisabledResponse(model.requestId)
            }
        }
    }
}
