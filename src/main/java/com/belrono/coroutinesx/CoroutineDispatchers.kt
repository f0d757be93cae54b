/*
 * Groups four coroutine dispatchers behind one interface, so each implementation chooses what
 * backs each role.
 */
package com.belrono.coroutinesx

import kotlinx.coroutines.CoroutineDispatcher

/**
 * Injectable dispatchers.
 */
interface CoroutineDispatchers {
    val io: CoroutineDispatcher
    val default: CoroutineDispatcher
    val main: CoroutineDispatcher
    val mainImmediate: CoroutineDispatcher
}
