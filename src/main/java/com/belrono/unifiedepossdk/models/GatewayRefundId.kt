/*
 * Refund counterpart; unequal to a GatewayPaymentId holding the same id.
 */
package com.belrono.unifiedepossdk.models

data class GatewayRefundId(override val id: String) : GatewayTransactionId
