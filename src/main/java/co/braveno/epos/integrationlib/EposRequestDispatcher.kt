/*
 * Sends request models to a payment handler app as intents. For each HandlerApp, tried in
 * descending priority, an intent is built, and the first one that resolves to a broadcast receiver
 * or an exported activity is chosen. That intent is then either broadcast or started as an
 * activity, and on Android 10+ the activity start is deferred until the process is in the
 * foreground. The request, requestOldModel and extensionRequest calls all go through
 * requestSendingResult via a RequestPreparer, and each records its model by request id only after
 * a successful send. Only request grants URI read permissions before sending.
 */
package co.braveno.epos.integrationlib

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build

import co.braveno.epos.integrationlib.common.FailureSendingRequest
import co.braveno.epos.integrationlib.common.ProcessInfoHolder
import co.braveno.epos.integrationlib.common.RequestSendingResult
import co.braveno.epos.integrationlib.common.SentSuccessfully
import co.braveno.epos.integrationlib.common.log
import co.braveno.epos.models.internal.InternalRequestModel
import co.braveno.epos.models.mappers.HandlerApp
import co.braveno.epos.models.mappers.OldRequestModel
import co.braveno.epos.models.mappers.requestId
import co.braveno.epos.models.mappers.toIntent
import co.braveno.epos.models.request.BaseRequestModel
import co.braveno.epos.models.request.ExtensionRequestModel
import co.braveno.epos.models.request.PayAppConfigRequest
import co.braveno.epos.models.request.PayAppInfoRequest
import co.braveno.epos.models.request.PrintReceipt
import co.braveno.epos.models.request.PrintReceiptImage
import co.braveno.epos.models.request.PrintReceiptTemplate
import co.braveno.epos.models.request.ReceiptRow
import co.braveno.epos.models.request.RefundPayment
import co.braveno.epos.models.request.RequestModel
import co.braveno.epos.models.request.ReverseLastPayment
import co.braveno.epos.models.request.RowElement
import co.braveno.epos.models.request.SalePayment
import co.braveno.epos.models.response.ForegroundRequestCalledFromBackground

import io.sentry.android.core.SentryLogcatAdapter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

import kotlin.time.Duration.Companion.seconds

/**
 * hasSetExtensionListener gates extensionRequest, and owner is passed into every intent built
 * here. The foreground holder defaults to the shared ProcessInfoHolder object but can be replaced.
 */
