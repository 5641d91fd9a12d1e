/*
 * Draws a semibold titleMedium heading and, when subtitle is not null, a muted bodySmall line
 * under it.
 */
package com.welsalia.rensaren.presentation.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Section title with an optional line of secondary text under it.
 */
@Composable
fun AppSectionHeader(
    title: String,
    subtitle: String? = null,
) {
    // spacedBy puts the 2 dp gap only between children, so a header without a subtitle gets no
    // extra space.
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        subtitle?.let {
            Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
