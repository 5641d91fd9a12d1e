/*
 * Models the kinds of content block a policy section can hold; because the hierarchy is sealed, a
 * when over items can cover every case without an else.
 */
package com.welsalia.rensaren.presentation.screens.settings

import androidx.compose.ui.graphics.vector.ImageVector

sealed class PolicyItem {
    data class Paragraph(val text: String) : PolicyItem()
    data class BulletList(val items: List<String>) : PolicyItem()
    /** warning text block */
    data class Warning(val text: String) : PolicyItem()
    /** icon + label + value key-value row */
    data class InfoRow(
        val icon : ImageVector,
        val label: String,
        val value: String,
    ) : PolicyItem()
}
