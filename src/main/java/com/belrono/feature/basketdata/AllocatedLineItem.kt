/*
 * Holds a product id, Double quantity, Int total and nullable tax.
 */
package com.belrono.feature.basketdata

data class AllocatedLineItem(
    val externalProductId: String,
    val allocatedQuantity: Double,
    val allocatedLineTotal: Int,
    val allocatedTax: Int?
)
