/*
 * Renders a day book's entries as a section inside a caller's column. It shows a header with the
 * entry count, then either an empty-state message or the entries grouped by the date prefix of
 * `createdAt`. Each group gets a centered date chip followed by one list row per entry. Row titles
 * and icons come from the `HomeScreen` helpers, and taps go to `onEntryOpen`. The class keeps no
 * state of its own, so each recomposition rebuilds everything from `dayBook`.
 */
package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.welsalia.rensaren.data.model.DayBookEntryModel
import com.welsalia.rensaren.data.model.DayBookModel
import com.welsalia.rensaren.presentation.components.AppListRow
import com.welsalia.rensaren.presentation.components.AppSectionHeader
import com.welsalia.rensaren.presentation.util.formatCurrency
import com.welsalia.rensaren.presentation.util.formatDate

/**
 * Packages the day book, screen helpers and open callback so the caller can invoke this object
 * like a composable function with its column scope.
 */
internal class DayBookEntriesLambda(
    private val dayBook: DayBookModel,
    private val screen: HomeScreen,
    private val onEntryOpen: (DayBookEntryModel) -> Unit,
) {

    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        with(columnScope) {
            AppSectionHeader(title = "Transactions", subtitle = "${dayBook.entries.size} entries")
            Spacer(modifier = Modifier.height(12.dp))

            if (dayBook.entries.isEmpty()) {
                Text(
                    text = "No day book entries found for this date range.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else {
                // Group entries by the first 10 characters (the date part) of createdAt
                val groupedBySaleDate = dayBook.entries.groupBy {
                    // `take(10)` keeps shorter strings whole, and every entry with a null
                    // `createdAt` lands in the single "unknown" group.
                    it.createdAt?.take(10) ?: "unknown"
                }

                // `groupBy` keeps keys in order of first appearance and entries in list order, so
                // groups are not sorted by date.
                groupedBySaleDate.forEach { (_, dateEntries) ->
                    Box(
                        modifier = Modifier.fillMaxWidth(),
                        contentAlignment = Alignment.Center,
                    ) {
                        Box(
                            modifier = Modifier
                                .background(
                                    MaterialTheme.colorScheme.surfaceVariant,
                                    RoundedCornerShape(8.dp),
                                )
                                .padding(horizontal = 10.dp, vertical = 4.dp),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // The chip is formatted from the first entry's full `createdAt`, so
                            // for the "unknown" group this yields "-".
                            val date = dateEntries.firstOrNull()?.createdAt?.let { formatDate(it) } ?: "-"
                            Text(text = date, style = MaterialTheme.typography.labelMedium)
                        }
                    }
                    Spacer(modifier = Modifier.height(8.dp))

                    dateEntries.forEach { entry ->
                        AppListRow(
                            title = screen.dayBookTypeLabel(entry.type),
                            subtitle = buildString {
                                // The subtitle parts are joined with a middle dot, for example
                                // "Customer · PAYMENTMODE · note" when the name and bill number
                                // are null.
                                append(entry.customerName ?: "Customer")
                                // The bill number is added whenever it is non-null, while the
                                // payment mode and note below are also skipped when blank.
                                entry.billNumber?.let { append(" \u00b7 $it") }
                                entry.paymentMode?.takeIf { it.isNotBlank() }?.let {
                                    append(" \u00b7 ${it.uppercase()}")
                                }
                                entry.note?.takeIf { it.isNotBlank() }?.let {
                                    append(" \u00b7 $it")
                                }
                            },
                            trailing = formatCurrency(entry.amount),
                            leadingIcon = screen.dayBookTypeIcon(entry.type),
                            // Only bill entries or entries tied to a customer can be opened
                            onClick = if (entry.source == "bill" || entry.customerId != null) {
                                // The lambda is remembered per callback and entry, so
                                // recomposition reuses the same instance unless either changes.
                                remember(onEntryOpen, entry) { { onEntryOpen(entry) } }
                            } else {
                                null
                            },
                        )

                        // A spacer follows every row, including the last one in each group.
                        Spacer(modifier = Modifier.height(8.dp))
                    }
                }
            }
        }
    }
}
