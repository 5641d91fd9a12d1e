/*
 * Groups policy items under a heading that is optional, with an empty heading and a null icon as
 * defaults.
 */
package com.welsalia.rensaren.presentation.screens.settings

import androidx.compose.ui.graphics.vector.ImageVector

data class PolicySection(
    val heading     : String = "",
    val headingIcon : ImageVector? = null,
    val items       : List<PolicyItem>,
)
