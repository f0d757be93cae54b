// Stand-ins for the vendor's co.braveno.epos.integrationlib.common types, written from this
// project's callers (EposRequestDispatcher(Api), AioLibRequestSender, AndroidAllInOneSDK); the
// vendor integration library can't be had.
package co.braveno.epos.integrationlib.common

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

sealed interface RequestSendingResult

object SentSuccessfully : RequestSendingResult

sealed interface FailureSendingRequest : RequestSendingResult {
    object HandlerAppNotAvailable : FailureSendingRequest

    data class Unknown(val cause: Throwable) : FailureSendingRequest
}

fun Any.log(tag: String, message: String, requestId: String? = null) {
    Log.i(tag, if (requestId == null) message else "$message (request $requestId)")
}

/**
 * Whether the process shows an activity, and the latest started one, which foreground requests are
 * started from.
 */
object ProcessInfoHolder : Application.ActivityLifecycleCallbacks {
    private val onForeground = MutableStateFlow(false)
    private var startedActivities = 0
    private var observed = false

    val isOnForeground: StateFlow<Boolean> = onForeground

    var currentReceiverActivity: Activity? = null
        private set

    @Synchronized
    fun observe(app: Application) {
        if (!observed) {
            observed = true
            app.registerActivityLifecycleCallbacks(this)
        }
    }

    override fun onActivityStarted(activity: Activity) {
        startedActivities++
        currentReceiverActivity = activity
        onForeground.value = true
    }

    override fun onActivityStopped(activity: Activity) {
        startedActivities--
        if (currentReceiverActivity === activity) currentReceiverActivity = null
        onForeground.value = startedActivities > 0
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityResumed(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
}
