// Stand-in for the vendor's co.braveno.epos.integrationlib.di composition root, written from this
// project's callers (EposRequestDispatcherApi.init); the vendor integration library and the payment
// app it talks to can't be had.
package co.braveno.epos.integrationlib.di

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import co.braveno.epos.integrationlib.EposExtensionResponseListener
import co.braveno.epos.integrationlib.EposRequestDispatcher
import co.braveno.epos.integrationlib.EposRequestDispatcherApi
import co.braveno.epos.integrationlib.EposResponseListener
import co.braveno.epos.integrationlib.common.ProcessInfoHolder
import co.braveno.epos.models.mappers.EXTRA_MODEL
import co.braveno.epos.models.mappers.EXTRA_OWNER
import co.braveno.epos.models.response.ResponseModel

/** Broadcast by which the payment app answers; its owner extra names the dispatcher it answers. */
const val RESPONSE_ACTION = "co.braveno.terminal.RESPONSE"

class CompositionRootImpl(
    val owner: String,
    val app: Application,
    val listener: EposResponseListener,
    extensionListener: EposExtensionResponseListener?,
) {
    val eposRequestDispatcherApi: EposRequestDispatcherApi =
        EposRequestDispatcher(app, listener, extensionListener != null, owner)

    init {
        ProcessInfoHolder.observe(app)
    }
}

private var root: CompositionRootImpl? = null
private var receivingApp: Application? = null

/**
 * Makes [compositionRoot] the one that receives the payment app's responses; a later init replaces
 * an earlier one.
 */
@Synchronized
fun prepareRootAccessor(compositionRoot: CompositionRootImpl) {
    root = compositionRoot
    val app = compositionRoot.app
    if (receivingApp !== app) {
        val responseReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val current = root ?: return
                @Suppress("DEPRECATION")
                val response = intent.getSerializableExtra(EXTRA_MODEL) as? ResponseModel ?: return
                if (intent.getStringExtra(EXTRA_OWNER) == current.owner) {
                    current.listener.onResponse(response)
                }
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            app.registerReceiver(responseReceiver, IntentFilter(RESPONSE_ACTION), Context.RECEIVER_EXPORTED)
        } else {
            app.registerReceiver(responseReceiver, IntentFilter(RESPONSE_ACTION))
        }
        receivingApp = app
    }
}
