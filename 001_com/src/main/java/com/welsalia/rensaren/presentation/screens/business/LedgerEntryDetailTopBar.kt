/*
 * Draws the app top bar for the ledger entry detail screen, with back navigation that pops the
 * navigator. The busy and exporting state holders come from the caller, and back does nothing
 * while either is true.
 */
package com.welsalia.rensaren.presentation.screens.business

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import cafe.adriel.voyager.navigator.Navigator

import com.welsalia.rensaren.presentation.components.AppTopBar

internal class LedgerEntryDetailTopBar(
    private val title: String,
    private val navigator: Navigator,
    private val busy: MutableState<Boolean>,
    private val exporting: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // The lambda is remembered per navigator and reads busy and exporting each time it runs,
        // so it uses their current values without being rebuilt.
        val rememberedOnBack: () -> Unit = remember(navigator) {
            {
                // Leaving is blocked while an action or an export is running
                if (!busy.value && !exporting.value) {
                    navigator.pop()
                }
            }
        }
        AppTopBar(
            title,
            rememberedOnBack
        )
    }
}
