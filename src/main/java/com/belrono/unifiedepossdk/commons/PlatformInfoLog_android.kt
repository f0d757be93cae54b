/*
 * Builds readable descriptions of the Android runtime. platformInfoLog gathers screen size, app
 * version, device and locale from the context that getApplication returns, and writes them as one
 * info line through the Logger it extends. platformInfo returns a shorter OS and device string and
 * needs no context. Each private helper returns one labelled fragment of the logged line.
 */
package com.belrono.unifiedepossdk.commons

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager
import com.belrono.appprovider.getApplication
import com.belrono.sdkutilities.Logger

fun Logger.platformInfoLog() {
    val screenDimensions = getScreenDimensionsInfo(getApplication())
    val appVersion = getAppVersionInfo(getApplication())
    val device = getDeviceInfo()
    val locale = getLocaleInfo(getApplication())
    this.i("Platform | Android ${Build.VERSION.SDK_INT}, $device, $appVersion, $screenDimensions, $locale")
}

fun platformInfo(): String {
    val manufacturer = Build.MANUFACTURER
    val modelName = Build.MODEL

    return "Android; ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT}); $manufacturer $modelName"
}

@Suppress("DEPRECATION")
private fun getScreenDimensionsInfo(context: Context): String {
    val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val density = context.resources.displayMetrics.density
    // API 30 and later read the current window bounds; earlier versions fall back to the
    // deprecated default display's real metrics.
    val (widthPixels, heightPixels) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        windowManager.currentWindowMetrics.bounds.let { bounds ->
            bounds.width() to bounds.height()
        }
    } else {
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getRealMetrics(metrics)
        metrics.widthPixels to metrics.heightPixels
    }
    // Density-independent size is pixels divided by density, truncated. For example, 1080 px at
    // density 2.75 gives 392 dp.
    return "Screen: ${widthPixels}x${heightPixels}px (${(widthPixels / density).toInt()}x${(heightPixels / density).toInt()}dp)"
}

private fun getAppVersionInfo(context: Context): String {
    // A missing package yields null, so both the name and the code print as N/A instead of
    // throwing.
    val packageInfo = try {
        context.packageManager.getPackageInfo(context.packageName, 0)
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }
    val versionName = packageInfo?.versionName ?: "N/A"
    val versionCode = packageInfo?.let {
        // longVersionCode exists from API 28; older versions widen the deprecated int versionCode,
        // so both branches give a Long.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            it.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            it.versionCode.toLong()
        }
    } ?: "N/A"
    return "App: '${context.packageName}' v$versionName ($versionCode)"
}

private fun getDeviceInfo(): String =
    "Device: ${Build.MANUFACTURER} ${Build.MODEL}"

private fun getLocaleInfo(context: Context): String =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        "Locale: ${context.resources.configuration.locales[0]}"
    } else {
        "Locale: ${context.resources.configuration.locale}"
    }
