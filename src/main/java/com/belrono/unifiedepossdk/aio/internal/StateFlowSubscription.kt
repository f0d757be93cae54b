package com.belrono.unifiedepossdk.aio.internal

import com.belrono.coroutinesx.CoroutineDispatchers
import com.belrono.coroutinesx.onUiThread
import com.belrono.sdkutilities.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformWhile

internal class StateFlowSubscription<T : Any>(
  val initialState: T,
  /*
  `StateFlow` does not provide a mechanism for a "completion" signal,
  so this predicate tells which state value is the final one,
  after which the subscription ends
   */
  val isFinal: (T) -> Boolean,
  val scope: CoroutineScope,
  private val dispatchers: CoroutineDispatchers,
  private val logger: Logger,
  private val tag: String,
  private val state: MutableStateFlow<T> = MutableStateFlow(initialState)
) : MutableStateFlow<T> by state {

  interface ChangeListener<T> {
    fun onChange(value: T)

    val tag: Any?

    fun onUnsubscribe() {}
  }

  private val subscriberJobs = mutableMapOf<ChangeListener<T>, Job>()

  /**
   * Emits whether [state] currently has any collectors, only when that changes
   */
  val hasSubscribers: Flow<Boolean> = flow {
    emitAll(
      state
        // emits the collector count on each subscription change
        .subscriptionCount
        // map to boolean
        .map { it > 0 }
        // emit the change to the client, only when it has changed
        .distinctUntilChanged()
    )
  }

  fun subscribeToChanges(listener: ChangeListener<T>): Unit =
    with(scope) {
      // A cancelled scope means the final state was already reached, so a late listener gets the
      // current value once, with no job and no onUnsubscribe call.
      if (!isActive) {
        // if the scope has been cancelled, we're basically signalling it's completed.
        dispatchers.onUiThread { listener.onChange(state.value) }
        return@with
      }
      val job =
        launch {
          // The final value is emitted before collection stops, so every listener sees it.
          state.transformWhile {
            // emit the value
            emit(it)
            // keep emitting while not considered as a "final" state value
            !isFinal(it)
          }
            .collect { value -> dispatchers.onUiThread { listener.onChange(value) } }
        }
      subscriberJobs[listener] = job

      job.invokeOnCompletion {
        subscriberJobs.remove(listener)
        // Only a subscriber that ended by reaching a final value cancels the scope, and only when
        // it was the last one; cancelled subscribers never end the scope.
        if (!job.isCancelled && subscriberJobs.isEmpty()) {
          logger.i("$tag | all done -> cancelling scope")
          scope.cancel()
        }
        // onUnsubscribe runs only for cancelled subscribers, never after a normal finish.
        if (job.isCancelled) {
          logger.i("$tag | subscriber cancelled, calling onUnsubscribe")
          dispatchers.onUiThread { listener.onUnsubscribe() }
        }
      }
    }

  fun unsubscribeFromChanges(listener: ChangeListener<T>) {
    // Cleanup happens in the completion handler, not here.
    subscriberJobs[listener]?.cancel()
  }

  fun unsubscribeAll() {
    subscriberJobs.keys.toList().forEach(::unsubscribeFromChanges)
  }

  fun unsubscribeWithTag(tag: Any) {
    subscriberJobs.keys
      .filter { it.tag == tag }
      .forEach { unsubscribeFromChanges(it) }
  }
}
