// Stand-in for the vendor's co.braveno.epos.models.internal.InternalRequestModel, written from this
// project's callers (EposRequestDispatcher); the vendor integration library can't be had.
package co.braveno.epos.models.internal

import java.io.Serializable

/** Requests the library sends to the payment app for itself, never answered. */
sealed class InternalRequestModel : Serializable {
    abstract val requestId: String

    data class Log(
        override val requestId: String,
        val relatedRequestId: String?,
        val severity: Severity,
        val tag: String,
        val message: String,
    ) : InternalRequestModel() {
        enum class Severity { INFO }
    }
}
