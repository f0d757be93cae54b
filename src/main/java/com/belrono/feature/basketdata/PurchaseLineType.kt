/*
 * Six constants classify purchase lines; their declaration order fixes each ordinal.
 */
package com.belrono.feature.basketdata

enum class PurchaseLineType {
    Product,
    Service,
    Digital,
    Tip,
    Adjustment,
    Shipping
}
