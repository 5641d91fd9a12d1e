/*
 * Renders one row of a grid of home-screen shortcuts inside a lazy list, turning the row and
 * column into a flat index into the module list. Slots fill in order: module shortcuts, then one
 * "More" shortcut, then spacers, so each row keeps the same number of columns.
 */
package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class MobileDashboardItemRow(
    private val columns: Int,
    private val mainModules: List<HomeModule>,
    private val screen: HomeScreen,
    private val onModuleClick: (HomeModule) -> Unit,
    private val onMore: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, row: Int) {
        // Every slot gets weight(1f), so all columns share the row width equally, with an 8 dp gap
        // between them.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // With columns = 4 and row = 1, indices run 4 to 7; given 5 modules, index 4 is a
            // module, 5 is "More", and 6 and 7 are spacers.
            repeat(columns) { column ->
                val index = row * columns + column
                // The slot right after the last module shows "More"; any later slots are empty fillers.
                if (index < mainModules.size) {
                    val module = mainModules[index]
                    screen.MobileWorkspaceShortcut(
                        label = module.title,
                        icon = module.icon,
                        modifier = Modifier.weight(1f),
                        onClick = { onModuleClick(module) },
                    )
                } else if (index == mainModules.size) {
                    screen.MobileWorkspaceShortcut(
                        label = "More",
                        icon = Icons.Default.MoreHoriz,
                        modifier = Modifier.weight(1f),
                        onClick = onMore,
                    )
                } else {
                    // The weighted spacer holds the empty slot's width, so shortcuts in a partly
                    // filled last row line up with the full rows above.
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}
