/*
 * Holds an Int amount beside a nullable code and nullable description.
 */
package com.belrono.feature.basketdata

data class DiscountItem(
    val code: String?,
    val description: String?,
    val amount: Int
)
