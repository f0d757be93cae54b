package com.belrono.unifiedepossdk.aio

import com.belrono.unifiedepossdk.PrintingStatusSubscription
import com.belrono.unifiedepossdk.TeyaCommonPrintingApi
import com.belrono.unifiedepossdk.models.GatewayTransactionId

interface AioReceiptPrintingApi : TeyaCommonPrintingApi {
    /**
     * Which copy of the receipt to print: the one for the merchant or the one for the customer.
     */
    enum class ReceiptType{ Merchant, Customer }

    /**
     * Prints a transaction receipt.
     */
    fun printTransactionReceipt(transactionId: GatewayTransactionId, receiptType: ReceiptType): PrintingStatusSubscription

    /**
     * Checks if printer is available on ePOS device.
     */
    fun hasPrinter(onResult: (Boolean) -> Unit)
}
