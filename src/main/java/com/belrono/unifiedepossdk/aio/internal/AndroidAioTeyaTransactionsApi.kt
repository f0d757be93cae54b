/*
 * Runs payments and refunds through the all-in-one request sender and maps the request and
 * response models in both directions. A payment is handed to an AndroidAioPaymentStateSubscription
 * that sends the sale itself. A refund is sent in a coroutine whose outcome lands in a
 * CompletableDeferred, and listeners read that outcome through a small subscription. Request ids
 * are built as an id plus SEPARATOR plus the current time in milliseconds. The response parsers
 * keep only the part before SEPARATOR, so the builders and the parsers must keep using the same
 * constant.
 */
package com.belrono.unifiedepossdk.aio.internal

import co.braveno.epos.models.request.RefundPayment
import co.braveno.epos.models.response.RefundPaymentResponse
import com.belrono.coroutinesx.supervisorChildScope
import com.belrono.feature.basketdata.AllocatedLineItem
import com.belrono.feature.basketdata.PurchaseData
import com.belrono.finance.models.Currency
import com.belrono.unifiedepossdk.PaymentStateSubscription
import com.belrono.unifiedepossdk.RefundResult
import com.belrono.unifiedepossdk.RefundResultDetails
import com.belrono.unifiedepossdk.RefundResultSubscription
import com.belrono.unifiedepossdk.TeyaCommonTransactionsApi
import com.belrono.unifiedepossdk.models.GatewayPaymentId
import com.belrono.unifiedepossdk.models.IntegrationType
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import co.braveno.epos.models.common.Product
import co.braveno.epos.models.common.PurchaseLineTypeEnum
import co.braveno.epos.models.response.CardVerificationMethod
import co.braveno.epos.models.response.DccData
import co.braveno.epos.models.response.SalePaymentResponse
import com.belrono.feature.basketdata.DiscountItem
import com.belrono.feature.basketdata.LineItem
import com.belrono.feature.basketdata.PurchaseLineType
import com.belrono.feature.basketdata.PurchaseStoreInfo
import com.belrono.feature.basketdata.TaxType
import com.belrono.unifiedepossdk.PaymentState
import com.belrono.unifiedepossdk.PaymentStateDetails
import com.belrono.unifiedepossdk.PaymentStateReason
import com.belrono.unifiedepossdk.models.GatewayRefundId
import java.math.BigDecimal

internal class AndroidAioTeyaTransactionsApi(
    private val requestSender: AioLibRequestSender,
    private val scope: CoroutineScope
) : TeyaCommonTransactionsApi {
    override val type: IntegrationType = IntegrationType.AllInOne

    override fun makePayment(
        transactionId: String,
        amount: Int,
        currency: String,
        tip: Int?,
        purchaseData: PurchaseData?
    ): PaymentStateSubscription {
        // The subscription receives amount, currency and tip both here and in pay; purchaseData
        // goes only to pay.
        val subscription = AndroidAioPaymentStateSubscription(
            requestSender,
            transactionId,
            scope.supervisorChildScope(scope.coroutineContext),
            amount,
            currency,
            tip
        )
        subscription.pay(
            amount,
            currency,
            tip,
            purchaseData
        )
        return subscription
    }

    override fun refundPayment(
        paymentId: GatewayPaymentId,
        amount: Int,
        currency: String,
        allocatedLineItems: List<AllocatedLineItem>?
    ): RefundResultSubscription {
        // Every subscribe call starts its own coroutine on the main-immediate dispatcher and
        // awaits the same deferred. As a result, every listener gets the single refund result, and
        // a listener added after completion gets it at once.
        class RefundResultSubscriptionImpl(
            private val deferredResult: CompletableDeferred<RefundResultDetails>
        ) : RefundResultSubscription {

            override fun subscribe(listener: RefundResultSubscription.RefundResultListener) {
                scope.launch(
                    AioDispatchers.aioDispatchers.mainImmediate
                ) {
                    listener.onRefundResult(deferredResult.await())
                }
            }
        }

        val eventualRefund = CompletableDeferred<RefundResultDetails>()
        val refundResultSubscription = RefundResultSubscriptionImpl(eventualRefund)
        // Currency.valueOf and the amount conversion run before the coroutine starts, so any
        // exception they throw reaches the caller of refundPayment rather than a listener.
        val domainCurrency = Currency.valueOf(currency)
        val normalizedAmount = amount.sdkMinorUnitsToAioBigDecimal(domainCurrency)

        scope.launch {
            // A fresh timestamp suffix makes each refund attempt on the same payment carry a
            // different request id, while reference below carries the bare payment id.
            val requestId = gatewayPaymentIdToAioRequestId(paymentId)

            val response = requestSender.request(
                RefundPayment(
                    requestId = requestId,
                    isTapAndGo = false,
                    amount = normalizedAmount,
                    currency = co.braveno.epos.models.common.Currency(
                        code = currency,
                        numericCode = domainCurrency.numericCode.toString(),
                        uiExponent = domainCurrency.uiExponent
                    ),
                    reference = paymentId.id,
                    allocatedOrderItems = allocatedLineItems?.map { it.toEposRequest() }
                )
            )

            // A reply that is not a RefundPaymentResponse becomes a plain failure with no refund
            // id.
            val deliverable = if (response is RefundPaymentResponse) {
                response.toRefundResultDetails()
            } else {
                RefundResultDetails(
                    gatewayRefundId = null,
                    result = RefundResult.Failed
                )
            }

            // Listeners stay suspended in await until this completion.
            eventualRefund.complete(deliverable)
        }

        return refundResultSubscription
    }
}

