/*
 * Lists the salary records in state.staff and, for users allowed to manage payroll, shows a form
 * above them to add one. The form's four text fields are held here in rememberSaveable state and
 * passed to SalaryRecordsContentLambda together with the view model, which uses them. Loading,
 * error and saving flags all come from BusinessUiState. The small label and button composables
 * supply the form's field labels and the content of its save button.
 */
package com.welsalia.rensaren.presentation.screens.staff

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welsalia.rensaren.presentation.components.AppListRow
import com.welsalia.rensaren.presentation.components.AppSectionHeader
import com.welsalia.rensaren.presentation.components.ErrorBanner
import com.welsalia.rensaren.presentation.components.InlineLoadingIndicator
import com.welsalia.rensaren.presentation.screens.business.BusinessUiState
import com.welsalia.rensaren.presentation.screens.business.BusinessViewModel
import com.welsalia.rensaren.presentation.theme.LocalMobileDesign
import com.welsalia.rensaren.presentation.util.formatCurrency
import com.welsalia.rensaren.util.SharedPrefs
import org.koin.compose.koinInject

/**
 * The business's salary records (state.staff): the form to add one, for users who may manage
 * payroll, above the list of staff with their role and monthly salary.
 */
@Composable
fun SalaryRecordsContent(state: BusinessUiState, viewModel: BusinessViewModel) {
    // Whether the mobile layout is in use, passed on to the form.
    val mobile = LocalMobileDesign.current
    val prefs = koinInject<SharedPrefs>()
    // rememberSaveable keeps what has been typed in the form when the state is saved and restored.
    val name = rememberSaveable { mutableStateOf("") }
    val phone = rememberSaveable { mutableStateOf("") }
    val role = rememberSaveable { mutableStateOf("") }
    val salary = rememberSaveable { mutableStateOf("") }

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item { AppSectionHeader("Salary records", "Staff with their role and monthly salary") }
        // The form item is added only when prefs.can("payroll.manage") is true. Users without that
        // permission see only the list.
        if (prefs.can("payroll.manage")) item {
            OutlinedCard(Modifier.fillMaxWidth()) {
                // The lambda is built with the form's state and then invoked with the card's
                // ColumnScope.
                SalaryRecordsContentLambda(state, mobile, prefs, viewModel, name, phone, role, salary)(this)
            }
        }
        state.error?.let { item { ErrorBanner(it) } }
        // The empty text appears only when not loading. The record rows below are still added
        // while loading.
        if (state.isLoading) item { InlineLoadingIndicator(Modifier.fillMaxWidth()) }
        else if (state.staff.isEmpty()) item {
            Text("No salary records yet.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The subtitle joins the present parts: role "Cook" with phone 9000000000 gives "Cook ·
        // +91 9000000000". With no role, only the phone part is shown.
        items(state.staff, key = { it.id }) { member ->
            AppListRow(
                title = member.name,
                subtitle = listOfNotNull(member.role, member.phone?.let { "+91 $it" }).joinToString(" \u00b7 "),
                trailing = "${formatCurrency(member.salary)} / month",
            )
        }
    }
}

/**
 * The Name and Monthly salary labels show an asterisk, while Mobile number and Role do not.
 */
@Composable
internal fun SalaryNameLabel() = Text("Name *")

@Composable
internal fun SalaryPhoneLabel() = Text("Mobile number")

@Composable
internal fun SalaryRoleLabel() = Text("Role")

@Composable
internal fun SalarySalaryLabel() = Text("Monthly salary *")

@Composable
internal fun SalarySaveButtonContent(state: BusinessUiState) {
    // While a save runs, an 18 dp spinner replaces the text so the button keeps a small size.
    if (state.isSaving) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
    else Text("Save salary record")
}
