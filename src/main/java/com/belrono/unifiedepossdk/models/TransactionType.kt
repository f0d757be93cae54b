/*
 * Enumerates the two kinds of transaction, a payment or a refund.
 */
package com.belrono.unifiedepossdk.models

public enum class TransactionType {
    Payment,
    Refund,
}