internal fun gatewayPaymentIdToAioRequestId(paymentId: GatewayPaymentId): String {
    // Appends the current timestamp to the payment id.
    return "${paymentId.id}$SEPARATOR${System.currentTimeMillis()}"
}

/**
 * If the request id has no SEPARATOR, first() returns the whole string unchanged.
 */
fun RefundPaymentResponse.toGatewayPaymentId(): GatewayPaymentId {
    // In order to remove the timestamp that was added we get only the first part (left) before '@@at-'
    return GatewayPaymentId(requestId.split(SEPARATOR).first())
}

fun RefundPaymentResponse.toRefundResultDetails(): RefundResultDetails {
    // A Failed response may still carry a refund id, which is kept when it is present. Only
    // Approved yields Success.
    return when (this) {
        is RefundPaymentResponse.Approved -> RefundResultDetails(
            gatewayRefundId = GatewayRefundId(refundId),
            result = RefundResult.Success,
        )

        is RefundPaymentResponse.Failed -> RefundResultDetails(
            gatewayRefundId = refundId?.let { GatewayRefundId(it) },
            result = when (reason) {
                // Non-refundable payments, a currency that differs from the original and an
                // unknown sale id all report as an invalid amount or payment id.
                RefundPaymentResponse.Failed.Reason.PAYMENT_NON_REFUNDABLE -> RefundResult.InvalidAmountOrPaymentId

                RefundPaymentResponse.Failed.Reason.CURRENCY_DOES_NOT_MATCH_ORIGINAL ->
                    RefundResult.InvalidAmountOrPaymentId

                RefundPaymentResponse.Failed.Reason.INVALID_SALE_ID -> RefundResult.InvalidAmountOrPaymentId

                RefundPaymentResponse.Failed.Reason.AMOUNT_EXCEEDS_REMAINING -> RefundResult.AmountExceedsAllowed

                RefundPaymentResponse.Failed.Reason.SERVER_CONNECTION_ERROR -> RefundResult.NetworkError

                // The when has no else branch, so a new Reason value must be sorted into one of
                // these groups before the code compiles.
                RefundPaymentResponse.Failed.Reason.WRONG_MANAGER_PIN,
                RefundPaymentResponse.Failed.Reason.FAILED,
                RefundPaymentResponse.Failed.Reason.CURRENCY_NOT_AVAILABLE,
                -> RefundResult.Failed

                RefundPaymentResponse.Failed.Reason.CANCELLED -> RefundResult.Cancelled

                RefundPaymentResponse.Failed.Reason.DECLINED -> RefundResult.Declined
            },
        )
    }
}

