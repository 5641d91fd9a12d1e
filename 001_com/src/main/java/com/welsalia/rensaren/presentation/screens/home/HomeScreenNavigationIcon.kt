/*
 * Chooses the leading icon of the home top bar from a flag fixed at construction. In the
 * outstanding detail view it shows a back arrow that calls HomeScreen.popModuleHistory; otherwise
 * it shows a menu button that opens the navigation drawer.
 */
package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.welsalia.rensaren.presentation.screens.business.BusinessViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class HomeScreenNavigationIcon(
    private val isOutstandingDetail: Boolean,
    private val drawerState: DrawerState,
    private val scope: CoroutineScope,
    private val moduleHistory: SnapshotStateList<HomeModule>,
    private val businessViewModel: BusinessViewModel
) {
    @Composable
    internal fun Content() {
        if (isOutstandingDetail) {
            // The click lambda is remembered and keyed on every value it captures, so it is
            // rebuilt only when one of them changes.
            IconButton(
                onClick = remember(drawerState, scope, moduleHistory, businessViewModel) {
                    {
                        HomeScreen.popModuleHistory(
                            drawerState = drawerState,
                            scope = scope,
                            moduleHistory = moduleHistory,
                            businessViewModel = businessViewModel
                        )
                    }
                },
                content = { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
            )
        } else {
            // DrawerState.open is a suspend function, so the click launches it in the given scope
            // instead of calling it directly.
            IconButton(
                onClick = remember(scope, drawerState) {
                    { scope.launch { drawerState.open() } }
                },
                content = { Icon(Icons.Default.Menu, null) }
            )
        }
    }
}
