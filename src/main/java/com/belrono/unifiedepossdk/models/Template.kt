package com.belrono.unifiedepossdk.models

import com.belrono.unifiedepossdk.utils.hasValidNumberOfItemsInRow
import com.belrono.unifiedepossdk.utils.hasValidTableHeaderCellCount
import com.belrono.unifiedepossdk.utils.isQrCodeUrlValid
import com.belrono.unifiedepossdk.utils.isRowTextValid

/**
 * Custom template representation used by the SDK to render receipts. It consists of:
 *
 * @property rows The list of receipt rows. Each row can be a text element, a list of items,
 *           or a table with column headers.
 */
public data class Template(
    val rows: List<ReceiptRow>,
) {
    /**
     * Maximum number of rows allowed in a template.
     */
    private val maxTemplateRows = 150

    /**
     * Maximum number of items allowed in a row
     */
    private val maxItemsInRow = 10

    /**
     * Checks run in order on construction, so an invalid template throws IllegalArgumentException
     * with the first failing message.
     */
    init {
        require(rows.isNotEmpty()) { "Receipt template must not be empty." }

        // A table counts once plus once per body row: two text rows and one table with three rows
        // make 3 + 3 = 6.
        val templateRows =
            rows.filterIsInstance<ReceiptRow.Table>().sumOf { it.rows.size } +
                rows.size

        // Exactly 150 counted rows is still allowed.
        require(templateRows <= maxTemplateRows) { "Receipt template exceeds $maxTemplateRows rows." }

        require(rows.all { row -> row.isRowTextValid() }) { "Receipt row text must not be blank." }
        require(rows.all { row -> row.hasValidTableHeaderCellCount() }) { "All table rows must match the header cell count." }

        require(rows.all { row -> row.isQrCodeUrlValid() }) { "Receipt row QR code URL must not be blank." }
        require(rows.all { row ->
            row.hasValidNumberOfItemsInRow(maxItemsInRow)
        }) { "Receipt row exceeds the maximum number of items allowed in a row ($maxItemsInRow)." }
    }
}
