package com.belrono.feature.basketdata.experimental

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.MustBeDocumented
import kotlin.annotation.Retention

/**
 * Marks declarations that are still experimental.
 */
@MustBeDocumented
@Retention(AnnotationRetention.BINARY)
annotation class TeyaExperimentalApi
