/*
 * Adds BigDecimal scale and divide overloads that accept the package's own RoundingMode and
 * convert it to java.math.RoundingMode before calling the standard JVM methods. The JvmName sets
 * the class name that Java callers see.
 */
@file:JvmName("BigDecimalExtensionsJvm")

package com.belrono.finance.models

import java.math.BigDecimal
import java.math.RoundingMode as JavaRoundingMode

val BigDecimalZero: BigDecimal = BigDecimal.ZERO

fun BigDecimal.setScale(scale: Int, roundingMode: RoundingMode): BigDecimal =
    setScale(scale, roundingMode.toJava())

fun BigDecimal.divide(other: BigDecimal, scale: Int, roundingMode: RoundingMode): BigDecimal =
    divide(other, scale, roundingMode.toJava())

/**
 * The when names every constant, so adding a value to RoundingMode breaks compilation here until
 * it is mapped.
 */
private fun RoundingMode.toJava(): JavaRoundingMode = when (this) {
    RoundingMode.UP -> JavaRoundingMode.UP
    RoundingMode.DOWN -> JavaRoundingMode.DOWN
    RoundingMode.CEILING -> JavaRoundingMode.CEILING
    RoundingMode.FLOOR -> JavaRoundingMode.FLOOR
    RoundingMode.HALF_UP -> JavaRoundingMode.HALF_UP
    RoundingMode.HALF_EVEN -> JavaRoundingMode.HALF_EVEN
    RoundingMode.HALF_DOWN -> JavaRoundingMode.HALF_DOWN
    RoundingMode.UNNECESSARY -> JavaRoundingMode.UNNECESSARY
}
