/*
 * Public factory that wraps a Bitmap, so invalid bitmaps throw from AndroidBitmapImage's checks.
 */
package com.belrono.unifiedepossdk.models

import android.graphics.Bitmap
import com.belrono.unifiedepossdk.Image
import com.belrono.unifiedepossdk.internal.AndroidBitmapImage

fun Image(bitmap: Bitmap): Image {
    return AndroidBitmapImage(bitmap)
}
