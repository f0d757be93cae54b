// Stand-ins for the vendor's co.braveno.epos.models.response types, written from this project's
// callers (the belrono AIO internals); the vendor integration library can't be had. Responses come
// back from the payment app as Serializable intent extras.
package co.braveno.epos.models.response

import co.braveno.epos.models.common.Currency
import java.io.Serializable
import java.math.BigDecimal

sealed interface ResponseModel : Serializable {
    val requestId: String
}

/** The request could not be sent to a payment app. */
data class EposDisabledResponse(override val requestId: String) : ResponseModel

data class ForegroundRequestCalledFromBackground(override val requestId: String) : ResponseModel

data class LibrariesVersionMismatch(override val requestId: String) : ResponseModel

data class PayAppBusy(override val requestId: String) : ResponseModel

data class PayAppNotConfiguredError(override val requestId: String) : ResponseModel

data class PayAppConfigResponse(override val requestId: String, val hasPrinter: Boolean?) : ResponseModel

data class ReverseLastPaymentResponse(override val requestId: String) : ResponseModel

sealed interface PrintReceiptResponse : ResponseModel {
    data class Success(override val requestId: String) : PrintReceiptResponse

    data class Failure(override val requestId: String, val reason: Reason) : PrintReceiptResponse {
        enum class Reason { SERVER_CONNECTION_ERROR, OUT_OF_PAPER, BUSY, OVERHEAT, COVER_OPEN, UNKNOWN }
    }
}

sealed interface RefundPaymentResponse : ResponseModel {
    data class Approved(override val requestId: String, val refundId: String) : RefundPaymentResponse

    data class Failed(override val requestId: String, val refundId: String?, val reason: Reason) : RefundPaymentResponse {
        enum class Reason {
            PAYMENT_NON_REFUNDABLE,
            CURRENCY_DOES_NOT_MATCH_ORIGINAL,
            INVALID_SALE_ID,
            AMOUNT_EXCEEDS_REMAINING,
            SERVER_CONNECTION_ERROR,
            WRONG_MANAGER_PIN,
            FAILED,
            CURRENCY_NOT_AVAILABLE,
            CANCELLED,
            DECLINED,
        }
    }
}

sealed interface SalePaymentResponse : ResponseModel {
    data class Approved(
        override val requestId: String,
        val amount: BigDecimal,
        val tip: BigDecimal?,
        val currency: Currency,
        val saleId: String,
        val maskedPan: String?,
        val extendedData: ExtendedData,
        val dccData: DccData?,
        val creationDateEpochTimestamp: Long?,
    ) : SalePaymentResponse

    data class Failed(
        override val requestId: String,
        val amount: BigDecimal?,
        val tip: BigDecimal?,
        val currency: Currency?,
        val reason: Reason,
        val creationDateEpochTimestamp: Long?,
    ) : SalePaymentResponse {
        enum class Reason { DECLINED, FAILED, CANCELLED, CURRENCY_NOT_AVAILABLE }
    }
}

/** Card details of an approved sale. */
data class ExtendedData(
    val cardBrand: String?,
    val cardType: String?,
    val cardIssuingCountry: String?,
    val cardEntryMode: String?,
    val verificationMethod: CardVerificationMethod?,
    val applicationId: String?,
    val responseCode: String?,
    val approvalCode: String?,
) : Serializable

enum class CardVerificationMethod { NoCvm, OnlinePin, OfflinePin, Signature, ConsumerDevice }

/** Dynamic currency conversion of an approved sale. */
data class DccData(
    val conversionFee: BigDecimal,
    val disclaimer: String,
    val exchangeRate: BigDecimal,
    val transactionAmount: BigDecimal,
    val transactionCurrency: Currency,
) : Serializable
