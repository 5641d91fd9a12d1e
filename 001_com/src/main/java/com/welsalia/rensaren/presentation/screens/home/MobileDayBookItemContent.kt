/*
 * Renders one day-book entry of a lazy list as a bordered card that hands the entry to onEntryOpen
 * when tapped. Whether the entry can be opened decides both whether the card reacts to taps and
 * how the row content is drawn.
 */
package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.welsalia.rensaren.data.model.DayBookEntryModel
import com.welsalia.rensaren.presentation.theme.MobileDesign

@Composable
internal fun LazyItemScope.MobileDayBookItemContent(
    items: List<DayBookEntryModel>,
    index: Int,
    onEntryOpen: (DayBookEntryModel) -> Unit,
    labelFor: (String) -> String
) {
    // The index must lie within items, otherwise the list lookup throws.
    val entry = items[index]
    // Only bill entries and entries linked to a customer can be opened.
    val navigable = entry.source == "bill" || entry.customerId != null
    Surface(
        onClick = { onEntryOpen(entry) },
        enabled = navigable,
        shape = MobileDesign.controlShape,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    ) {
        DayBookEntryRow(navigable, labelFor, entry)()
    }
}
