/*
 * Supplies the trailing buttons of the home top bar. In the outstanding detail view it adds a
 * settings button that opens the drawer, because HomeScreenNavigationIcon then shows a back arrow
 * instead of its menu button. A person button that opens the PROFILE module through
 * HomeScreen.openModule is always shown.
 */
package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.welsalia.rensaren.presentation.screens.business.BusinessViewModel
import com.welsalia.rensaren.util.SharedPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class HomeScreenTopBarActions(
    private val isOutstandingDetail: Boolean,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val sharedPrefs: SharedPrefs,
    private val businessViewModel: BusinessViewModel,
    private val moduleHistory: SnapshotStateList<HomeModule>
) {
    @Composable
    internal fun RowScope.Content() {
        if (isOutstandingDetail) {
            IconButton(
                onClick = remember(scope, drawerState) { { scope.launch { drawerState.open() } } },
                content = { Icon(Icons.Default.Settings, null) }
            )
        }
        // This button shows in both modes and follows the settings button when that one is
        // present. Its click is keyed on all five captured values, and the module is a constant.
        IconButton(
            onClick = remember(sharedPrefs, scope, drawerState, businessViewModel, moduleHistory) {
                {
                    HomeScreen.openModule(
                        sharedPrefs = sharedPrefs,
                        scope = scope,
                        drawerState = drawerState,
                        businessViewModel = businessViewModel,
                        moduleHistory = moduleHistory,
                        module = HomeModule.PROFILE
                    )
                }
            },
            content = { Icon(Icons.Default.Person, null) }
        )
    }
}
