// Stand-in for the vendor's AioResponsePublisher, written from this project's callers
// (AioLibRequestSender, AioLibResponseListener); the vendor type is not in the commit.
package com.belrono.unifiedepossdk.aio.internal

import co.braveno.epos.models.response.ResponseModel

internal interface AioResponsePublisher {
    /** Suspends until the response to the request with this id arrives. */
    suspend fun awaitResponseFor(requestId: String): ResponseModel
}
