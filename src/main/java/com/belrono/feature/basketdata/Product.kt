/*
 * Holds product text, id, category and Int prices; gross price is required, while net price and
 * the three tax fields are nullable.
 */
package com.belrono.feature.basketdata

data class Product(
    val name: String,
    val description: String?,
    val externalProductId: String,
    val category: String,
    val unit: String?,
    val unitGrossPrice: Int,
    val unitNetPrice: Int?,
    val taxRate: Int?,
    val taxType: TaxType?,
    val taxCode: String?
)
