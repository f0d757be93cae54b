package com.belrono.unifiedepossdk.models

/**
 * Represents a header cell in a table layout.
 *
 * @property element Displays the header cell text
 * @property weight Defines how much horizontal space the cell should take relative to the other cells in the row.
 */
public data class TableHeaderCell(
    val element: RowElement.Text,
    val weight: Float = 1f,
)
