package com.belrono.unifiedepossdk

/**
 * Payment states, each with an isFinal flag that is true only for Canceled, Successful,
 * ProcessingFailed and CommunicationFailed.
 */
enum class PaymentState(val isFinal: Boolean) {
    Pending(false),
    New(false),
    InProgress(false),
    Cancelling(false),
    Canceled(true),
    Successful(true),
    ProcessingFailed(true),
    CommunicationFailed(true)
}
