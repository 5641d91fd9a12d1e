/*
 * Wraps a Material 3 ListItem so each optional part appears only when given: a leading icon in the
 * primary colour, a supporting Column with the subtitle and a bodySmall extra line, and a
 * labelLarge trailing text that is dropped when blank.
 */
package com.welsalia.rensaren.presentation.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One list row: icon, title, subtitle (plus an optional extra line) and a trailing text. The row
 * is clickable only when onClick is given.
 */
@Composable
fun AppListRow(
    title: String,
    subtitle: String?,
    leadingIcon: ImageVector? = null,
    trailing: String? = null,
    supportingText: String? = null,
    onClick: (() -> Unit)? = null,
) {
    // The transparent container lets the surface behind show through. Without onClick no clickable
    // modifier is added, so the row gives no ripple or pointer feedback.
    ListItem(
        headlineContent = { Text(title) },
        modifier = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier,
        supportingContent = if (subtitle != null || supportingText != null) {
            {
                Column {
                    subtitle?.let { Text(it) }
                    supportingText?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                }
            }
        } else {
            // Passing null instead of an empty Column leaves the supporting slot out, so a
            // title-only row lays out as one line.
            null
        },
        leadingContent = leadingIcon?.let { { Icon(it, contentDescription = null, tint = MaterialTheme.colorScheme.primary) } },
        trailingContent = trailing?.takeIf(String::isNotBlank)?.let { { Text(it, style = MaterialTheme.typography.labelLarge) } },
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
    )
}
