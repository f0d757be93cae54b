/*
 * Enumerates payment state reasons; the ProcessingFailed and CommunicationFailed prefixes group
 * failures by stage, while the rest cover cancellation, expiry, an unreachable terminal and
 * rejected requests.
 */
package com.belrono.unifiedepossdk

enum class PaymentStateReason {
    ProcessingFailedDeclinedOnline,
    ProcessingFailedDeclinedOffline,
    ProcessingFailedTimeout,
    ProcessingFailedConnectionError,
    ProcessingFailedCommTimeout,
    ProcessingFailedCardProcessingError,
    Unknown,
    CanceledByEpos,
    CanceledByUser,
    Expired,
    TerminalUnreachable,
    NotificationExpired,
    SupersededByNewTransaction,
    FeatureNotActivatedUnreferencedRefunds,
    TransactionAlreadyInProgress,
    UnsupportedCurrency,
    CommunicationFailedNetwork,
    CommunicationFailedUnexpectedly,
    CommunicationFailedAuthRequired
}
