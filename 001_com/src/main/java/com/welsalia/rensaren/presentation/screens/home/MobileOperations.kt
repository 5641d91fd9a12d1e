/*
 * Builds the mobile Compose screens for demand, expenses and the day book, all driven by one
 * shared BusinessUiState. Each screen is a centred LazyColumn capped at 720 dp, made of
 * string-keyed items: a heading, an optional form or filters, a section header, an error banner,
 * the record rows and an empty state. Form text for demand and expenses lives in rememberSaveable
 * state at screen level and is handed down to the form. onCreate takes a request plus a completion
 * callback, and the expense form uses that callback to clear its fields. The day book groups its
 * entries by the first ten characters of createdAt and puts a dated header above each group.
 */
package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.welsalia.rensaren.data.model.DayBookEntryModel
import com.welsalia.rensaren.data.model.DayBookModel
import com.welsalia.rensaren.data.model.DemandItemModel
import com.welsalia.rensaren.data.model.DemandRequest
import com.welsalia.rensaren.data.model.ExpenseModel
import com.welsalia.rensaren.data.model.ExpenseRequest
import com.welsalia.rensaren.presentation.components.AppListRow
import com.welsalia.rensaren.presentation.components.AppSectionHeader
import com.welsalia.rensaren.presentation.components.AppSurfaceCard
import com.welsalia.rensaren.presentation.components.DukanTextField
import com.welsalia.rensaren.presentation.components.EmptyState
import com.welsalia.rensaren.presentation.components.ErrorBanner
import com.welsalia.rensaren.presentation.components.InlineLoadingIndicator
import com.welsalia.rensaren.presentation.components.PrimaryButton
import com.welsalia.rensaren.presentation.components.SecondaryButton
import com.welsalia.rensaren.presentation.components.ShopObjectArtwork
import com.welsalia.rensaren.presentation.components.ShopObjectVariant
import com.welsalia.rensaren.presentation.screens.business.BusinessUiState
import com.welsalia.rensaren.presentation.theme.MobileDesign
import com.welsalia.rensaren.presentation.util.formatCurrency
import com.welsalia.rensaren.presentation.util.formatDate
import java.util.Locale

/**
 * Lays out a text column that takes the leftover width through weight(1f), with an optional
 * artwork fixed at 80 dp on the right.
 */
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
        // As an example, at a font scale of 1.5 this check fails, the artwork is dropped and the
        // title and subtitle get the whole row.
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
    // These are kept as MutableState objects rather than delegated vars, so the form can both read
    // and write the same values. Quantity starts at "1", so a fresh form can submit at once.
    val productName = rememberSaveable { mutableStateOf("") }
    val quantityText = rememberSaveable { mutableStateOf("1") }
    val customerName = rememberSaveable { mutableStateOf("") }
    val quantity = quantityText.value.toIntOrNull()
    // "3" gives 3 and true, "0" or "-2" give false, and "", "abc" or a value beyond Int range give
    // null from toIntOrNull and so false.
    val canSubmit = quantity?.let { it > 0 } == true

    // imePadding lifts the list above the open keyboard; TopCenter with widthIn keeps the list
    // centred on wide screens.
    Box(modifier = Modifier.fillMaxSize().imePadding(), contentAlignment = Alignment.TopCenter) {
        LazyColumn(
            modifier = Modifier.widthIn(max = 720.dp).fillMaxSize(),
            contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Compose throws on duplicate keys within a LazyColumn, so demand ids must not repeat
            // or match any of these fixed string keys.
            item(key = "heading") { DemandHeading() }
            // Without manage rights the screen is a read-only list with no form.
            if (canManage) item(key = "form") {
                AppSurfaceCard { MobileDemandFormContent(state, productName, canSubmit, quantityText, onCreate, customerName) }
            }
            item(key = "queue") { DemandQueue(state) }
            // The banner sits above the rows, so any demand already loaded stays visible under an
            // error.
            state.error?.let { item(key = "error") { DemandError(it) } }
            items(state.demand, key = { it.id }) { DemandItemRow(it) }
            // The empty state is held back while loading and while an error is shown, so "No
            // demand yet" never appears during a fetch or beside a failure.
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
                // The field values stay in this function and only their setters go down, so the
                // clear-after-save callback inside the form resets this screen's state.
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
            // The loading indicator and the error banner are independent items, so both can show
            // at once.
            if (state.isDayBookLoading) item(key = "loading") { DayBookLoading() }
            state.error?.let { item(key = "error") { DayBookError(it, onRetry, state) } }
            if (book != null) {
                item(key = "range") { DayBookRange(book) }
                item(key = "summary") { DayBookSummary(book) }
                item(key = "list-heading") { DayBookListHeading(book) }
                // Entries whose createdAt share their first ten characters fall into one group,
                // and a null createdAt goes under "unknown". groupBy keeps the order in which keys
                // first appear and the order of entries inside each group, so groups follow the
                // book's own order and are not sorted here.
                val groupedEntries = book.entries.groupBy { it.createdAt?.take(10) ?: "unknown" }
                groupedEntries.forEach { (date, entries) ->
                    item(key = "date:$date") { DayBookDateHeader(date, entries) }
                    // The key pairs source with id, so two entries from different sources that
                    // share an id do not collide. The item content gets the whole group list and
                    // the index rather than the entry itself.
                    itemsIndexed(items = entries, key = { _, it -> "${it.source}:${it.id}" }) { index, _ ->
                        MobileDayBookItemContent(entries, index, onEntryOpen, labelFor)
                    }
                }
                // Unlike the demand and expense screens, an error does not hide this empty state.
                // When no book has loaded yet, neither the list nor the empty state is shown.
                if (book.entries.isEmpty() && !state.isDayBookLoading) item(key = "empty") { DayBookEmpty() }
            }
        }
    }
}

