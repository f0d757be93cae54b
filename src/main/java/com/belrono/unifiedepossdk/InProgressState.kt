/*
 * Names the stages an in-progress payment can report, with Unknown as a separate catch-all value.
 */
package com.belrono.unifiedepossdk

enum class InProgressState {
    SentToPaymentApp,
    Received,
    WaitingForCardEntry,
    TipSelection,
    CardPresented,
    PinEntry,
    InsertCard,
    DccSelection,
    RemoveCard,
    AppSelection,
    MotoFormShown,
    Unknown
}
