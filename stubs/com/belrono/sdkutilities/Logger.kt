// Stand-in for the vendor's com.belrono.sdkutilities.Logger, written from this project's callers
// (TeyaAllInOneSDK, UnifiedSdkLoggerImpl, the app's TeyaAioLogger); the vendor library can't be
// had.
package com.belrono.sdkutilities

interface Logger {
    fun d(message: String)
    fun i(message: String)
    fun w(message: String)
    fun e(message: String)
}

/**
 * Logger used when the SDK is given none: drops every message.
 */
object NoOpLogger : Logger {
    override fun d(message: String) = Unit
    override fun i(message: String) = Unit
    override fun w(message: String) = Unit
    override fun e(message: String) = Unit
}
