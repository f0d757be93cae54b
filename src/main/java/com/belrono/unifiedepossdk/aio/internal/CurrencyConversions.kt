package com.belrono.unifiedepossdk.aio.internal

import com.belrono.finance.models.Currency
import java.math.BigDecimal

/**
 * Converts the integer minor amount to a decimal [BigDecimal] amount using the currency's ISO exponent.
 *
 * HUF amounts must always end with 00.
 */
fun Int.sdkMinorUnitsToAioBigDecimal(currency: Currency): BigDecimal {
    require(currency != Currency.HUF || this % 100 == 0) {
        "HUF amount must end with '00' as it officially has two decimal places, but only 00 are allowed for those."
    }
    // With exponent 2, 1250 becomes 12.50 and a HUF amount of 1200 becomes 12.00.
    return BigDecimal(this).movePointLeft(currency.isoExponent)
}