fun SalePaymentResponse.toEposRequestId(): String {
    // In order to remove the timestamp that was added we get only the first part (left) before '@@at-'
    return requestId.split(SEPARATOR).first()
}

internal fun aioRequestIdFromEposTransactionId(eposTransactionId: String): String {
    // Appends the current timestamp to the transaction id.
    return "$eposTransactionId$SEPARATOR${System.currentTimeMillis()}"
}

/**
 * Callers supply the unsuffixed epos transaction id, so the result does not depend on the
 * timestamped requestId.
 */
fun SalePaymentResponse.toPaymentStateDetails(
    eposTransactionId: String,
): PaymentStateDetails =
    when (this) {
        is SalePaymentResponse.Approved -> this.toNewState(eposTransactionId)
        is SalePaymentResponse.Failed -> this.toNewState(eposTransactionId)
    }

private fun SalePaymentResponse.Failed.toNewState(
    eposTransactionId: String,
): PaymentStateDetails {
    // A failed sale must still carry currency and amount. If either is null, checkNotNull throws
    // IllegalStateException.
    val currency = checkNotNull(this.currency).let {
        Currency.valueOf(it.alphaCode)
    }
    // movePointRight shifts the major-unit amount into minor units: 12.34 with exponent 2 becomes
    // 1234. toInt drops any digits that are left past the decimal point.
    val amountInMinorUnits = checkNotNull(this.amount)
        .movePointRight(currency.isoExponent).toInt()
    // A tip of zero or less is reported as null rather than 0.
    val tipAmount = this.tip?.movePointRight(currency.isoExponent)
        ?.toInt()
        ?.takeIf { it > 0 }

    return PaymentStateDetails(
        eposTransactionId = eposTransactionId,
        amount = amountInMinorUnits,
        tip = tipAmount,
        currency = currency.name,
        state = when (reason) {
            // DECLINED, FAILED and CURRENCY_NOT_AVAILABLE all end as ProcessingFailed. The reason
            // below is what tells them apart, and only DECLINED gets
            // ProcessingFailedDeclinedOnline.
            SalePaymentResponse.Failed.Reason.DECLINED -> PaymentState.ProcessingFailed
            SalePaymentResponse.Failed.Reason.FAILED -> PaymentState.ProcessingFailed
            SalePaymentResponse.Failed.Reason.CANCELLED -> PaymentState.Canceled
            SalePaymentResponse.Failed.Reason.CURRENCY_NOT_AVAILABLE-> PaymentState.ProcessingFailed
        },
        null,
        reason = when (reason) {
            SalePaymentResponse.Failed.Reason.DECLINED -> PaymentStateReason.ProcessingFailedDeclinedOnline
            SalePaymentResponse.Failed.Reason.FAILED -> PaymentStateReason.Unknown
            SalePaymentResponse.Failed.Reason.CANCELLED -> PaymentStateReason.CanceledByUser
            SalePaymentResponse.Failed.Reason.CURRENCY_NOT_AVAILABLE-> PaymentStateReason.Unknown
        },
        metadata = null,
        transactionTimestamp = creationDateEpochTimestamp,
    )
}

