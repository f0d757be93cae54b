/*
 * Printable contents of a receipt row: text, an SDK Image or a QR code for a URL, all left-aligned
 * unless given an Align.
 */
package com.belrono.unifiedepossdk.models

sealed interface RowElement {
    data class Text(
        val text: String,
        val bold: Boolean = false,
        val align: Align = Align.Left
    ) : RowElement
    data class Image(val imageToPrint: com.belrono.unifiedepossdk.Image, val align: Align = Align.Left) : RowElement
    data class QrCode(
        val url: String,
        val align: Align = Align.Left
    ) : RowElement
}
