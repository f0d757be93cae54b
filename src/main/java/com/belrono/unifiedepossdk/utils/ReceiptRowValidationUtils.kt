package com.belrono.unifiedepossdk.utils

import com.belrono.unifiedepossdk.models.ReceiptRow
import com.belrono.unifiedepossdk.models.RowElement

/**
 * Validate that receipt rows do not contain blank text elements.
 */
internal fun ReceiptRow.isRowTextValid(): Boolean {
    // Only text elements are checked here; an Item holding a non-text element passes.
    return when (this) {
        is ReceiptRow.Item -> (this.item as? RowElement.Text)?.text?.isNotBlank() ?: true
        is ReceiptRow.Items -> this.items.filterIsInstance<RowElement.Text>().all { it.text.isNotBlank() }
        is ReceiptRow.Table -> this.headerCells.none { it.element.text.isBlank() } &&
                this.rows.all { row -> row.cells.none { it.text.isBlank() } }

        else -> true
    }
}

/**
 * Validate that the number of items in a row does not exceed the maximum.
 */
internal fun ReceiptRow.hasValidNumberOfItemsInRow(maxItemsInRow: Int): Boolean {
    // Row kinds other than Items and Table always pass.
    return when (this) {
        is ReceiptRow.Items -> this.items.size <= maxItemsInRow
        is ReceiptRow.Table -> this.headerCells.size <= maxItemsInRow && this.rows.none { row -> row.cells.size > maxItemsInRow }
        else -> true
    }
}

/**
 * Validate that template table rows are the same size as their headers
 */
internal fun ReceiptRow.hasValidTableHeaderCellCount(): Boolean {
    // Non-table rows pass, and so does a table with no body rows.
    val receiptRow = this as? ReceiptRow.Table ?: return true
    // With three header cells, every body row must have exactly three cells.
    return receiptRow.rows.all { it.cells.count() == receiptRow.headerCells.count() }
}

/**
 * Validate that QR code URLs are not blank.
 */
internal fun ReceiptRow.isQrCodeUrlValid(): Boolean {
    // Only Item and Items are checked; tables and rows without a QR code pass.
    return when (this) {
        is ReceiptRow.Item -> (this.item as? RowElement.QrCode)?.url?.isNotBlank() ?: true
        is ReceiptRow.Items -> this.items.filterIsInstance<RowElement.QrCode>().all { it.url.isNotBlank() }
        else -> true
    }
}
