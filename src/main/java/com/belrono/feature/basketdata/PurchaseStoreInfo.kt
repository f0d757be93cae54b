package com.belrono.feature.basketdata

/** Store-level metadata. */
data class PurchaseStoreInfo(
    val registeredName: String? = null,
    val registeredNumber: String? = null,
    val registeredAddress: String? = null,
    val storeName: String? = null,
    val tradingAddress: String? = null,
    val vatNumber: String? = null,
    val country: String? = null,
) {
    // Field values are never included in the string form.
    override fun toString(): String = "PurchaseStoreInfo(<redacted>)"
}
