package co.braveno.epos.models.request

import kotlinx.serialization.Serializable

@Serializable
data class PrintReceiptTemplate(
    override val requestId: String,
    val rows: List<ReceiptRow>
) : RequestModel, ForegroundRequest {

    /**
     * Declared above init on purpose: property initializers run in order, so moving these below
     * init would leave them at 0 during validation.
     */
    private val maxTemplateRows: Int = 150
    private val maxItemsInRow: Int = 10

    init {
        // Any failed require throws IllegalArgumentException, so an invalid template can't be
        // constructed.
        require(rows.isNotEmpty()) {
            "Receipt template must not be empty."
        }

        // A table counts once plus once per data row; three rows where one is a table with 5 data
        // rows gives 3 + 5 = 8.
        val totalRows =
            rows.size + rows.filterIsInstance<ReceiptRow.Table>().sumOf { it.rows.size }

        require(totalRows <= maxTemplateRows) {
            "Receipt template exceeds $maxTemplateRows rows."
        }

        require(rows.all { isRowTextValid(it) }) {
            "Receipt row text must not be blank."
        }

        require(rows.all { hasValidTableHeaderCellCount(it) }) {
            "All table rows must match the header cell count."
        }

        require(rows.all { isQrCodeUrlValid(it) }) {
            "Receipt row QR code URL must not be blank."
        }

        require(rows.all { hasValidNumberOfItemsInRow(it, maxItemsInRow) }) {
            "Receipt row exceeds the maximum number of items allowed in a row ($maxItemsInRow)."
        }
    }

    private fun isRowTextValid(row: ReceiptRow): Boolean = when (row) {
        is ReceiptRow.Item -> (row.item as? RowElement.Text)?.text?.isNotBlank() ?: true
        is ReceiptRow.Items -> row.items.filterIsInstance<RowElement.Text>().all { it.text.isNotBlank() }
        is ReceiptRow.Table -> row.headerCells.all { it.element.text.isNotBlank() } &&
                row.rows.all { rowData -> rowData.cells.all { it.text.isNotBlank() } }

        else -> true
    }

    /**
     * Header cells set the column count; a table with no data rows passes.
     */
    private fun hasValidTableHeaderCellCount(row: ReceiptRow): Boolean = when (row) {
        is ReceiptRow.Table -> row.rows.all { rowData -> rowData.cells.size == row.headerCells.size }

        else -> true
    }

    private fun isQrCodeUrlValid(row: ReceiptRow): Boolean = when (row) {
        is ReceiptRow.Item -> (row.item as? RowElement.QrCode)?.url?.isNotBlank() ?: true
        is ReceiptRow.Items -> row.items.filterIsInstance<RowElement.QrCode>().all { it.url.isNotBlank() }
        else -> true
    }

    private fun hasValidNumberOfItemsInRow(row: ReceiptRow, maxItemsInRow: Int): Boolean = when (row) {
        is ReceiptRow.Items -> row.items.size <= maxItemsInRow
        is ReceiptRow.Table -> row.headerCells.size <= maxItemsInRow && row.rows.all { rowData -> rowData.cells.size <= maxItemsInRow }
        else -> true
    }

    companion object
}
