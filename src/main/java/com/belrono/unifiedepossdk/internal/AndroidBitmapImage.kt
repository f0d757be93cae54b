/*
 * Wraps an Android Bitmap, validated at construction, as a platform image exported as quality-100
 * WEBP bytes or as their one-line Base64 text.
 */
package com.belrono.unifiedepossdk.internal

import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream

class AndroidBitmapImage(val bitmap: Bitmap) : InternalPlatformImage {

    private val maxBitmapSizeInBytes = 20_000_000

    /**
     * Construction throws IllegalArgumentException for zero dimensions, more than 20,000,000 bytes
     * of pixels, or height above maxImageHeightInPixels.
     */
    init {
        require(bitmap.width != 0 && bitmap.height != 0) { "Image bitmap has invalid dimensions." }
        require(bitmap.byteCount <= maxBitmapSizeInBytes) { "Image bitmap exceeds maximum allowed size of ${maxBitmapSizeInBytes / 1_000_000} MB." }
        require(bitmap.height <= maxImageHeightInPixels) { "Image bitmap height exceeds maximum allowed height of $maxImageHeightInPixels pixels." }
    }

    /**
     * The bitmap is compressed again on each call.
     */
    override fun asByteArray() = ByteArrayOutputStream().let {
        bitmap.compress(Bitmap.CompressFormat.WEBP, 100, it)
        it.toByteArray()
    }

    override fun asBase64String(): String =
        Base64.encodeToString(asByteArray(), Base64.NO_WRAP)
}
