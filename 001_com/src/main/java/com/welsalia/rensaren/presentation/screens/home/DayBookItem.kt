/*
 * Renders the Day Book card: a header, two date fields side by side, and one status line below
 * them. The start and end dates are read from caller-owned MutableState, and tapping a field
 * writes which end was chosen into activePicker. The status line shows either the range error or a
 * summary of the formatted range.
 */
package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welsalia.rensaren.presentation.components.AppSectionHeader
import com.welsalia.rensaren.presentation.components.AppSurfaceCard
import com.welsalia.rensaren.presentation.util.formatDate

/**
 * The dates are read through .value on each recomposition, so they track live state.
 * dateRangeError is fixed when the object is built, so showing a different error needs a new
 * instance.
 */
internal class DayBookItem(
    private val dateRangeError: String?,
    private val screen: HomeScreen,
    private val startDate: MutableState<String>,
    private val activePicker: MutableState<HomeScreen.OutstandingDateField?>,
    private val endDate: MutableState<String>
) {

    /**
     * As an operator, invoke lets an instance be called like a composable function inside a lazy
     * list item.
     */
    @Composable
    operator fun invoke(
        item: LazyItemScope,
    ) {
        AppSurfaceCard {
            AppSectionHeader(
                title = "Day Book",
                subtitle = "All billing and note transactions for the selected date range",
            )

            Spacer(modifier = Modifier.height(12.dp))

            // Giving both fields weight(1f) splits the row's width equally between them.
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Tapping a date field opens the picker for that end of the range
                screen.DateDisplayField(
                    label = "Start date",
                    value = startDate.value,
                    onClick = { activePicker.value = HomeScreen.OutstandingDateField.START },
                    modifier = Modifier.weight(1f),
                )
                // activePicker holds only one field at a time, so tapping End replaces an earlier
                // Start selection.
                screen.DateDisplayField(
                    label = "End date",
                    value = endDate.value,
                    onClick = { activePicker.value = HomeScreen.OutstandingDateField.END },
                    modifier = Modifier.weight(1f),
                )
            }

            // Only one of the two texts is shown. Both branches keep the same 8.dp gap, so the
            // layout above does not shift.
            if (dateRangeError != null) {
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = dateRangeError,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                )
            } else {
                Spacer(modifier = Modifier.height(8.dp))
                // Both raw date strings go through formatDate before they are joined into the
                // summary.
                Text(
                    text = "Showing transactions from ${startDate.value.formatDate()} to ${
                        endDate.value.formatDate()
                    }",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }

}
