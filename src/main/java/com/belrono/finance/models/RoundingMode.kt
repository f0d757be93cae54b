/*
 * Rounding strategies, each mapped to the same-named java.math.RoundingMode by toJava.
 */
package com.belrono.finance.models

public enum class RoundingMode {
    UP,
    DOWN,
    CEILING,
    FLOOR,
    HALF_UP,
    HALF_EVEN,
    HALF_DOWN,
    UNNECESSARY
}
