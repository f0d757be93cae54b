// Stand-ins for the vendor's co.braveno.epos.models.common types, written from this project's
// callers (the belrono AIO internals); the vendor integration library can't be had.
package co.braveno.epos.models.common

import java.io.Serializable
import java.math.BigDecimal

data class Currency(val code: String, val numericCode: String, val uiExponent: Int) : Serializable {
    val alphaCode: String
        get() = code
}

enum class PaymentType { SALE, REFUND }

enum class TaxType { Vat, VatExempt }

enum class PurchaseLineTypeEnum { Product, Service, Digital, Adjustment, Tip, Shipping }

data class Product(
    val name: String,
    val description: String?,
    val externalId: String,
    val category: String,
    val unit: String?,
    val unitGrossPrice: Int,
    val unitNetPrice: Int?,
    val taxRate: Int?,
    val taxType: TaxType?,
    val metadata: String?,
) : Serializable

data class LineItem(
    val product: Product,
    val purchaseLineType: PurchaseLineTypeEnum,
    val quantity: Double,
    val totalDiscount: Int,
    val totalTax: Int?,
    val totalPrice: Int,
) : Serializable

data class DiscountItem(val code: String?, val description: String?, val amount: Int) : Serializable

data class AllocatedLineItem(
    val externalProductId: String,
    val allocatedQuantity: Double,
    val allocatedLineTotal: Int,
    val allocatedTax: Int?,
) : Serializable

data class PurchaseStoreInfo(
    val registeredName: String?,
    val registeredCompanyId: String?,
    val registeredAddress: String?,
    val storeName: String?,
    val storeAddress: String?,
    val salesTaxId: String?,
    val storeCountry: String?,
) : Serializable

data class PurchaseData(
    val lineItems: List<LineItem>,
    val discountItems: List<DiscountItem>,
    val storeReceiptId: String?,
    val purchaseStoreInfo: PurchaseStoreInfo?,
) : Serializable
