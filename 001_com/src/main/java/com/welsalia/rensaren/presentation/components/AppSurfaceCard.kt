/*
 * Puts screen content in a full-width card. Its shape follows LocalMobileDesign:
 * MobileDesign.controlShape when true, the theme's large shape otherwise.
 */
package com.welsalia.rensaren.presentation.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welsalia.rensaren.presentation.theme.LocalMobileDesign
import com.welsalia.rensaren.presentation.theme.MobileDesign

/**
 * Full-width surface card; content is laid out in a padded Column.
 */
@Composable
fun AppSurfaceCard(content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = if (LocalMobileDesign.current) MobileDesign.controlShape else MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) {
        // The padding sits on the inner Column, so the card spans the full width while its
        // children keep cardPadding from the edges. The padding is the same in both design modes;
        // only the shape changes.
        Column(modifier = Modifier.padding(MobileDesign.cardPadding), content = content)
    }
}
