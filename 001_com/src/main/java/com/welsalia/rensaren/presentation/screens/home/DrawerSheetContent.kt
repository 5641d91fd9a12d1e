/*
 * Builds the home screen's modal navigation drawer. The class sizes and shapes a ModalDrawerSheet
 * for mobile or wider layouts, then calls the ColumnScope extension with the same arguments. That
 * extension lays out, from top to bottom, a header, a "Switch Business" entry, the permitted
 * modules (grouped under section headings on mobile) and the quick actions. Every click uses the
 * shared CoroutineScope to close the shared DrawerState. Module clicks go to
 * HomeScreen.Companion.openModule, which receives moduleHistory. The defaulters badge reads its
 * count from homeState.
 */
package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.welsalia.rensaren.presentation.screens.business.BusinessUiState
import com.welsalia.rensaren.presentation.screens.business.BusinessViewModel
import com.welsalia.rensaren.util.SharedPrefs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.Badge
import androidx.compose.ui.graphics.vector.ImageVector

/** One entry of the drawer's "Quick Actions" list. */
internal class DrawerAction(
    val label: String,
    val icon: ImageVector,
    val onClick: () -> Unit,
)

@Composable
private fun DrawerActionLabel(action: DrawerAction) {
    Text(action.label)
}

@Composable
private fun DrawerActionIcon(action: DrawerAction) {
    // The icon has no content description because the text label beside it already names the
    // entry.
    Icon(action.icon, contentDescription = null)
}

@Composable
private fun ModuleLabel(module: HomeModule) {
    Text(module.title)
}

@Composable
private fun ModuleIcon(module: HomeModule) {
    Icon(module.icon, contentDescription = null)
}

// The defaulters entry carries the number of defaulters loaded; other modules have no badge.
@Composable
private fun ModuleBadge(module: HomeModule, state: State<HomeUiState>) {
    // Reading state.value inside the composable makes the badge recompose when the home state
    // changes. For example, three loaded defaulters show "3", and an empty list shows no badge at
    // all.
    val count = state.value.defaulters.size
    if (module == HomeModule.DEFAULTERS && count > 0) {
        Badge { Text(count.toString()) }
    }
}

