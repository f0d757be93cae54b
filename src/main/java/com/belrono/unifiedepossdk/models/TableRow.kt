package com.belrono.unifiedepossdk.models

/**
 * Represents a row in a table layout.
 */
public data class TableRow(
    val cells: List<RowElement.Text>,
)
