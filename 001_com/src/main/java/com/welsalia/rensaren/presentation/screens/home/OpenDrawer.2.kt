package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.material3.DrawerState

/**
 * Suspends until the drawer has finished opening, so it must be called from a coroutine.
 */
private suspend fun DrawerState.openDrawer() = open()
