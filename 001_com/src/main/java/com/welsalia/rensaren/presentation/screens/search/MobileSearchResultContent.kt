/*
 * Draws one defaulter's search result card into a caller's column. The top row always shows the
 * name, a status badge and a trailing chevron. After that, the card takes one of two branches
 * depending on whether the defaulter is settled. An unsettled defaulter gets a phone line, an
 * amount-due header and metadata rows drawn through the screen's SearchMetadata.
 */
package com.welsalia.rensaren.presentation.screens.search

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Attachment
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Notes
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.welsalia.rensaren.data.model.DefaulterModel
import com.welsalia.rensaren.presentation.components.StatusBadge
import com.welsalia.rensaren.presentation.util.formatDate

/**
 * Content is a member extension on ColumnScope, so a caller needs both this instance and a
 * ColumnScope receiver in scope.
 */
internal class MobileSearchResultContent(
    private val defaulter: DefaulterModel,
    private val screen: SearchScreen
) {
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives this column all the width the chevron leaves, so a long name
                // wraps instead of pushing the chevron off the edge.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(defaulter.name, style = MaterialTheme.typography.titleLarge)
                    StatusBadge(defaulter.status)
                }
                Icon(Icons.Default.ChevronRight, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }

            // A settled defaulter shows only the settled notice, with no phone, amount, note,
            // attachments or date.
            if (defaulter.isSettled()) {
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.CheckCircle, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                    Text("This defaulter has been settled.", style = MaterialTheme.typography.bodyMedium)
                }
            } else {
                Text("Phone: ${defaulter.phone}", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                // The amount header is composed inside a full-width BoxWithConstraints, so it is
                // measured against the card's whole width.
                BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                    asAmountDueHeader(defaulter)
                }
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                // A null or blank note, such as "   ", drops the note row entirely.
                defaulter.note?.takeIf { it.isNotBlank() }?.let {
                    screen.SearchMetadata(Icons.Default.Notes, "Note: $it")
                }
                // This row always appears for unsettled defaulters, reading "Attachments: 0" when
                // the list is empty.
                screen.SearchMetadata(Icons.Default.Attachment, "Attachments: ${defaulter.attachments.size}")
                // The date row is left out when createdAt is null.
                defaulter.createdAt?.let { screen.SearchMetadata(Icons.Default.CalendarToday, "Added date: ${formatDate(it)}") }
            }
        }
    }
}