private fun SalePaymentResponse.Approved.toNewState(
    eposTransactionId: String,
): PaymentStateDetails {
    // Unlike the failed path, the approved path reads currency and amount without a null check.
    val currency = Currency.valueOf(currency.alphaCode)
    // The approved path alone sets gatewayTransactionId, from saleId, and fills card metadata.
    return PaymentStateDetails(
        eposTransactionId = eposTransactionId,
        amount = this.amount.movePointRight(currency.isoExponent).toInt(),
        tip = this.tip?.movePointRight(currency.isoExponent)
            ?.toInt()
            ?.takeIf { it > 0 },
        currency = currency.name,
        state = PaymentState.Successful,
        null,
        gatewayTransactionId = GatewayPaymentId(saleId),
        reason = null,
        metadata = PaymentStateDetails.Metadata(
            card = PaymentStateDetails.Metadata.Card(
                last4 = maskedPan?.takeLast(4).orEmpty(),
                issuingCountry = extendedData.cardIssuingCountry,
                brand = extendedData.cardBrand.strCardBrandToMetadata(),
                type = extendedData.cardType?.strToCardType(),
            ),
            entryMode = extendedData.cardEntryMode?.strCardEntryModeToMetadata(),
            verificationMethod = when (extendedData.verificationMethod) {
                null -> null
                CardVerificationMethod.NoCvm -> PaymentStateDetails.Metadata.VerificationMethod.None
                CardVerificationMethod.OnlinePin -> PaymentStateDetails.Metadata.VerificationMethod.OnlinePin
                CardVerificationMethod.OfflinePin -> PaymentStateDetails.Metadata.VerificationMethod.OfflinePin
                CardVerificationMethod.Signature -> PaymentStateDetails.Metadata.VerificationMethod.Signature
                CardVerificationMethod.ConsumerDevice -> PaymentStateDetails.Metadata.VerificationMethod.OnDevice
            },
            applicationId = extendedData.applicationId,
            null,
            responseCode = extendedData.responseCode,
            authorisationCode = extendedData.approvalCode,
            dcc = dccData?.toSdkDcc(),
        ),
        transactionTimestamp = creationDateEpochTimestamp,
    )
}

/**
 * Shared by both request-id builders and both parsers. Ids built with one value cannot be split
 * back with another.
 */
private const val SEPARATOR = "@@at-"

/**
 * receiptNumber travels as storeReceiptId. Line and discount lists are mapped item by item, and a
 * missing store info stays null.
 */
internal fun com.belrono.feature.basketdata.PurchaseData.toEposRequest(): co.braveno.epos.models.common.PurchaseData =
    co.braveno.epos.models.common.PurchaseData(
        lineItems = lineItems.map { it.toEposRequest() },
        discountItems = discountItems.map { it.toEposRequest() },
        storeReceiptId = receiptNumber,
        purchaseStoreInfo = purchaseStoreInfo?.toEposRequest()
    )

/**
 * Several fields are renamed on the way: registeredNumber becomes registeredCompanyId,
 * tradingAddress becomes storeAddress and vatNumber becomes salesTaxId.
 */
private fun PurchaseStoreInfo.toEposRequest(): co.braveno.epos.models.common.PurchaseStoreInfo =
    co.braveno.epos.models.common.PurchaseStoreInfo(
        registeredName = registeredName,
        registeredCompanyId = registeredNumber,
        registeredAddress = registeredAddress,
        storeName = storeName,
        storeAddress = tradingAddress,
        salesTaxId = vatNumber,
        storeCountry = country,
    )

/**
 * The product's taxCode is sent in the metadata field. Both enum mappings below are exhaustive, so
 * new constants must be added here before the code compiles.
 */
private fun LineItem.toEposRequest(): co.braveno.epos.models.common.LineItem =
    co.braveno.epos.models.common.LineItem(
        product = Product(
            name = product.name,
            description = product.description,
            externalId = product.externalProductId,
            category = product.category,
            unit = product.unit,
            unitGrossPrice = product.unitGrossPrice,
            unitNetPrice = product.unitNetPrice,
            taxRate = product.taxRate,
            taxType = when (product.taxType) {
                null -> null
                TaxType.Vat -> co.braveno.epos.models.common.TaxType.Vat
                TaxType.VatExempt -> co.braveno.epos.models.common.TaxType.VatExempt
            },
            metadata = product.taxCode,
        ),
        purchaseLineType = when (purchaseLineType) {
            PurchaseLineType.Product -> PurchaseLineTypeEnum.Product
            PurchaseLineType.Service -> PurchaseLineTypeEnum.Service
            PurchaseLineType.Digital -> PurchaseLineTypeEnum.Digital
            PurchaseLineType.Adjustment -> PurchaseLineTypeEnum.Adjustment
            PurchaseLineType.Tip -> PurchaseLineTypeEnum.Tip
            PurchaseLineType.Shipping -> PurchaseLineTypeEnum.Shipping
        },
        quantity = quantity,
        totalDiscount = lineDiscountAmount,
        totalTax = lineTaxAmount,
        totalPrice = lineTotalAmount,
    )

