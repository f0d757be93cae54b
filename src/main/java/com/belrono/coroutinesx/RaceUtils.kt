package com.belrono.coroutinesx

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.selects.select

// Runs all tasks concurrently, returns the first result and cancels the others.
internal suspend inline fun <T> raceBetween(
    vararg tasks: suspend CoroutineScope.() -> T
): T = coroutineScope {
    // If any task throws first, the whole race fails.
    tasks.map { task -> async(block = task) }.let { deferredList ->
        select<T> { deferredList.forEach { deferred -> deferred.onAwait { it } } }.also {
            // Losers must be cancelled, or coroutineScope waits for them all to finish before
            // returning.
            deferredList.forEach { it.cancel() }
        }
    }
}
