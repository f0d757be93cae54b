/*
 * A refund outcome plus an optional gateway refund id and a debug message that defaults to null.
 */
package com.belrono.unifiedepossdk

import com.belrono.unifiedepossdk.models.GatewayRefundId

data class RefundResultDetails(
    val gatewayRefundId: GatewayRefundId?,
    val result: RefundResult,
    val debugErrorMessage: String? = null
)
