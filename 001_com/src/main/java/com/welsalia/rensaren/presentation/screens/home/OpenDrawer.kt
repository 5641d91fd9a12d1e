/*
 * Two private suspending helpers that open a Material3 drawer.
 */
package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.material3.DrawerState

private suspend fun openDrawer(drawerState: DrawerState) {
    drawerState.open()
}

/**
 * Extension form of the same call.
 */
private suspend fun DrawerState.openDrawer() = open()
