/*
 * Joins a Product and line type with quantity and Int amounts; tax is nullable.
 */
package com.belrono.feature.basketdata

data class LineItem(
    val product: Product,
    val purchaseLineType: PurchaseLineType,
    val quantity: Double,
    val lineDiscountAmount: Int,
    val lineTaxAmount: Int?,
    val lineTotalAmount: Int
)
