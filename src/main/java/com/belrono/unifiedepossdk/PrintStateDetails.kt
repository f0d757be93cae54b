/*
 * Describes one printing state: its status, an optional receipt id, and an optional failure
 * category with a message.
 */
package com.belrono.unifiedepossdk

data class PrintStateDetails(
    val receiptId: String?,
    val status: PrintStatus,
    val printFailure: PrintFailure?,
    val errorMessage: String?
) {
    /**
     * isFinal is true only for Printed and Failed, so updates with other statuses are
     * intermediate.
     */
    enum class PrintStatus(val isFinal: Boolean) {
        Pending(false),
        ConnectingToPrinter(false),
        Printing(false),
        Printed(true),
        Failed(true)
    }

    enum class PrintFailure {
        NetworkError,
        Busy,
        OutOfPaper,
        Overheated,
        CoverOpen,
        LowBattery,
        Other
    }
}
