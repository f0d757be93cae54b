package com.belrono.unifiedepossdk.aio

import com.belrono.sdkutilities.Logger
import com.belrono.sdkutilities.NoOpLogger
import com.belrono.unifiedepossdk.aio.internal.AndroidAllInOneSDK
import com.belrono.unifiedepossdk.commons.UnifiedSdkLoggerImpl
import com.belrono.unifiedepossdk.commons.platformInfoLog

/**
 * Factory for AllInOne Epos SDK
 */
object TeyaAllInOneSDK {

    /**
     * Null until init is given a logger. The getter then falls back to NoOpLogger.
     */
    private var _logger: Logger? = null

    @JvmStatic
    val logger: Logger
        get() = _logger ?: NoOpLogger

    /**
     * Initialize ePOS SDK for specific integration
     *
     * @param onMissedResponseListener callback notifies about missed response
     * @param logger optional logger used by the SDK
     * @param eposInstanceId When the pos-client uses a multiple instances of epos sdk,
     *         this property helps the pos-client and the sdk identify each instance
     * @return AllInOneSDK
     * @see [MissedResponseListener]
     */
    @JvmStatic
    fun init(
        onMissedResponseListener: MissedResponseListener,
        logger: Logger? = null,
        eposInstanceId: String? = null
    ): AllInOneSDK {
        // Every init replaces the logger, so calling init without one resets logging to
        // NoOpLogger. Platform info is logged once per init, through the wrapped logger.
        _logger = logger?.let {
            UnifiedSdkLoggerImpl(it).also {
                it.platformInfoLog()
            }
        }
        // A new SDK instance is built on every call. Nothing is cached here.
        return AndroidAllInOneSDK(
            onMissedResponseListener,
            eposInstanceId
        )
    }

}
