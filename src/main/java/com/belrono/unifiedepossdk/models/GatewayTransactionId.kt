package com.belrono.unifiedepossdk.models

/**
 * Sealed, so a when over its implementations can be exhaustive.
 */
sealed interface GatewayTransactionId {
    /**
     * Unique identifier for a given transaction
     */
    val id: String
}
