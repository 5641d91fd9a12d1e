package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.welsalia.rensaren.data.model.DayBookEntryModel
import com.welsalia.rensaren.data.model.DemandRequest
import com.welsalia.rensaren.data.model.ExpenseRequest
import com.welsalia.rensaren.presentation.components.ShopObjectArtwork
import com.welsalia.rensaren.presentation.components.ShopObjectVariant
import com.welsalia.rensaren.presentation.screens.business.BusinessUiState

@Composable
internal fun MobileOperationHeading(
    title: String,
    subtitle: String,
    artwork: ShopObjectVariant,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(title, style = MaterialTheme.typography.headlineSmall)
            Text(
                subtitle,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // The artwork is shown only while the keyboard is closed and the font scale is moderate.
        val hideArtworkForKeyboard = WindowInsets.ime.getBottom(LocalDensity.current) != 0
        // At exactly 1.3 font scale the artwork still shows; above that it is hidden.
        if (!hideArtworkForKeyboard && LocalDensity.current.fontScale <= 1.3f) {
            ShopObjectArtwork(variant = artwork, modifier = Modifier.size(80.dp))
        }
    }
}

@Composable
internal fun MobileDemandContent(
    state: BusinessUiState,
    canManage: Boolean,
    onCreate: (DemandRequest, () -> Unit) -> Unit,
) {
    // rememberSaveable keeps the draft fields across configuration changes and state restoration.
    var productName by rememberSaveable { mutableStateOf("") }
    var quantityText by rememberSaveable { mutableStateOf("1") }
    val quantity = quantityText.toIntOrNull()
    // Submission needs a parsable, positive whole number. Blank text, "0", negative values and
    // numbers beyond Int range all leave it disabled.
    val canSubmit = quantity?.let { it > 0 } == true

    // imePadding lifts the list above the keyboard so the form fields stay reachable while typing.
    Box(modifier = Modifier.fillMaxSize().imePadding(), contentAlignment = Alignment.TopCenter) {
        LazyColumn(
            modifier = Modifier.widthIn(max = 720.dp).fillMaxSize(),
            contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            item(key = "heading") { DemandHeading() }
            if (canManage) item(key = "form") {
                DemandForm(
                    state, productName, canSubmit, quantityText, onCreate,
                    { productName = it },
                    { quantityText = it },
                )
            }
            item(key = "queue") { DemandQueue(state) }
            state.error?.let { item(key = "error") { DemandError(it) } }
            // Demand ids must be unique within the list, because they become LazyColumn keys.
            items(state.demand, key = { it.id }) { DemandItemRow(it) }
            // The empty placeholder appears only once loading has finished without an error, so it
            // never sits beside an error message or a loading state.
            if (state.demand.isEmpty() && !state.isLoading && state.error == null) item(key = "empty") { DemandEmpty() }
            item(key = "motif") { MobileMotif() }
        }
    }
}

@Composable
internal fun MobileExpensesContent(
    state: BusinessUiState,
    canManage: Boolean,
    onCreate: (ExpenseRequest, () -> Unit) -> Unit,
) {
    var title by rememberSaveable { mutableStateOf("") }
    var category by rememberSaveable { mutableStateOf("") }
    var amountText by rememberSaveable { mutableStateOf("") }
    val amount = amountText.toDoubleOrNull()
    val canSubmit = amount != null && amount.isFinite() && amount > 0

    Box(modifier = Modifier.fillMaxSize().imePadding(), contentAlignment = Alignment.TopCenter) {
        LazyColumn(
            modifier = Modifier.widthIn(max = 720.dp).fillMaxSize(),
            contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            item(key = "heading") { ExpensesHeading() }
            if (canManage) item(key = "form") {
                ExpenseForm(
                    state, title, category, canSubmit, amountText, onCreate,
                    { title = it },
                    { category = it },
                    { amountText = it },
                )
            }
            item(key = "list-heading") { ExpensesListHeading(state) }
            state.error?.let { item(key = "error") { ExpensesError(it) } }
            items(state.expenses, key = { it.id }) { ExpenseItemRow(it) }
            if (state.expenses.isEmpty() && !state.isLoading && state.error == null) item(key = "empty") { ExpensesEmpty() }
            item(key = "motif") { MobileMotif() }
        }
    }
}

@Composable
internal fun MobileDayBookContent(
    state: BusinessUiState,
    filters: @Composable () -> Unit,
    onRetry: () -> Unit,
    labelFor: (String) -> String,
    onEntryOpen: (DayBookEntryModel) -> Unit,
) {
    val book = state.dayBook
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        LazyColumn(
            modifier = Modifier.widthIn(max = 720.dp).fillMaxSize(),
            contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            item(key = "heading") { DayBookHeading() }
            item(key = "filters") { DayBookFilters(filters) }
            if (state.isDayBookLoading) item(key = "loading") { DayBookLoading() }
            state.error?.let { item(key = "error") { DayBookError(it, onRetry, state) } }
            if (book != null) {
                item(key = "range") { DayBookRange(book) }
                item(key = "summary") { DayBookSummary(book) }
                item(key = "list-heading") { DayBookListHeading(book) }
                // Entries are grouped by the first ten characters of createdAt, and entries with
                // no createdAt share the "unknown" group. groupBy keeps keys in first-seen order
                // and entries in list order, and each key appears once, so every "date:" header
                // key is unique.
                val groupedEntries = book.entries.groupBy { it.createdAt?.take(10) ?: "unknown" }
                groupedEntries.forEach { (date, entries) ->
                    item(key = "date:$date") { DayBookDateHeader(date, entries) }
                    // LazyColumn rejects duplicate keys, so the key pairs source with id. That way
                    // entries from different sources with the same id do not collide.
                    items(items = entries, key = { "${it.source}:${it.id}" }) {
                        DayBookEntryRow(it, onEntryOpen, labelFor)
                    }
                }
                // This check only runs when a book exists. Unlike the other screens, an error does
                // not suppress it.
                if (book.entries.isEmpty() && !state.isDayBookLoading) item(key = "empty") { DayBookEmpty() }
            }
        }
    }
}
