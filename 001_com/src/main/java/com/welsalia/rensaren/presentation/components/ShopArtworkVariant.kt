/*
 * Selects which illustration ShopArtwork draws; each constant maps to one drawable.
 */
package com.welsalia.rensaren.presentation.components

enum class ShopArtworkVariant {
    Store,
    Records,
}
