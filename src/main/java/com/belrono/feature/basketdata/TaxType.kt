package com.belrono.feature.basketdata

/**
 * Supported tax types.
 *
 * - [Vat]: The item is subject to VAT.
 * - [VatExempt]: The item is exempt from VAT.
 */
public enum class TaxType {
    /** Item is subject to VAT */
    Vat,

    /** Item is exempt from VAT */
    VatExempt
}
