/*
 * Declares the export contract that platform images implement, plus the shared height cap.
 */
package com.belrono.unifiedepossdk.internal

import com.belrono.unifiedepossdk.Image

const val maxImageHeightInPixels = 10_000

interface InternalPlatformImage : Image {
    fun asBase64String(): String
    fun asByteArray(): ByteArray
}
