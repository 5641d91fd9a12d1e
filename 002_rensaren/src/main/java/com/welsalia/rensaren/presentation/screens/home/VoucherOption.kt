package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * module stays null unless an option is given a HomeModule.
 */
internal data class VoucherOption(
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
    val module: HomeModule? = null
)
