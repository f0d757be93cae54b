// Stand-ins for the vendor's co.braveno.epos.integrationlib listener types, written from this
// project's callers (EposRequestDispatcher(Api), AioLibResponseListener); the vendor integration
// library can't be had.
package co.braveno.epos.integrationlib

import co.braveno.epos.models.response.ResponseModel

fun interface EposResponseListener {
    fun onResponse(response: ResponseModel)
}

/** Listener for the answers to extension requests; the project sends none. */
interface EposExtensionResponseListener
