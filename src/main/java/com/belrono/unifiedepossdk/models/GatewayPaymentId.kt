/*
 * Payment-side gateway transaction ID; data-class equality compares the id value.
 */
package com.belrono.unifiedepossdk.models

data class GatewayPaymentId(override val id: String) : GatewayTransactionId
