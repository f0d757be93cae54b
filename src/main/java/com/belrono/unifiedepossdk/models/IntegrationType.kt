package com.belrono.unifiedepossdk.models

/**
 * Enum class representing different types of payment gateway integrations.
 */
enum class IntegrationType {
    PosLink,

    AllInOne,

    Tap,
}
