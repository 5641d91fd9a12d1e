package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.material3.DrawerState

private suspend fun openDrawer(drawerState: DrawerState) {
    // Suspends until the open animation ends, so callers must launch it in a coroutine.
    drawerState.open()
}
