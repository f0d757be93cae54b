/*
 * Lists the distinct outcomes a payment cancellation request can report.
 */
package com.belrono.unifiedepossdk

enum class CancellationResult {
    PaymentNotYetCreated,
    CancellingPayment,
    PaymentAlreadyFinished,
    NetworkError,
    UnexpectedServerCommunicationError,
    NotSupported
}
