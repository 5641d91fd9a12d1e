package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.welsalia.rensaren.data.model.DayBookEntryModel
import com.welsalia.rensaren.presentation.components.AppSurfaceCard
import com.welsalia.rensaren.presentation.components.ErrorBanner
import com.welsalia.rensaren.presentation.components.InlineLoadingIndicator
import com.welsalia.rensaren.presentation.screens.business.BusinessUiState
import com.welsalia.rensaren.presentation.screens.business.BusinessViewModel
import com.welsalia.rensaren.presentation.screens.business.DatePickerDialogField
import com.welsalia.rensaren.presentation.theme.LocalMobileDesign
import com.welsalia.rensaren.presentation.util.statementToday

/**
 * The day book of a date range (today at first): the range pickers, the totals per type and the
 * entries grouped by date. The book loads whenever the range changes; an end date before the start
 * shows the range error instead and loads nothing. onEntryOpen gets the entries that can be opened.
 */
@Composable
internal fun HomeScreen.DayBookContent(
    state: BusinessUiState,
    businessViewModel: BusinessViewModel,
    onEntryOpen: (DayBookEntryModel) -> Unit,
) {
    val today = remember { statementToday() }
    val startDate = rememberSaveable { mutableStateOf(state.dayBookStart ?: today) }
    val endDate = rememberSaveable { mutableStateOf(state.dayBookEnd ?: today) }
    val activePicker = remember { mutableStateOf<HomeScreen.OutstandingDateField?>(null) }
    // ISO dates compare in calendar order as plain strings.
    val dateRangeError = if (endDate.value < startDate.value) "End date cannot be before the start date." else null
    LaunchedEffect(startDate.value, endDate.value) {
        if (dateRangeError == null) businessViewModel.loadDayBook(startDate.value, endDate.value)
    }
    val book = state.dayBook.takeIf { dateRangeError == null }

    if (LocalMobileDesign.current) {
        MobileDayBookContent(
            state = state.copy(dayBook = book),
            filters = {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    DateDisplayField("Start date", startDate.value, { activePicker.value = HomeScreen.OutstandingDateField.START }, Modifier.weight(1f))
                    DateDisplayField("End date", endDate.value, { activePicker.value = HomeScreen.OutstandingDateField.END }, Modifier.weight(1f))
                }
                dateRangeError?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            },
            onRetry = { businessViewModel.loadDayBook(startDate.value, endDate.value) },
            labelFor = { type -> dayBookTypeLabel(type) },
            onEntryOpen = onEntryOpen,
        )
    } else {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item { DayBookItem(dateRangeError, this@DayBookContent, startDate, activePicker, endDate) }
            if (state.isDayBookLoading) item { InlineLoadingIndicator(Modifier.fillMaxWidth()) }
            state.error?.let { error -> item { ErrorBanner(error) } }
            book?.let { dayBook ->
                item { DayBookSummary(dayBook) }
                item { AppSurfaceCard { DayBookEntriesLambda(dayBook, this@DayBookContent, onEntryOpen)(this) } }
            }
        }
    }

    val picker = activePicker.value
    DatePickerDialogField(
        title = if (picker == HomeScreen.OutstandingDateField.END) "End date" else "Start date",
        initialDate = if (picker == HomeScreen.OutstandingDateField.END) endDate.value else startDate.value,
        visible = picker != null,
        onDismiss = { activePicker.value = null },
        onConfirm = { date ->
            if (picker == HomeScreen.OutstandingDateField.END) endDate.value = date else startDate.value = date
            activePicker.value = null
        },
    )
}

/** The display name of a day book entry type. */
internal fun HomeScreen.dayBookTypeLabel(type: String): String = when (type) {
    "sale" -> "Sale"
    "purchase" -> "Purchase"
    "sale_return" -> "Sale Return"
    "purchase_return" -> "Purchase Return"
    "credit_note" -> "Credit Note"
    "debit_note" -> "Debit Note"
    else -> type.replace('_', ' ').replaceFirstChar { it.uppercase() }
}

/** The icon of a day book entry type, as the matching module shows it. */
internal fun HomeScreen.dayBookTypeIcon(type: String): ImageVector = when (type) {
    "sale" -> Icons.AutoMirrored.Filled.ReceiptLong
    "purchase", "purchase_return" -> Icons.Default.Storefront
    "sale_return" -> Icons.Default.ShoppingCart
    else -> Icons.Default.Description
}