// Content of the modal navigation drawer sheet
@Composable
internal fun ColumnScope.DrawerSheetContent(
    drawerScrollState:      ScrollState,
    screen:                 HomeScreen,
    sharedPrefs:            SharedPrefs,
    businessState:          State<BusinessUiState>,
    scope:                  CoroutineScope,
    drawerState:            DrawerState,
    quickActions:           List<DrawerAction>,
    showBusinessSwitcher:   MutableState<Boolean>,
    mobile:                 Boolean,
    selectedModule:         HomeModule?,
    businessViewModel:      BusinessViewModel,
    moduleHistory:          SnapshotStateList<HomeModule>,
    homeState:              State<HomeUiState>
) {
    val currentModule = selectedModule

    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .verticalScroll(state = drawerScrollState),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The header comes first and is drawn by a HomeScreen extension that reads sharedPrefs.
        screen.DrawerHeader(sharedPrefs)
        // Clicks are ignored while the business state reports a save in progress. Otherwise the
        // coroutine awaits drawerState.close(), which suspends until the close animation finishes,
        // and only then sets the switcher flag. If the close is cancelled, the switcher is not
        // shown.
        NavigationDrawerItem(
            label = { Text("Switch Business") },
            selected = false,
            onClick = {
                if (!businessState.value.isSaving)
                    scope.launch {
                        drawerState.close()
                        showBusinessSwitcher.value = true
                    }
            },
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 2.dp),
            icon = { Icon(Icons.Default.AccountBox, contentDescription = null) },
        )
        Spacer(modifier = Modifier.height(height = 8.dp))

        // Allowed modules without the billing and return documents, in drawer order
        val modules = HomeModule.entries
            .filter { moduleAllowed(it, sharedPrefs) }
            .filter { it !in listOf(
                HomeModule.BILLING, HomeModule.PURCHASE_BILL,
                HomeModule.CREDIT_NOTE, HomeModule.DEBIT_NOTE,
                HomeModule.SALE_RETURN, HomeModule.PURCHASE_RETURN
            ) }
            .sortedBy { if (mobile) drawerSection(it).first else it.ordinal }

        // sortedBy is stable and HomeModule.entries is in ordinal order. On mobile, modules are
        // therefore grouped by their section key while keeping ordinal order inside each group, so
        // every section forms one unbroken run. For example, modules in sections A, B, A by
        // ordinal are shown as A, A, B. On other layouts the list stays in ordinal order.
        modules.forEachIndexed { index, module ->
            val prev = if (index > 0) modules[index - 1] else null
            // The first module has no predecessor, so it counts as a section change. This means
            // the first section's heading is always shown on mobile. Every later module compares
            // its section key with the previous module's key.
            val sectionChanged = prev?.let {
                drawerSection(it).first !=
                        drawerSection(module).first
            } ?: true
            // On mobile, each new section gets a divider and a heading
            if (mobile && sectionChanged) {
                // The divider comes before each heading, including the heading of the first
                // section.
                HorizontalDivider(
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                    color = MaterialTheme.colorScheme.outlineVariant
                )
                // The section key (first) decides grouping, while its paired text (second) is the
                // visible heading.
                Text(
                    text = drawerSection(module).second,
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
            }

            // Selection compares by equality with selectedModule. A null selectedModule highlights
            // no entry.
            val isSelected = currentModule == module
            // Navigation is delegated to HomeScreen.Companion.openModule, which receives the
            // drawer state and the module history. The badge slot only shows something for the
            // defaulters entry.
            NavigationDrawerItem(
                label = {
                    ModuleLabel(module = module)
                },
                selected = isSelected,
                onClick = {
                    HomeScreen.Companion.openModule(
                        sharedPrefs = sharedPrefs,
                        scope = scope,
                        drawerState = drawerState,
                        businessViewModel = businessViewModel,
                        moduleHistory = moduleHistory,
                        module = module
                    )
                },
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 2.dp),
                icon = {
                    ModuleIcon(module = module)
                },
                badge = {
                    ModuleBadge(
                        module = module,
                        state = homeState
                    )
                },
                colors = NavigationDrawerItemDefaults.colors(
                    selectedContainerColor = MaterialTheme.colorScheme.primaryContainer,
                    selectedIconColor = MaterialTheme.colorScheme.primary,
                    selectedTextColor = MaterialTheme.colorScheme.primary
                ),
            )
        }

        Spacer(modifier = Modifier.height(height = 12.dp))
        // The divider and the spacers on either side separate the module list from the quick
        // actions.
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 20.dp)
        )
        Spacer(modifier = Modifier.height(height = 12.dp))
        Text(
            text = "Quick Actions",
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge
        )
        // Unlike "Switch Business", a quick action does not wait for the drawer to close. The
        // close is launched in the background and action.onClick() runs at once, while the close
        // animation is still running.
        quickActions.forEach { action ->
            NavigationDrawerItem(
                label = { DrawerActionLabel(action = action) },
                selected = false,
                onClick = {
                    scope.launch { drawerState.close() }
                    action.onClick()
                },
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 2.dp),
                icon = { DrawerActionIcon(action = action) },
            )
        }
        Spacer(modifier = Modifier.height(height = 20.dp))
    }
}

// Drawer sheet: narrower, width-capped sheet on mobile, fixed width otherwise.
internal class DrawerSheetContent(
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
     * invoke lets an instance be called like a composable function. The drawer's width and shape
     * are fixed here, and the column content is built by the extension function, so both parts
     * share one set of arguments.
     */
    @Composable
    operator fun invoke() {
        // Only the end corners are rounded: 16dp on mobile and 28dp otherwise. The container
        // colour is the theme's surface colour.
        ModalDrawerSheet(
            modifier = if (mobile) {
                // widthIn runs first and caps the incoming maximum at 360dp, then fillMaxWidth
                // takes 88% of that capped maximum. On a 300dp-wide space the sheet is 264dp. On a
                // 400dp space it is 0.88 × 360 = 316.8dp, so this modifier never asks for more
                // than about 317dp.
                Modifier
                    .widthIn(max = 360.dp)
                    .fillMaxWidth(0.88f)
            } else {
                // Non-mobile layouts use a fixed 318dp width, whatever space is available.
                Modifier.width(318.dp)
            },
            drawerShape = RoundedCornerShape(topEnd = if (mobile) 16.dp else 28.dp, bottomEnd = if (mobile) 16.dp else 28.dp),
            drawerContainerColor = MaterialTheme.colorScheme.surface,
            content = {
                DrawerSheetContent(
                    drawerScrollState = drawerScrollState,
                    screen = homeScreen,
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
