package com.belrono.unifiedepossdk.aio.internal

import android.graphics.Bitmap
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.core.net.toFile
import com.belrono.appprovider.application
import io.sentry.instrumentation.file.SentryFileOutputStream
import java.io.File
import java.io.FileOutputStream

/**
 * Saves the bitmap to a file in the cache directory and returns the `Uri` of that file.
 * If the handler app and the host app share the package name then sharing the file through `FileProvider` is not needed.
 */
internal fun Bitmap.save(handlerAppPackageName: String): Uri {
    val fileName = "image_${System.currentTimeMillis()}.webp"
    val file = File(application.cacheDir, fileName).also {
        // use closes the stream even if compression throws, so the file is fully written before
        // its Uri is returned.
        SentryFileOutputStream.Factory.create(FileOutputStream(it), it).use { stream ->
            compress(Bitmap.CompressFormat.WEBP, /* quality = */ 100, stream)
        }
    }

    return if (application.packageName == handlerAppPackageName) {
        Uri.fromFile(file)
    } else {
        // The authority must match the FileProvider declared under the host package name.
        FileProvider.getUriForFile(application, "${application.packageName}.teya.integrationlib.fileprovider", file)
    }
}

/**
 * If host app shares the package name with the handler then we can delete the file directly,
 * otherwise the deletion goes through the content resolver as the `Uri` is a content URI.
 */
internal fun Uri.deleteFile(handlerAppPackageName: String) {
    if (application.packageName == handlerAppPackageName) {
        // toFile accepts only file: URIs, which save returns in this branch.
        toFile().delete()
    } else {
        application.contentResolver.delete(this, null, null)
    }
}
