/*
 * Counts down from a number of seconds, building one value per tick from a Timer that holds the
 * seconds left and a stop callback. Each function wraps the countdown in a flow and passes it,
 * with a CompletableDeferred, to takeUntilCompleted. Stop or the end of the loop completes that
 * deferred.
 */
package com.belrono.coroutinesx

import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

object TimedFlowEmitter {

    /**
     * Receiver of the value builder; calling stop records a result and completes the deferred.
     */
    data class Timer<R>(val timeLeft: Int, val stop: (R) -> Unit)

    suspend fun <T, R> FlowCollector<T>.emitEverySecond(
            forSeconds: Int,
            makeValueToEmit: Timer<R>.() -> T,
    ): R {
        /**
         * Stays null unless stop runs before the flow finishes.
         */
        var returnedValue: R? = null

        val deferred = CompletableDeferred<Unit>()

        fun stop(value: R) {
            returnedValue = value
            deferred.complete(Unit)
        }

        val mainFlow = flow {
            // With forSeconds = 3, values are built for timeLeft 3, 2, 1, each followed by a
            // one-second delay; zero or less builds nothing.
            for (i in forSeconds downTo 1) {
                emit(Timer(i, ::stop).makeValueToEmit())
                delay(1.seconds)
            }
            deferred.complete(Unit)
        }

        mainFlow.takeUntilCompleted(deferred).also {
            emitAll(it)
        }
        return returnedValue as R
    }

    suspend fun <T, R> SendChannel<T>.sendEverySecond(
            forSeconds: Int,
            makeValueToSend: Timer<R>.() -> T,
    ): R {
        // Set only through stop, as in emitEverySecond.
        var returnedValue: R? = null

        val deferred = CompletableDeferred<Unit>()

        fun stop(value: R) {
            returnedValue = value
            deferred.complete(Unit)
        }

        val mainFlow = flow {
            for (i in forSeconds downTo 1) {
                emit(Timer(i, ::stop).makeValueToSend())
                delay(1.seconds)
            }
            deferred.complete(Unit)
        }

        mainFlow.takeUntilCompleted(deferred).collect {
            send(it)
        }
        return returnedValue as R
    }

    fun <T> Int.toTimerFlow(
            transform: Timer<Unit>.() -> T,
    ): Flow<T> {

        val deferred = CompletableDeferred<Unit>()
        val mainFlow = flow {
            for (i in this@toTimerFlow downTo 1) {
                // Here stop takes Unit, so deferred::complete serves directly as the callback.
                emit(transform(Timer(i, deferred::complete)))
                delay(1.seconds)
            }
            deferred.complete(Unit)
        }
        return mainFlow.takeUntilCompleted(deferred)
    }
}
