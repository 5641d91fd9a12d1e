package com.welsalia.rensaren.presentation.screens.businesses

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welsalia.rensaren.data.model.BusinessSummary
import com.welsalia.rensaren.presentation.components.DukanTextField

/**
 * Mobile body of the switcher: the same list, search, Manage and Retry rules as the wide layout in
 * BusinessSwitcherDialogContent, in a lazy list.
 */
@Composable
internal fun MobileBusinessList(
    businesses: List<BusinessSummary>,
    activeId: String,
    loading: Boolean,
    locked: Boolean,
    canSwitch: Boolean,
    error: String?,
    search: String,
    onSearchChange: (String) -> Unit,
    onRetry: () -> Unit,
    canManage: Boolean,
    onManage: (BusinessSummary) -> Unit,
    onSwitch: (BusinessSummary) -> Unit,
    modifier: Modifier = Modifier,
) {
    val filtered = businesses.filter { it.shop.name.contains(search.trim(), ignoreCase = true) }
    LazyColumn(
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (!canSwitch) {
            item { Text("Please wait for the current save to finish.", color = MaterialTheme.colorScheme.error) }
        }
        item {
            Text(
                "Each business keeps its own records. Choose the business you want to work in.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        if (businesses.size > 5) {
            item { DukanTextField(search, onSearchChange, "Search businesses", Modifier.fillMaxWidth(), leadingIcon = Icons.Default.Search) }
        }
        if (loading) {
            item {
                Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            }
        } else {
            if (filtered.isEmpty() && error == null) {
                item { Text(if (businesses.isEmpty()) "No businesses found." else "No businesses match this name.") }
            }
            items(filtered, key = { it.id }) { business ->
                Column {
                    BusinessRow(business, business.id == activeId, canSwitch && !locked, { onSwitch(business) })
                    // Manage shows under the active business when the user owns it.
                    if (business.id == activeId && business.accessRole == "owner") {
                        TextButton({ onManage(business) }, enabled = !locked && canManage) { Text("Manage") }
                    }
                }
            }
        }
        error?.let {
            item {
                Column {
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
                    TextButton(onRetry, enabled = !loading) { Text("Retry") }
                }
            }
        }
    }
}
