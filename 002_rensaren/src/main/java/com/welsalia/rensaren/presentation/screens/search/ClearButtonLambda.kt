/*
 * Shows a clear-icon button whose tap calls clearQuery on the given search view model.
 */
package com.welsalia.rensaren.presentation.screens.search

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class ClearButtonLambda(private val viewModel: SearchViewModel) {
    @Composable
    fun invoke() {
        // Keyed on viewModel, so the same callback instance survives recompositions until the view
        // model changes.
        val onClear = remember(viewModel) { ClearQueryFunction(viewModel) }
        IconButton(
            onClick = onClear,
            content = { Icon(Icons.Filled.Clear, contentDescription = "Clear") },
        )
    }
}
