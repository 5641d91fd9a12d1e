/*
 * Shows the top bar titled "Settings". Its back action pops the current screen from the navigator,
 * using a lambda remembered per navigator.
 */
package com.welsalia.rensaren.presentation.screens.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cafe.adriel.voyager.navigator.Navigator
import com.welsalia.rensaren.presentation.components.AppTopBar

internal class SettingsTopBarContent(private val navigator: Navigator) {
    @Composable
    operator fun invoke() {
        AppTopBar(
            title = "Settings",
            onBack = remember(navigator) { { navigator.pop() } }
        )
    }
}
