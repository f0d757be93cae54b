/*
 * Holds the SDK version string as a compile-time constant for internal use.
 */
package com.belrono.unifiedepossdk.aio

internal object BuildConfig {
    const val VERSION = "1.8.0"
}
