/*
 * Renders the body of a consent prompt: an explanatory paragraph, an agreement checkbox with its
 * label, and an optional error line. The checkbox state is hoisted: the caller supplies isChecked
 * and receives every toggle through onCheckedChange, so the caller must feed the new value back
 * for the box to change. The mobile flag switches between a scrollable, whole-row-tappable layout
 * and a plain layout where only the checkbox itself reacts.
 */
package com.welsalia.rensaren.presentation.screens.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

@Composable
fun ConsentDialogContent(mobile : Boolean, isChecked: Boolean, onCheckedChange: (Boolean) -> Unit, errorMessage : String?) {
    // Vertical scrolling is added only when mobile is true, so content taller than the available
    // height can scroll there; otherwise the column is laid out unscrolled.
    Column(
        modifier = if (mobile) Modifier.verticalScroll(rememberScrollState()) else Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Please confirm you agree to RensaRen Terms & Conditions, Privacy Policy, and Service Policies before completing your registration.",
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(Modifier.height(12.dp))
        Row(
            // On mobile the whole row toggles the checkbox
            modifier = if (mobile)
                Modifier
                    .fillMaxWidth()
                    .toggleable(
                        value = isChecked,
                        role = Role.Checkbox,
                        onValueChange = onCheckedChange
                    )
            else Modifier,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // On mobile the checkbox gets a null handler, so it is not clickable on its own and
            // the row's toggleable handles the tap instead. On non-mobile only the box itself
            // responds, and tapping the label text does nothing.
            Checkbox(
                checked = isChecked,
                onCheckedChange = if (mobile) null else onCheckedChange
            )
            Spacer(Modifier.width(8.dp))
            Text(
                "I agree to the Terms, Privacy Policy, and Service Policies.",
                style = if (mobile) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.bodySmall
            )
        }
        // Null, empty and whitespace-only messages all hide the error line. The check also lets
        // errorMessage be used as a non-null String inside the block.
        if (!errorMessage.isNullOrBlank()) {
            Text(
                text = errorMessage,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.padding(start = 8.dp, top = 4.dp)
            )
        }
    }
}
