/*
 * Draws a fixed vertical header: a 40.dp icon tinted with the theme's primary colour, a headline
 * title and a muted subtitle, with gaps of 12.dp and 8.dp between them.
 */
package com.welsalia.rensaren.presentation.screens.auth

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/**
 * Header of the compact auth pages: icon, title and one line of explanation.
 */
@Composable
fun AuthIntro(icon: ImageVector, title: String, subtitle: String) {
    Column {
        // With a null contentDescription, accessibility services skip the icon and rely on the
        // title text.
        Icon(icon, contentDescription = null, modifier = Modifier.size(40.dp), tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.height(12.dp))
        Text(title, style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(8.dp))
        Text(subtitle, style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The 24.dp gap is part of the header, so whatever the parent places next sits 24.dp below
        // the subtitle.
        Spacer(Modifier.height(24.dp))
    }
}