private fun DiscountItem.toEposRequest(): co.braveno.epos.models.common.DiscountItem =
    co.braveno.epos.models.common.DiscountItem(
        code = code,
        description = description,
        amount = amount,
    )

/**
 * Used by refundPayment to send per-item allocations of a partial refund.
 */
private fun com.belrono.feature.basketdata.AllocatedLineItem.toEposRequest(): co.braveno.epos.models.common.AllocatedLineItem =
    co.braveno.epos.models.common.AllocatedLineItem(
        externalProductId = externalProductId,
        allocatedQuantity = allocatedQuantity,
        allocatedLineTotal = allocatedLineTotal,
        allocatedTax = allocatedTax,
    )

/**
 * Matching is exact and case-sensitive. Both "Contactless" and "ContactlessMagStripe" count as
 * contactless, and any other value, such as "contact", gives a null entry mode.
 */
private fun String.strCardEntryModeToMetadata(): PaymentStateDetails.Metadata.EntryMode? = when (this) {
    "Contact" -> PaymentStateDetails.Metadata.EntryMode.ContactIcc
    "Magstripe" -> PaymentStateDetails.Metadata.EntryMode.MagstripeSwiped
    "Contactless", "ContactlessMagStripe" -> PaymentStateDetails.Metadata.EntryMode.EmvContactless
    else -> null
}

/**
 * A string equal to a CardBrand constant's name maps to that constant, and two names are
 * translated first. Null or an unmatched name, for example "jcb" in lower case, falls back to
 * Other.
 */
private fun String?.strCardBrandToMetadata(): PaymentStateDetails.Metadata.CardBrand = when {
    this == "ChinaUnionPay" -> PaymentStateDetails.Metadata.CardBrand.UnionPay
    this == "JCB" -> PaymentStateDetails.Metadata.CardBrand.Jcb
    else -> PaymentStateDetails.Metadata.CardBrand.entries.firstOrNull { it.name == this }
        ?: PaymentStateDetails.Metadata.CardBrand.Other
}

/**
 * Only these exact upper-case strings are recognised; null or any other value gives Unknown.
 */
private fun String?.strToCardType(): PaymentStateDetails.Metadata.CardType = when (this) {
    "DEFERRED_DEBIT" -> PaymentStateDetails.Metadata.CardType.DeferredDebit
    "DEBIT" -> PaymentStateDetails.Metadata.CardType.Debit
    "PREPAID" -> PaymentStateDetails.Metadata.CardType.Prepaid
    "PRIVATE" -> PaymentStateDetails.Metadata.CardType.Private
    "CHARGE" -> PaymentStateDetails.Metadata.CardType.Charge
    "CREDIT" -> PaymentStateDetails.Metadata.CardType.Credit
    else -> PaymentStateDetails.Metadata.CardType.Unknown
}


/**
 * Converts the DCC data into display strings and minor units for the payment metadata.
 */
private fun DccData.toSdkDcc(): PaymentStateDetails.Metadata.Dcc {
    val transactionCurrency = com.belrono.finance.models.Currency.valueOf(transactionCurrency.alphaCode)

    // The fee fraction becomes a percentage string: 0.035 gives "3.5%". With 0.1, the product 10.0
    // strips to 1E+1, and toPlainString turns that back into "10%".
    return PaymentStateDetails.Metadata.Dcc(
        conversionFee = conversionFee
            .multiply(BigDecimal(100))
            .stripTrailingZeros()
            .toPlainString() + "%",
        disclaimer = disclaimer,
        exchangeRate = exchangeRate.toString(),
        transactionAmount = transactionAmount
            .movePointRight(transactionCurrency.isoExponent)
            .toInt(),
        transactionCurrency = this.transactionCurrency.alphaCode,
    )
}
