// Stand-ins for the vendor's co.braveno.epos.models.mappers (HandlerApp, OldRequestModel, toIntent,
// Intent.requestId), written from this project's callers (EposRequestDispatcher); the vendor
// integration library and the payment app it talks to can't be had.
package co.braveno.epos.models.mappers

import android.content.Intent
import co.braveno.epos.models.internal.InternalRequestModel
import co.braveno.epos.models.request.BaseRequestModel
import co.braveno.epos.models.request.ForegroundRequest
import java.io.Serializable

/** Payment apps that handle the requests; the one installed with the highest priority is used. */
enum class HandlerApp(val packageName: String, val priority: Int) {
    TERMINAL("co.braveno.terminal", 0)
}

/** A request in the format of an earlier library version. */
interface OldRequestModel : Serializable {
    val requestId: String
}

const val EXTRA_REQUEST_ID = "requestId"
const val EXTRA_OWNER = "owner"
const val EXTRA_MODEL = "model"

val Intent.requestId: String
    get() = getStringExtra(EXTRA_REQUEST_ID).orEmpty()

fun BaseRequestModel.toIntent(handlerApp: HandlerApp, owner: String): Intent =
    requestIntent(handlerApp, owner, requestId, this, this is ForegroundRequest)

fun OldRequestModel.toIntent(handlerApp: HandlerApp, owner: String): Intent =
    requestIntent(handlerApp, owner, requestId, this, false)

fun InternalRequestModel.toIntent(handlerApp: HandlerApp, owner: String): Intent =
    requestIntent(handlerApp, owner, requestId, this, false)

/**
 * A broadcast to the payment app's request receiver, or for a foreground request an activity start
 * in a new task, since the caller may hold only the application context.
 */
private fun requestIntent(
    handlerApp: HandlerApp,
    owner: String,
    requestId: String,
    model: Serializable,
    foreground: Boolean,
): Intent =
    if (foreground) {
        Intent("co.braveno.terminal.FOREGROUND_REQUEST")
            .setClassName(handlerApp.packageName, "${handlerApp.packageName}.EposRequestActivity")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    } else {
        Intent("co.braveno.terminal.REQUEST")
            .setClassName(handlerApp.packageName, "${handlerApp.packageName}.EposRequestReceiver")
    }
        .putExtra(EXTRA_REQUEST_ID, requestId)
        .putExtra(EXTRA_OWNER, owner)
        .putExtra(EXTRA_MODEL, model)
