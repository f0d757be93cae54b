// Stand-in for the vendor's com.belrono.appprovider.application, written from this project's
// callers (AndroidAllInOneSDK, BitmapUtils); the vendor library can't be had. Kept apart from
// getApplication(), whose JVM name it shares.
package com.belrono.appprovider

import android.app.Application

val application: Application
    get() = getApplication()
