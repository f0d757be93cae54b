/*
 * Runs a block on the main dispatcher, or at once when no dispatch is needed.
 */
package com.belrono.coroutinesx

import kotlin.coroutines.EmptyCoroutineContext

fun CoroutineDispatchers.onUiThread(block: () -> Unit) {
    if (main.isDispatchNeeded(EmptyCoroutineContext))
        main.dispatch(EmptyCoroutineContext) { block.invoke() }
    else block.invoke()
}
