/*
 * Suspends until the drawer's open animation finishes or is interrupted.
 */
package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.material3.DrawerState

internal suspend fun openDrawer(drawerState: DrawerState) {
    drawerState.open()
}
