/*
 * Describes one policy screen: a title, an optional subtitle that defaults to empty, a header icon
 * and its ordered sections.
 */
package com.welsalia.rensaren.presentation.screens.settings

import androidx.compose.ui.graphics.vector.ImageVector

data class PolicyConfig(
    val title    : String,
    val subtitle : String = "",
    val headerIcon : ImageVector,
    val sections : List<PolicySection>,
)
