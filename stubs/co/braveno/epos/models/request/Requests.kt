// Stand-ins for the vendor's co.braveno.epos.models.request types, written from this project's
// callers (EposRequestDispatcher, PrintReceiptTemplate, the belrono AIO internals); the vendor
// integration library can't be had. Requests travel to the payment app as Serializable intent
// extras.
package co.braveno.epos.models.request

import co.braveno.epos.models.common.AllocatedLineItem
import co.braveno.epos.models.common.Currency
import co.braveno.epos.models.common.PaymentType
import co.braveno.epos.models.common.PurchaseData
import java.io.Serializable
import java.math.BigDecimal

interface BaseRequestModel : Serializable {
    val requestId: String
}

/** The requests of the payment flow. */
sealed interface RequestModel : BaseRequestModel

/** Requests of extensions to the payment flow. */
interface ExtensionRequestModel : BaseRequestModel

/** A request that the payment app handles in an activity, not in a broadcast receiver. */
interface ForegroundRequest

enum class Align { LEFT, CENTER, RIGHT }

@kotlinx.serialization.Serializable
sealed interface RowElement : Serializable {
    @kotlinx.serialization.Serializable
    data class Text(val text: String, val bold: Boolean, val align: Align) : RowElement

    @kotlinx.serialization.Serializable
    data class Image(val uri: String, val align: Align) : RowElement

    @kotlinx.serialization.Serializable
    data class QrCode(val url: String, val align: Align) : RowElement
}

@kotlinx.serialization.Serializable
data class TableHeaderCell(val element: RowElement.Text, val weight: Float) : Serializable

@kotlinx.serialization.Serializable
data class TableRow(val cells: List<RowElement.Text>) : Serializable

@kotlinx.serialization.Serializable
sealed interface ReceiptRow : Serializable {
    @kotlinx.serialization.Serializable
    data class Items(val items: List<RowElement>) : ReceiptRow

    @kotlinx.serialization.Serializable
    data class Item(val item: RowElement) : ReceiptRow

    @kotlinx.serialization.Serializable
    data class Table(val headerCells: List<TableHeaderCell>, val rows: List<TableRow>) : ReceiptRow

    @kotlinx.serialization.Serializable
    data object Divider : ReceiptRow

    @kotlinx.serialization.Serializable
    data object Spacer : ReceiptRow
}

data class PayAppConfigRequest(
    override val requestId: String,
    val receiptHandlingMode: ReceiptHandlingMode,
    val resultScreenMode: ResultScreenMode,
    val allowTips: Boolean,
) : RequestModel {
    enum class ReceiptHandlingMode { IncludedOnPaymentFlows, UnifiedEposWithoutDCC }

    enum class ResultScreenMode { AlwaysShowOnPaymentFlow, AlwaysShowDeclinedOnPaymentFlow }
}

/** Asks the payment app for its configuration; answered by a PayAppConfigResponse. */
data class PayAppInfoRequest(val _requestId: String) : RequestModel {
    override val requestId: String
        get() = _requestId
}

data class PrintReceipt(
    override val requestId: String,
    val paymentType: PaymentType,
    val transactionId: String,
    val receiptType: ReceiptType,
) : RequestModel {
    enum class ReceiptType { MERCHANT, CUSTOMER }
}

data class PrintReceiptImage(override val requestId: String, val imagePath: String) : RequestModel {
    /** The image file the payment app is granted to read. */
    val uri: String
        get() = imagePath
}

data class RefundPayment(
    override val requestId: String,
    val isTapAndGo: Boolean,
    val amount: BigDecimal,
    val currency: Currency,
    val reference: String,
    val allocatedOrderItems: List<AllocatedLineItem>?,
) : RequestModel

data class ReverseLastPayment(override val requestId: String) : RequestModel

data class SalePayment(
    override val requestId: String,
    val amount: BigDecimal,
    val currency: Currency,
    val tip: BigDecimal,
    val reference: String?,
    val purchaseData: PurchaseData?,
    val eposTransactionId: String,
) : RequestModel
