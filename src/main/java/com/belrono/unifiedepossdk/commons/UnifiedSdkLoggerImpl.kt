/*
 * Wraps another Logger and prefixes every message with the tag and a pipe. For example, tag POS
 * turns d("ready") into d("POS | ready").
 */
package com.belrono.unifiedepossdk.commons

import com.belrono.sdkutilities.Logger

class UnifiedSdkLoggerImpl(
    val logger: Logger,
    private val tag: String = "TeyaEposSDK",
) : Logger {

    override fun d(message: String) {
        logger.d("$tag | $message")
    }

    override fun i(message: String) {
        logger.i("$tag | $message")
    }

    override fun w(message: String) {
        logger.w("$tag | $message")
    }

    override fun e(message: String) {
        logger.e("$tag | $message")
    }
}
