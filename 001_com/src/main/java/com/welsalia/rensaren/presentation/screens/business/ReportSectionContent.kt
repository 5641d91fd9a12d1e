/*
 * Renders one report row inside a column: a title, summary lines, optional detail lines, and Open
 * and Details buttons. Column order and titles come from the snapshot, while the values come from
 * the row's cells and are formatted by reportCell. The shared detail state switches both the extra
 * lines and the button label. The shared exporting state disables Open while an export runs.
 */
package com.welsalia.rensaren.presentation.screens.business

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.welsalia.rensaren.data.model.ReportRow
import com.welsalia.rensaren.data.model.ReportRun

@Composable
internal fun ColumnScope.ReportSectionContent(
    mobile: Boolean,
    row: ReportRow,
    snapshot: ReportRun,
    detail: MutableState<Boolean>,
    open: () -> Unit,
    exporting: MutableState<Boolean>
) {
    if (mobile) {
        Icon(
            imageVector = Icons.Default.Description,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = MaterialTheme.colorScheme.primary
        )
    }
    val party = row.cells.get("party") ?: ""
    // Falls back to the reference when the row has no party
    val title = party.ifBlank { row.cells.get("reference") ?: "" }
    Text(
        text = title,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleMedium
    )
    // Keeps the snapshot's column order, so a summary line appears only for those of the five
    // listed keys that the snapshot defines.
    val summaryColumns = snapshot.columns.filter {
        listOf("date", "type", "amount", "closing", "reference").contains(
            it.key
        )
    }.iterator()
    while (summaryColumns.hasNext()) {
        val column = summaryColumns.next()
        val cell = row.cells.get(column.key)
        // Columns with a missing or blank cell are skipped, so a row with empty cells shows only
        // its title and buttons.
        if (cell != null && !cell.isBlank()) {
            Text(
                text = column.title + ": " + reportCell(
                    row,
                    column
                ), style = MaterialTheme.typography.bodyMedium
            )
        }
    }
    // The remaining columns are only shown in detail mode
    if (detail.value) {
        // Excludes the summary keys plus party, which feeds the title, so no column is listed
        // twice.
        val detailColumns = snapshot.columns.filter {
            !listOf(
                "party",
                "date",
                "type",
                "amount",
                "closing",
                "reference"
            ).contains(it.key)
        }.iterator()
        while (detailColumns.hasNext()) {
            val column = detailColumns.next()
            val cell = row.cells.get(column.key)
            if (cell != null && !cell.isBlank()) {
                Text(
                    text = column.title + ": " + reportCell(
                        row,
                        column
                    ), style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
    Row {
        TextButton(
            onClick = open,
            enabled = !exporting.value
        ) { Text("Open") }
        // This button stays enabled during an export, so details can still be toggled while Open
        // is disabled.
        TextButton(
            onClick = { detail.value = !detail.value }
        ) { Text(if (detail.value) "Hide details" else "Details") }
    }
}