@Composable
private fun DemandHeading() = MobileOperationHeading(
    title = "Demand",
    subtitle = "Products customers asked for, so they can be stocked",
    artwork = ShopObjectVariant.Stock,
)

@Composable
private fun DemandQueue(state: BusinessUiState) =
    AppSectionHeader("Demand queue", "${state.demand.size} requested")

@Composable
private fun DemandError(message: String) = ErrorBanner(message)

@Composable
private fun DemandItemRow(item: DemandItemModel) = MobileOperationRow(
    title = item.productName,
    subtitle = listOfNotNull("Qty ${item.expectedQuantity}", item.customerName, item.categoryName).joinToString(" \u00b7 "),
    trailing = item.status.replaceFirstChar { it.uppercase() },
)

@Composable
private fun DemandEmpty() = EmptyState(
    title = "No demand yet",
    subtitle = "Products customers ask for appear here.",
    icon = Icons.Default.ShoppingCart,
    modifier = Modifier.fillMaxWidth(),
)

/** A quiet drawing that closes the operation lists. */
@Composable
private fun MobileMotif() = Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
    ShopObjectArtwork(variant = ShopObjectVariant.Reports, modifier = Modifier.size(120.dp, 90.dp), subtle = true)
}

@Composable
private fun ExpensesHeading() = MobileOperationHeading(
    title = "Expenses",
    subtitle = "Record what the shop spends and see the list",
    artwork = ShopObjectVariant.Payments,
)

/** Title and amount are required; the payment mode starts as cash. The fields clear once the expense is saved. */
@Composable
private fun ExpenseForm(
    state: BusinessUiState,
    title: String,
    category: String,
    validAmount: Boolean,
    amountText: String,
    onCreate: (ExpenseRequest, () -> Unit) -> Unit,
    onTitleChange: (String) -> Unit,
    onCategoryChange: (String) -> Unit,
    onAmountChange: (String) -> Unit,
) {
    // Payment mode lives only in the form and is not reset by the save callback, so the last mode
    // typed carries over to the next expense.
    var paymentMode by rememberSaveable { mutableStateOf("cash") }
    AppSurfaceCard {
        Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text("Record expense", style = MaterialTheme.typography.titleLarge)
            DukanTextField(title, onTitleChange, "Expense title *", enabled = !state.isSaving, singleLine = true)
            DukanTextField(category, onCategoryChange, "Category", enabled = !state.isSaving, singleLine = true)
            DukanTextField(
                amountText,
                onAmountChange,
                "Amount *",
                isError = amountText.isNotBlank() && !validAmount,
                errorMessage = if (amountText.isNotBlank() && !validAmount) "Enter an amount greater than zero." else null,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                enabled = !state.isSaving,
                singleLine = true,
            )
            DukanTextField(paymentMode, { paymentMode = it }, "Payment mode", enabled = !state.isSaving, singleLine = true)
            PrimaryButton(
                "Add expense",
                {
                    // The second argument is the completion callback. It runs whenever onCreate
                    // chooses to call it, and empties title, category and amount.
                    onCreate(
                        ExpenseRequest(
                            title = title.trim(),
                            category = category.trim(),
                            amount = amountText.toDouble(),
                            paymentMode = paymentMode.trim().ifBlank { "cash" },
                        )
                    ) {
                        onTitleChange("")
                        onCategoryChange("")
                        onAmountChange("")
                    }
                },
                isLoading = state.isSaving,
                enabled = title.isNotBlank() && validAmount,
            )
        }
    }
}

