/*
 * Renders the day book header card inside a lazy list: a titled section, two side-by-side date
 * fields and a status line. Tapping a field only records which picker is active in shared state;
 * the dates and any range error are passed in, so this code never validates the range itself.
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

// Header card of the day book list: date range pickers plus either the range error or a summary line.
@Composable
internal fun LazyItemScope.DayBookItem(
    dateRangeError: String?,
    screen: HomeScreen,
    startDate: MutableState<String>,
    activePicker: MutableState<HomeScreen.OutstandingDateField?>,
    endDate: MutableState<String>
) {
    AppSurfaceCard {
        AppSectionHeader(
            title = "Day Book",
            subtitle = "All billing and note transactions for the selected date range",
        )
        Spacer(Modifier.height(12.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Clicking sets activePicker to START rather than opening a dialog; whatever reads
            // that state decides what to show. Each field has weight(1f), so the two fields split
            // the row width evenly.
            screen.DateDisplayField(
                label = "Start date",
                value = startDate.value,
                onClick = { activePicker.value = HomeScreen.OutstandingDateField.START },
                modifier = Modifier.weight(1f)
            )
            screen.DateDisplayField(
                label = "End date",
                value = endDate.value,
                onClick = { activePicker.value = HomeScreen.OutstandingDateField.END },
                modifier = Modifier.weight(1f)
            )
        }
        // When an error is present it replaces the summary, so the summary and the error never
        // show together.
        if (dateRangeError != null) {
            Spacer(Modifier.height(8.dp))
            Text(
                text = dateRangeError,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        } else {
            Spacer(Modifier.height(8.dp))
            // The stored date strings are shown through formatDate, not as they are held in
            // startDate and endDate.
            Text(
                text = "Showing transactions from ${formatDate(startDate.value)} to ${formatDate(endDate.value)}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
