/*
 * Renders a divider and a row of Delete and Edit buttons for a transaction, with an inline loading
 * indicator below the row while busy. Each button appears only when its flag allows it. Both are
 * disabled when the caller passes enabled = false or while busy. Clicks go straight to the onEdit
 * and onDelete callbacks supplied by the caller.
 */
package com.welsalia.rensaren.presentation.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun TransactionActionButtons(
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    enabled: Boolean = true,
    busy: Boolean = false,
    canEdit: Boolean = true,
    canDelete: Boolean = true
) {
    // With neither action allowed, nothing is emitted, not even the divider, so the caller gets no
    // empty section.
    if (!canEdit && !canDelete) return

    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        HorizontalDivider()

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            if (canDelete) {
                // Delete draws its content in the error color. The border switches to
                // outlineVariant under the same enabled && !busy test as the button, so it dims
                // along with the content. With weight(1f) on both buttons, a lone button fills the
                // row and a pair splits it evenly, each at least 52dp tall.
                OutlinedButton(
                    onClick = onDelete,
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 52.dp),
                    enabled = enabled && !busy,
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
                    border = BorderStroke(
                        1.dp,
                        if (enabled && !busy) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.outlineVariant
                    )
                ) {
                    DeleteActionLabel()
                }
            }

            if (canEdit) {
                Button(
                    onClick = onEdit,
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 52.dp),
                    enabled = enabled && !busy
                ) {
                    EditActionLabel()
                }
            }
        }

        // The indicator is added under the row rather than replacing it, so the buttons stay in
        // place but inactive while busy.
        if (busy) {
            InlineLoadingIndicator(Modifier.fillMaxWidth())
        }
    }
}

// Button labels: icon then text, laid out by the button's own Row.
@Composable
private fun DeleteActionLabel() {
    // The icon has no content description; the Text that follows gives the button its readable
    // label.
    Icon(Icons.Default.Delete, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text("Delete")
}

@Composable
private fun EditActionLabel() {
    // Same layout as the delete label: an 18dp icon, an 8dp gap, then the text.
    Icon(Icons.Default.Edit, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text("Edit")
}
