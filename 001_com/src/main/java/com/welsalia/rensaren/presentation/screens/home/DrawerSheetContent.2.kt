package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DrawerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welsalia.rensaren.presentation.screens.business.BusinessUiState
import com.welsalia.rensaren.presentation.screens.business.BusinessViewModel
import com.welsalia.rensaren.util.SharedPrefs
import kotlinx.coroutines.CoroutineScope

// Drawer sheet: narrower, width-capped sheet on mobile, fixed width otherwise.
private class DrawerSheetContent(
    private val mobile: Boolean,
    private val drawerScrollState: ScrollState,
    private val homeScreen: HomeScreen,
    private val sharedPrefs: SharedPrefs,
    private val businessState: State<BusinessUiState>,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val quickActions: List<DrawerAction>,
    private val showBusinessSwitcher: MutableState<Boolean>,
    private val selectedModule: HomeModule,
    private val businessViewModel: BusinessViewModel,
    private val moduleHistory: SnapshotStateList<HomeModule>,
    private val homeState: State<HomeUiState>
) {
    /**
     * Lets an instance be called like a composable function. All inputs are fixed at construction,
     * so a change in any of them needs a new instance.
     */
    @Composable
    operator fun invoke() {
        // The sheet always gets the same width and corner radius as a pair. The mobile flag picks
        // both, so the two stay consistent.
        ModalDrawerSheet(
            modifier = if (mobile) {
                // Order matters: widthIn caps the incoming max first, then the 88% is taken of
                // that cap. On a 600dp screen the sheet is 0.88 × 360 = 316.8dp. On a 300dp screen
                // it is 264dp.
                Modifier
                    .widthIn(max = 360.dp)
                    .fillMaxWidth(0.88f)
            } else {
                // Fixed 318dp regardless of screen width.
                Modifier.width(318.dp)
            },
            drawerShape = RoundedCornerShape(topEnd = if (mobile) 16.dp else 28.dp, bottomEnd = if (mobile) 16.dp else 28.dp),
            drawerContainerColor = MaterialTheme.colorScheme.surface,
            content = {
                DrawerSheetBody(
                    drawerScrollState = drawerScrollState,
                    homeScreen = homeScreen,
                    sharedPrefs = sharedPrefs,
                    businessState = businessState,
                    scope = scope,
                    drawerState = drawerState,
                    quickActions = quickActions,
                    showBusinessSwitcher = showBusinessSwitcher,
                    mobile = mobile,
                    selectedModule = selectedModule,
                    businessViewModel = businessViewModel,
                    moduleHistory = moduleHistory,
                    homeState = homeState
                )
            }
        )
    }
}
