/*
 * Draws a lazy-list header: a short caption above a single-line text field whose text lives in a
 * MutableState owned by the caller. Each keystroke writes the new value straight into that state,
 * and the field reads it back on recomposition. Any other code holding the same state sees the
 * current search text.
 */
package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Keeps no text of its own; the caller's MutableState is the only store, so a newly created state
 * starts the field over.
 */
internal class ReportsSearchItem(
    private val search: MutableState<String>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Padding comes after background in the modifier chain, so the primaryContainer colour
        // also fills the padded edges of the full-width band.
        Box(
            modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.primaryContainer).padding(
                horizontal = 16.dp,
                vertical = 14.dp,
            ),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Uses onPrimaryContainer so the caption contrasts with the band's
                // primaryContainer background.
                Text(
                    text = "All customer accounts, including settled balances",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                )
                // Remembered with the state as key, so one setter lambda is reused across
                // recompositions and rebuilt only when a different MutableState is passed in.
                val onSearchChange = remember(search) { { value: String -> search.value = value } }
                // The field shows search.value and changes only through onSearchChange, so what it
                // displays always matches the state; singleLine keeps the input on one scrolling
                // line.
                OutlinedTextField(
                    value = search.value,
                    onValueChange = onSearchChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = null,
                    placeholder = { },
                    leadingIcon = { },
                    singleLine = true,
                    shape = RoundedCornerShape(14.dp),
                    // Borderless field on a surface-container background
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = MaterialTheme.colorScheme.onSurface,
                        unfocusedTextColor = MaterialTheme.colorScheme.onSurface,
                        focusedContainerColor = MaterialTheme.colorScheme.surfaceContainer,
                        unfocusedContainerColor = MaterialTheme.colorScheme.surfaceContainer,
                        focusedBorderColor = Color.Transparent,
                        unfocusedBorderColor = Color.Transparent,
                        focusedPlaceholderColor = MaterialTheme.colorScheme.onSurfaceVariant,
                        unfocusedPlaceholderColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    ),
                )
            }
        }
    }
}
