package com.belrono.feature.basketdata

/**
 * receiptNumber and purchaseStoreInfo default to null, so only both lists are required.
 */
data class PurchaseData(
    val lineItems: List<LineItem>,
    val discountItems: List<DiscountItem>,
    val receiptNumber: String? = null,
    val purchaseStoreInfo: PurchaseStoreInfo? = null
) {
    // purchaseStoreInfo is left out of the string form
    override fun toString(): String =
        "PurchaseData(lineItems=$lineItems, discountItems=$discountItems, receiptNumber=$receiptNumber)"
}
