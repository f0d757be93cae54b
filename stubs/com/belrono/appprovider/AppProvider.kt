// Stand-in for the vendor's com.belrono.appprovider getApplication(), written from this project's
// callers (PlatformInfoLog_android); the vendor library can't be had.
package com.belrono.appprovider

import android.app.Application

/**
 * The process's Application, as the framework holds it; the SDK has no init call that hands it in.
 */
fun getApplication(): Application =
    Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Application
