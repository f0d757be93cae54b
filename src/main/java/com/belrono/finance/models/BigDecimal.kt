/*
 * Exposes java.math.BigDecimal under this package's name for the model code.
 */
package com.belrono.finance.models

typealias BigDecimal = java.math.BigDecimal
