/*
 * Closed set of receipt rows: spacer, divider, one or several RowElements, or a table with header
 * cells.
 */
package com.belrono.unifiedepossdk.models

sealed interface ReceiptRow {
    object Spacer : ReceiptRow
    data class Items(val items: List<RowElement>) : ReceiptRow
    data class Item(val item: RowElement) : ReceiptRow
    data class Table(val headerCells: List<TableHeaderCell>, val rows: List<TableRow>) : ReceiptRow
    object Divider : ReceiptRow
}
