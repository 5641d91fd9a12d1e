package com.welsalia.rensaren.presentation.components

/**
 * Each value must map to a drawing in ShopObjectArtwork's exhaustive when.
 */
enum class ShopObjectVariant {
    Bill,
    Stock,
    Payments,
    People,
    Reports,
}
