/*
 * Draws the search screen's top bar with a fixed title and a back action.
 */
package com.welsalia.rensaren.presentation.screens.search

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cafe.adriel.voyager.navigator.Navigator
import com.welsalia.rensaren.presentation.components.AppTopBar

class SearchTopBar(
    private val navigator: Navigator,
) {
    @Composable
    operator fun invoke() {
        // The back lambda pops the navigator's current screen and is rebuilt only when the
        // navigator changes.
        AppTopBar(
            "Search Defaulters",
            remember(navigator) { { navigator.pop() } },
        )
    }
}
