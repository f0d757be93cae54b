/*
 * Adds flow helpers that take the first value of a type, stop a flow once a Boolean flow turns
 * false or a Deferred completes, and act on the first value only. takeUntilCompleted turns the
 * Deferred into a true-then-false condition for takeWhileActive.
 */
package com.belrono.coroutinesx

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.transformWhile

suspend inline fun <reified T> Flow<*>.firstIsInstance(): T =
    filterIsInstance<T>().first()



/**
 * combine emits only after both flows have emitted once, then pairs each newest value with the
 * latest condition.
 */
@OptIn(ExperimentalCoroutinesApi::class)
fun <T> Flow<T>.takeWhileActive(condition: Flow<Boolean>): Flow<T> =
    combine(this, condition) { value, cond ->
        value to cond
    }.transformWhile {
        val (value, cond) = it
        if (cond) emit(value)
        // Returning false ends collection, and that value is not emitted.
        cond
    }

fun <T> Flow<T>.takeUntilCompleted(deferred: Deferred<*>): Flow<T> =
    takeWhileActive(condition = flow {
        emit(true)
        // Suspends until the Deferred completes, then emits false to end the combined flow.
        deferred.await()
        emit(false)
    })

fun <T> Flow<T>.onFirst(action: suspend (T) -> Unit): Flow<T> {
    var first = true
    return onEach { value ->
        if (first) {
            first = false
            action.invoke(value)
        }
    }
}
