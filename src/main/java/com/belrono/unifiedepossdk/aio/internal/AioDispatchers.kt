/*
 * Maps each CoroutineDispatchers role directly onto the matching standard kotlinx.coroutines
 * dispatcher, as one shared instance for internal code that takes dispatchers as a parameter.
 */
package com.belrono.unifiedepossdk.aio.internal

import com.belrono.coroutinesx.CoroutineDispatchers
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

internal object AioDispatchers {

    val aioDispatchers: CoroutineDispatchers =
        object : CoroutineDispatchers {
            override val io: CoroutineDispatcher = Dispatchers.IO
            override val default: CoroutineDispatcher = Dispatchers.Default
            override val main: CoroutineDispatcher = Dispatchers.Main

            // Runs at once, without re-dispatching, when already on the main thread.
            override val mainImmediate: CoroutineDispatcher = Dispatchers.Main.immediate
        }

}
