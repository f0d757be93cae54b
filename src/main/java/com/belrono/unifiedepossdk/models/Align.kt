/*
 * Horizontal alignment for receipt row elements, which default to Left.
 */
package com.belrono.unifiedepossdk.models

enum class Align {
    Left,
    Center,
    Right,
}
