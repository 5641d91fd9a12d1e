/*
 * Draws the body of a ledger statement card: a range header with share and download actions, start
 * and end date fields, a clear button beside a net balance card, and status lines. All mutable
 * state comes in as MutableState objects owned by the caller. Buttons write into those states, and
 * the reads of .value during composition make this body redraw when they change. The export
 * actions build a payload from the current values, pass it to documentManager, and store the
 * returned message and error for the status line at the bottom.
 */
package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.IosShare
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.welsalia.rensaren.data.model.CustomerLedgerEntryModel
import com.welsalia.rensaren.data.model.CustomerLedgerModel
import com.welsalia.rensaren.presentation.components.SecondaryButton
import com.welsalia.rensaren.presentation.util.OutstandingLedgerDocumentManager
import com.welsalia.rensaren.util.SharedPrefs

/**
 * Holds every input as a constructor value so that invoke can be called as a composable. The
 * Double totals and filteredEntries are fixed for this instance, while the MutableState fields are
 * shared with the caller and change across recompositions.
 */
internal class ReportsContentCardBody(
    private val screen: HomeScreen,
    private val dateRangeError: String?,
    private val filteredEntries: List<CustomerLedgerEntryModel>,
    private val startDateState: MutableState<String>,
    private val endDateState: MutableState<String>,
    private val documentManager: OutstandingLedgerDocumentManager,
    private val ledger: CustomerLedgerModel,
    private val sharedPrefs: SharedPrefs,
    private val totalYouGave: Double,
    private val totalYouGot: Double,
    private val periodNetChange: Double,
    private val exportMessageState: MutableState<String?>,
    private val exportErrorState: MutableState<String?>,
    private val activePickerState: MutableState<HomeScreen.OutstandingDateField?>,
) {
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The text column takes weight 1f, so it fills whatever width the two action buttons
            // leave after they take their natural size.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = "Statement range",
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // The label comes from screen.buildOutstandingRangeLabel using the raw date
                    // strings, which are empty after Clear.
                    Text(
                        text = screen.buildOutstandingRangeLabel(
                            startDateState.value,
                            endDateState.value,
                        ),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The action is disabled whenever dateRangeError is non-null, so no export
                    // starts while the range is invalid. The payload is built inside the click
                    // handler, so it uses the date states and totals as they stand at the moment
                    // of the click.
                    screen.SmallActionButton(Icons.Default.IosShare, "Share", enabled = dateRangeError == null) {
                        val result = documentManager.sharePdf(
                            buildDocumentPayload(
                                ledger,
                                sharedPrefs,
                                totalYouGave,
                                totalYouGot,
                                periodNetChange,
                                filteredEntries,
                                startDateState,
                                endDateState,
                            ),
                        )
                        // The message and the error are both overwritten on every attempt. A
                        // failure after a success therefore replaces the old message, and a
                        // success clears an earlier error, provided the result returns null or
                        // blank for the unused one.
                        exportMessageState.value = result.message
                        exportErrorState.value = result.error
                    }
                    // This does the same as Share but calls downloadPdf. The status handling is
                    // identical, so the two actions share the status line below.
                    screen.SmallActionButton(Icons.Default.Download, "Download", enabled = dateRangeError == null) {
                        val result = documentManager.downloadPdf(
                            buildDocumentPayload(
                                ledger,
                                sharedPrefs,
                                totalYouGave,
                                totalYouGot,
                                periodNetChange,
                                filteredEntries,
                                startDateState,
                                endDateState,
                            ),
                        )
                        exportMessageState.value = result.message
                        exportErrorState.value = result.error
                    }
                }
            }

            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Clicking a date field only records which field is active in activePickerState,
                // START here and END below. The date itself is not changed here.
                screen.DateDisplayField(
                    label = "Start date",
                    value = startDateState.value,
                    onClick = { activePickerState.value = HomeScreen.OutstandingDateField.START },
                    modifier = Modifier.weight(1f),
                )
                screen.DateDisplayField(
                    label = "End date",
                    value = endDateState.value,
                    onClick = { activePickerState.value = HomeScreen.OutstandingDateField.END },
                    modifier = Modifier.weight(1f),
                )
            }

            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Clear empties both dates and both export status values in a single handler. It
                // is enabled while at least one date is non-blank. For example, start "" and end "
                // " leave it disabled, because whitespace counts as blank.
                SecondaryButton(
                    text = "Clear",
                    onClick = {
                        startDateState.value = ""
                        endDateState.value = ""
                        exportMessageState.value = null
                        exportErrorState.value = null
                    },
                    modifier = Modifier.weight(0.85f),
                    enabled = startDateState.value.isNotBlank() ||
                        endDateState.value.isNotBlank(),
                )
                // With weights 0.85 and 1.15 out of 2.0, the balance card gets about 57.5% of the
                // width left after the 10dp gap, and Clear gets about 42.5%.
                Card(
                    modifier = Modifier.weight(1.15f),
                    shape = RoundedCornerShape(14.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surfaceVariant,
                    ),
                ) {
                    // A ReportsNetBalanceContent is built from the two totals and invoked right
                    // away with this Card's ColumnScope as its receiver.
                    ReportsNetBalanceContent(totalYouGave, totalYouGot)(this)
                }
            }

            // A range error takes the place of the entry count, so the count never appears next to
            // an error message.
            if (dateRangeError != null) {
                Text(
                    text = dateRangeError,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                // The count is the size of filteredEntries as passed in. An empty list shows "0
                // entries in selected range".
                Text(
                    text = "${filteredEntries.size} entries in selected range",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // An export error is shown in place of the success message.
            when {
                !exportErrorState.value.isNullOrBlank() -> {
                    Text(
                        text = exportErrorState.value.orEmpty(),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // A blank string counts as absent for both values. If both are null or blank, no
                // status line is drawn.
                !exportMessageState.value.isNullOrBlank() -> {
                    Text(
                        text = exportMessageState.value.orEmpty(),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}
