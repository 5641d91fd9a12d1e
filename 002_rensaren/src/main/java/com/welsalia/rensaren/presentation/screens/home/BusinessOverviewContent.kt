/*
 * Draws a rounded card filled with a primary-to-secondary theme gradient, holding a title, a
 * one-line subtitle and a row of two translucent badges. One badge takes the product and bill list
 * sizes from the business state, and the other takes the defaulter list size from the home state.
 * The card only reads list sizes and changes no state. Because it is an extension on ColumnScope,
 * callers must place it inside a Column.
 */
package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Badge
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welsalia.rensaren.presentation.screens.business.BusinessUiState

@Composable
internal fun ColumnScope.BusinessOverviewContent(
    businessState: BusinessUiState,
    defaulterState: HomeUiState
) {
    val colorScheme = MaterialTheme.colorScheme
    // With no start or end given, the linear gradient runs diagonally across the whole box, from
    // its top-left to its bottom-right.
    val glowBrush = Brush.linearGradient(
        listOf(
            colorScheme.primary,
            colorScheme.secondary
        )
    )

    // The background comes before the padding, so the gradient fills the full rounded area and the
    // 18dp inset applies only to the content.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(brush = glowBrush, shape = RoundedCornerShape(22.dp))
            .padding(18.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                text = "Business Overview",
                style = MaterialTheme.typography.headlineSmall,
                color = MaterialTheme.colorScheme.onPrimary,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = "Track billing, stock movement, demand, staff costs, and defaulter activity from one workspace.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.92f)
            )
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // White at 0.18 alpha lets the gradient show through the badge while keeping it
                // visible against it.
                Badge(
                    containerColor = Color.White.copy(alpha = 0.18f),
                    contentColor = MaterialTheme.colorScheme.onPrimary
                ) {
                    BusinessBadgeContent(businessState)
                }
                Badge(containerColor = Color.White.copy(alpha = 0.18f), contentColor = MaterialTheme.colorScheme.onPrimary) {
                    DefaulterBadgeContent(defaulterState)
                }
            }
        }
    }
}

// Counts of the loaded products and bills.
@Composable
private fun BusinessBadgeContent(businessState: BusinessUiState) {
    // For example, 3 products and 12 bills give "3 products · 12 bills".
    Text("${businessState.products.size} products · ${businessState.bills.size} bills")
}

// Number of defaulters loaded (owners only; the list stays empty for staff).
@Composable
private fun DefaulterBadgeContent(defaulterState: HomeUiState) {
    // Only the list size is shown, so an empty list reads "0 defaulters".
    Text("${defaulterState.defaulters.size} defaulters")
}