internal class EposRequestDispatcher(
    private val app: Application,
    private val listener: EposResponseListener,
    private val hasSetExtensionListener: Boolean,
    private val owner: String,
    private val processInForegroundStateHolder: ProcessInfoHolder = ProcessInfoHolder,
) : EposRequestDispatcherApi {

    /**
     * Filled only on SentSuccessfully and keyed by requestId, so a second request with the same id
     * replaces the earlier entry.
     */
    internal val requestsWaitingForResponse = mutableMapOf<String, BaseRequestModel>()
    /**
     * Models sent through requestOldModel are kept apart from requestsWaitingForResponse and are
     * likewise recorded only after a successful send.
     */
    internal val recoverTries = mutableMapOf<String, OldRequestModel>()

    /**
     * Runs the same probe and resolution as getAvailablePaymentAppPackageName, so both always
     * agree.
     */
    override fun isPaymentAppAvailable(): Boolean = getAvailablePaymentAppPackageName() != null

    override fun getAvailablePaymentAppPackageName(): String? {
        // This fixed Log request is only a probe: it is turned into an intent per handler app to
        // test whether that app resolves, and it is never sent.
        val testLog = InternalRequestModel.Log(
            "requestId",
            "relatedRequestId",
            InternalRequestModel.Log.Severity.INFO,
            "tag",
            "test"
        )
        // Any exception while building intents or querying the package manager becomes null, the
        // same answer as no handler installed.
        return runCatching {
            chooseIntent { handlerApp -> testLog.toIntent(handlerApp, owner) }
        }.getOrNull()?.handlerApp?.packageName
    }

    override fun request(requestModel: RequestModel): RequestSendingResult {
        // URI grants run after selection because they need the chosen intent's target package.
        val requestPreparer = object : RequestPreparer {
            override fun beforeSending(intent: Intent) {
                grantUrisIfNeeded(requestModel, intent)
            }

            override fun toIntent(handlerApp: HandlerApp): Intent = requestModel.toIntent(handlerApp, owner)
        }
        // A failed send leaves no pending entry, so no response is expected for it.
        return requestSendingResult(requestPreparer).also {
            if (it is SentSuccessfully) {
                requestsWaitingForResponse[requestModel.requestId] = requestModel
            }
        }
    }

    internal fun requestOldModel(requestModel: OldRequestModel): RequestSendingResult =
        requestSendingResult { handlerApp -> requestModel.toIntent(handlerApp, owner) }.also {
            if (it is SentSuccessfully) {
                recoverTries[requestModel.requestId] = requestModel
            }
        }

    override fun extensionRequest(extensionRequestModel: ExtensionRequestModel): RequestSendingResult {
        // This throws IllegalArgumentException to the caller before any intent is built; it is not
        // turned into a FailureSendingRequest.
        require(hasSetExtensionListener) { "EposExtensionResponseListener is not provided. You need to provide it to handle extension request!" }

        return requestSendingResult { handlerApp -> extensionRequestModel.toIntent(handlerApp, owner) }.also {
            if (it is SentSuccessfully) {
                requestsWaitingForResponse[extensionRequestModel.requestId] = extensionRequestModel
            }
        }
    }

    /**
     * Adapter for models that need no step between choosing the intent and sending it.
     */
    private fun requestSendingResult(intentMaker: (HandlerApp) -> Intent): RequestSendingResult =
        requestSendingResult(object : RequestPreparer {
            override fun beforeSending(intent: Intent) = Unit

            override fun toIntent(handlerApp: HandlerApp): Intent = intentMaker(handlerApp)
        })

    private fun requestSendingResult(requestPreparer: RequestPreparer): RequestSendingResult =
        try {
            // When no handler app resolves, this returns HandlerAppNotAvailable and nothing is
            // sent.
            val chosenIntent = chooseIntent { requestPreparer.toIntent(it) } ?: return FailureSendingRequest.HandlerAppNotAvailable
            val intent = chosenIntent.intent

            // The flag and any URI grants are applied to the same Intent object that is dispatched
            // below.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            requestPreparer.beforeSending(intent)

            // For the foreground action the activity may start later, inside a coroutine, so
            // SentSuccessfully means it was dispatched or queued, not that it has started.
            when (intent.action) {
                "co.braveno.terminal.REQUEST" -> app.sendBroadcast(intent)
                "co.braveno.terminal.FOREGROUND_REQUEST" -> startActivityAwaitingForeground(intentContext, intent)
            }

            SentSuccessfully
        } catch (t: Throwable) {
            FailureSendingRequest.Unknown(t)
        }

    /**
     * Fire-and-forget: internal requests are always broadcast, and a missing handler or an
     * exception is only logged.
     */
    fun internalRequest(internalRequest: InternalRequestModel) {
        runCatching {
            val intent = chooseIntent { handlerApp -> internalRequest.toIntent(handlerApp, owner) } ?: run {
                SentryLogcatAdapter.w("EposRequestDispatcher", "No handlers to receive the internal request $internalRequest")
                // runCatching is inline, so this return leaves internalRequest itself.
                return
            }
            app.sendBroadcast(intent.intent)
        }.onFailure {
            SentryLogcatAdapter.w("EposRequestDispatcher", "Error sending internal request to pay app: ${it.stackTraceToString()}")
        }
    }

    private fun chooseIntent(intentMaker: (HandlerApp) -> Intent): ChosenIntent? {
        // Sorting a fresh array leaves the entries list untouched, and the stable sort keeps
        // declaration order for equal priorities. For example, priorities 1 and 3 are tried as 3
        // then 1.
        val handlerApps = HandlerApp.entries.toTypedArray()
        if (handlerApps.size > 1) {
            handlerApps.sortWith(compareByDescending { it.priority })
        }

        for (handlerApp in handlerApps) {
            val intent = intentMaker(handlerApp)
            // The background action is checked against broadcast receivers, and every other action
            // is checked against activities.
            val hasHandlers = if (intent.action == "co.braveno.terminal.REQUEST") {
                hasBackgroundHandlers(intent)
            } else {
                hasForegroundHandlers(intent)
            }
            // The first match wins, and lower-priority apps are never queried.
            if (hasHandlers) return ChosenIntent(intent, handlerApp)
        }
        return null
    }

    private fun startActivityAwaitingForeground(context: Context, intent: Intent) {
        // Activities can't be started from the background on Android 10 and above, so this waits for the app to be in
        // foreground (started) and then does the activity start.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            context.startActivity(intent)
        } else {
            // Fast path: when the process is already in the foreground, the activity starts
            // synchronously.
            if (processInForegroundStateHolder.isOnForeground.value) {
                context.startActivity(intent)
            } else {
                // Main-thread coroutine on GlobalScope, so the caller returns at once; the wait is
                // not tied to any lifecycle.
                GlobalScope.launch(Dispatchers.Main) {
                    // The two-second limit covers both waiting for the foreground and the
                    // startActivity call.
                    val hasTimedOut = withTimeoutOrNull(2.seconds) {
                        // Suspends until the first true value of the foreground state.
                        processInForegroundStateHolder.isOnForeground.first { it }
                        context.startActivity(intent)
                        false
                    } ?: true
                    // A null result means the app didn't reach the foreground in time
                    if (hasTimedOut) {
                        this@EposRequestDispatcher.log(
                            "EposRequestDispatcher",
                            "Waiting for app to be in foreground timed out, " +
                                    "responded with ForegroundRequestCalledFromBackground..",
                            intent.requestId
                        )
                        // The caller already got SentSuccessfully, so the failure arrives only
                        // through the listener, under the intent's request id.
                        listener.onResponse(ForegroundRequestCalledFromBackground(intent.requestId))
                    }
                }
            }
        }
    }

    private fun grantUrisIfNeeded(requestModel: RequestModel, intent: Intent) {
        // The chosen intent is expected to name a component; if it does not, this throws and the
        // send becomes FailureSendingRequest.Unknown.
        val handlerAppPackageName = intent.component!!.packageName
        when (requestModel) {
            is PrintReceiptImage -> {
                grantUris(app, handlerAppPackageName, listOf(requestModel.uri))
            }

            is PrintReceiptTemplate -> {
                // Template images come from two row shapes, Items rows holding element lists and
                // single-element Item rows, and each shape is granted separately.
                requestModel.rows
                    .filterIsInstance<ReceiptRow.Items>()
                    .forEach { items ->
                        val imagesUris = items.items.filterIsInstance<RowElement.Image>().map { it.uri }
                        grantUris(app, handlerAppPackageName, imagesUris)
                    }
                requestModel.rows
                    .filterIsInstance<ReceiptRow.Item>()
                    .mapNotNull { it.item as? RowElement.Image }
                    .let {
                        grantUris(app, handlerAppPackageName, it.map { image -> image.uri })
                    }
            }

            is PayAppConfigRequest,
            is PayAppInfoRequest,
            is PrintReceipt,
            is RefundPayment,
            is ReverseLastPayment,
            is SalePayment -> Unit
        }
    }

    private fun grantUris(context: Context, handlerAppPackageName: String, uris: List<String?>) {
        // Null URIs are skipped, and each remaining one gets read-only access for the handler
        // package.
        uris.filterNotNull().forEach { uri ->
            context.grantUriPermission(
                /* toPackage = */ handlerAppPackageName,
                /* uri = */ Uri.parse(uri),
                /* modeFlags = */ Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        }
    }

    /**
     * Keeps the matched handler app next to its intent so its package name can be reported.
     */
    private class ChosenIntent(val intent: Intent, val handlerApp: HandlerApp)

    /**
     * The current receiver activity is preferred as the context for starting activities, with the
     * application as the fallback.
     */
    private val intentContext: Context
        get() = ProcessInfoHolder.currentReceiverActivity ?: app

    /**
     * Whether any broadcast receiver can handle the given intent.
     */
    private fun hasBackgroundHandlers(intent: Intent) =
        app.packageManager.queryBroadcastReceivers(intent, PackageManager.MATCH_DEFAULT_ONLY).isNotEmpty()

    /**
     * Whether the first activity resolved for the given intent is exported.
     */
    private fun hasForegroundHandlers(intent: Intent): Boolean =
        app.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            .firstOrNull()
            ?.activityInfo
            ?.exported == true

    /**
     * toIntent may be called once per candidate app during selection; beforeSending is called
     * once, only on the chosen intent, just before dispatch.
     */
    interface RequestPreparer {
        fun beforeSending(intent: Intent)

        fun toIntent(handlerApp: HandlerApp): Intent
    }
}
