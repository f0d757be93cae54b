/*
 * Outcomes of a refund request: one success value and six failure kinds.
 */
package com.belrono.unifiedepossdk

enum class RefundResult { Success, InvalidAmountOrPaymentId, AmountExceedsAllowed, Declined, NetworkError, Cancelled, Failed }
