/*
 * Holds an immutable snapshot of one payment: amounts, currency, state, an optional gateway id, a
 * failure reason and card metadata. The derived properties narrow the single gatewayTransactionId
 * into a payment id or a refund id by safe cast, and finality comes from the state. Metadata
 * groups card, entry mode, verification and currency-conversion details, any of which may be null.
 */
package com.belrono.unifiedepossdk

import com.belrono.unifiedepossdk.models.GatewayPaymentId
import com.belrono.unifiedepossdk.models.GatewayRefundId
import com.belrono.unifiedepossdk.models.GatewayTransactionId

/**
 * Details describing the state of a payment
 */
data class PaymentStateDetails(
    val eposTransactionId: String,
    val amount: Int,
    val tip: Int?,
    val currency: String,
    val state: PaymentState,
    val inProgressState: InProgressState?,
    val gatewayTransactionId: GatewayTransactionId? = null,
    val reason: PaymentStateReason? = null,
    val debugErrorMessage: String? = null,
    val metadata: Metadata? = null,
    val transactionTimestamp: Long? = null,
    val wasUnsubscribed: Boolean = false
) {

    /**
     * A safe cast that yields null, rather than throwing, when gatewayTransactionId is null or is
     * not a GatewayPaymentId.
     */
    val gatewayPaymentId
        get() = gatewayTransactionId as? GatewayPaymentId

    /**
     * The same narrowing for refunds: null unless the stored id is a GatewayRefundId.
     */
    val gatewayRefundId
        get() = gatewayTransactionId as? GatewayRefundId

    /**
     * Read from state on every access, so a copy made with a new state reports the matching value
     * without further work.
     */
    val isFinal
        get() = state.isFinal

    /**
     * Additional data about the payment
     */
    data class Metadata(
        val card: Card?,
        val entryMode: EntryMode?,
        val verificationMethod: VerificationMethod?,
        val applicationId: String?,
        val merchantAcquiringId: String?,
        val responseCode: String?,
        val authorisationCode: String?,
        val dcc: Dcc?
    ) {

        /**
         * Once a Card exists, last4 and brand are always set, while issuing country and type may
         * be null.
         */
        data class Card(
            val last4: String,
            val issuingCountry: String?,
            val brand: CardBrand,
            val type: CardType?
        )

        enum class CardBrand {
            Visa,
            Maestro,
            Mastercard,
            UnionPay,
            Jcb,
            Diners,
            Amex,
            Other
        }

        enum class CardType {
            Debit,
            Credit,
            Prepaid,
            Charge,
            Private,
            DeferredDebit,
            Unknown
        }

        /**
         * Dynamic Currency Conversion
         */
        data class Dcc(
            val conversionFee: String,
            val disclaimer: String,
            val exchangeRate: String,
            val transactionAmount: Int,
            val transactionCurrency: String
        )

        enum class EntryMode {
            ECom,
            EmvPin,
            ContactIcc,
            EmvContactless,
            Keyed,
            MagstripeSwiped,
            OnFile,
            MagstripeFallback
        }

        /**
         * None is an explicit enum value, distinct from a null verificationMethod in Metadata.
         */
        enum class VerificationMethod {
            None,
            ElectronicSignature,
            OnDevice,
            Manual,
            Signature,
            OfflinePin,
            OnlinePin,
            OfflinePinPlusSignature,
            SecuredElectronicCommerce
        }
    }
}
