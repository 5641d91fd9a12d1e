/*
 * Renders a date-range icon button whose click writes the string "expiry" into a shared
 * MutableState, so any code reading that same state knows which date field the picker should fill.
 */
package com.welsalia.rensaren.presentation.screens.business

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ExpiryIconButtonContent(
    private val dateFieldType: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // remember keeps one lambda across recompositions, so the button receives the same onClick
        // each time.
        IconButton(
            // Marks the expiry date as the field being picked
            onClick = remember { { dateFieldType.value = "expiry" } },
            content = { Icon(Icons.Default.DateRange, contentDescription = null) },
        )
    }
}
