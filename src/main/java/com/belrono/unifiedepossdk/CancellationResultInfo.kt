/*
 * Pairs a cancellation outcome with an optional debug message, which may be null.
 */
package com.belrono.unifiedepossdk

data class CancellationResultInfo(
    val result: CancellationResult,
    val debugErrorMessage: String?
)