@Composable
private fun ExpensesListHeading(state: BusinessUiState) = AppSectionHeader(
    "Recorded expenses",
    "${state.expenses.size} expenses \u00b7 ${formatCurrency(state.expenses.sumOf { it.amount })}",
)

@Composable
private fun ExpensesError(message: String) = ErrorBanner(message)

@Composable
private fun ExpenseItemRow(expense: ExpenseModel) = MobileOperationRow(
    title = expense.title,
    subtitle = listOf(expense.category, expense.paymentMode.uppercase(Locale.ROOT)).filter { it.isNotBlank() }.joinToString(" \u00b7 "),
    trailing = formatCurrency(expense.amount),
)

@Composable
private fun ExpensesEmpty() = EmptyState(
    title = "No expenses yet",
    subtitle = "Expenses you record appear here.",
    icon = Icons.Default.AccountBalanceWallet,
    modifier = Modifier.fillMaxWidth(),
)

@Composable
private fun DayBookHeading() = MobileOperationHeading(
    title = "Day Book",
    subtitle = "All billing and note transactions for the selected date range",
    artwork = ShopObjectVariant.Bill,
)

@Composable
private fun DayBookFilters(filters: @Composable () -> Unit) = AppSurfaceCard { filters() }

@Composable
private fun DayBookLoading() = InlineLoadingIndicator(Modifier.fillMaxWidth())

@Composable
private fun DayBookError(message: String, onRetry: () -> Unit, state: BusinessUiState) =
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        ErrorBanner(message)
        // Retry is disabled while the day book is loading, so it cannot be pressed again while a
        // load is running.
        SecondaryButton("Retry", onRetry, enabled = !state.isDayBookLoading)
    }

@Composable
private fun DayBookRange(book: DayBookModel) = Text(
    "From ${book.start?.let(::formatDate) ?: "-"} to ${book.end?.let(::formatDate) ?: "-"}",
    color = MaterialTheme.colorScheme.onSurfaceVariant,
    style = MaterialTheme.typography.bodyMedium,
)

/** The book's totals and the count and amount of each type. */
@Composable
internal fun DayBookSummary(book: DayBookModel) {
    val summary = book.summary
    AppSurfaceCard {
        AppSectionHeader("Summary", "${summary.totalEntries} entries \u00b7 ${formatCurrency(summary.totalAmount)}")
        // The six transaction types are always listed in this fixed order, each with its own count
        // and amount.
        listOf(
            "Sale" to summary.sale,
            "Purchase" to summary.purchase,
            "Sale Return" to summary.saleReturn,
            "Purchase Return" to summary.purchaseReturn,
            "Credit Note" to summary.creditNote,
            "Debit Note" to summary.debitNote,
        ).forEach { (label, metric) ->
            AppListRow(title = label, subtitle = "${metric.count} entries", trailing = formatCurrency(metric.amount))
        }
    }
}

@Composable
private fun DayBookListHeading(book: DayBookModel) = AppSectionHeader("Transactions", "${book.entries.size} entries")

@Composable
private fun DayBookDateHeader(date: String, entries: List<DayBookEntryModel>) = Row(
    modifier = Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.SpaceBetween,
    verticalAlignment = Alignment.CenterVertically,
) {
    // The "unknown" group from the grouping step shows "-", because that key is not a date to
    // format.
    Text(if (date == "unknown") "-" else formatDate(date), style = MaterialTheme.typography.titleSmall)
    Text(
        formatCurrency(entries.sumOf { it.amount }),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelMedium,
    )
}

@Composable
private fun DayBookEmpty() = EmptyState(
    title = "No transactions",
    subtitle = "No day book entries found for this date range.",
    icon = Icons.Default.Description,
    modifier = Modifier.fillMaxWidth(),
)

/** One record of the demand or expense list. */
@Composable
private fun MobileOperationRow(title: String, subtitle: String, trailing: String) = Surface(
    modifier = Modifier.fillMaxWidth(),
    shape = MobileDesign.controlShape,
    color = MaterialTheme.colorScheme.surface,
    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
) {
    // A blank subtitle is passed as null, so an expense with an empty category and an empty
    // payment mode shows a title-only row.
    AppListRow(title = title, subtitle = subtitle.ifBlank { null }, trailing = trailing)
}
