/*
 * Renders an "add salary record" form as a callable class whose four text fields read and write
 * MutableState holders supplied by the caller, so the typed values live outside this composable.
 * Each edit is trimmed or filtered before it is stored, and every field plus the button is
 * disabled while state.isSaving is true. The Save button turns raw strings into a StaffRequest,
 * hands it to viewModel.createStaff, and passes a callback that clears all four fields.
 */
package com.welsalia.rensaren.presentation.screens.staff

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.welsalia.rensaren.data.model.StaffRequest
import com.welsalia.rensaren.presentation.screens.business.BusinessUiState
import com.welsalia.rensaren.presentation.screens.business.BusinessViewModel
import com.welsalia.rensaren.presentation.theme.MobileDesign
import com.welsalia.rensaren.util.SharedPrefs

// Body of the outlined card holding the "add salary record" form.
internal class SalaryRecordsContentLambda(
    private val state: BusinessUiState,
    private val mobile: Boolean,
    private val prefs: SharedPrefs,
    private val viewModel: BusinessViewModel,
    private val name: MutableState<String>,
    private val phone: MutableState<String>,
    private val role: MutableState<String>,
    private val salary: MutableState<String>
) {
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("Add salary record", style = MaterialTheme.typography.titleMedium)
            // Names are cut to 100 characters as they are typed, so pasted text longer than that
            // is silently shortened.
            OutlinedTextField(
                value = name.value,
                onValueChange = { name.value = it.take(100) },
                label = { SalaryNameLabel() },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.isSaving
            )
            // Every non-digit character is dropped before the 10-character cut, so "+91 98765" is
            // stored as "9198765".
            OutlinedTextField(
                value = phone.value,
                onValueChange = { phone.value = it.filter(Char::isDigit).take(10) },
                label = { SalaryPhoneLabel() },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.isSaving,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
            )
            // Role is capped at 80 characters; a blank role is replaced with "Staff" only when the
            // request is built.
            OutlinedTextField(
                value = role.value,
                onValueChange = { role.value = it.take(80) },
                label = { SalaryRoleLabel() },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.isSaving
            )
            // Salary text is stored unfiltered, so letters can be entered; the button's enabled
            // check is what rejects them.
            OutlinedTextField(
                value = salary.value,
                onValueChange = { salary.value = it },
                label = { SalarySalaryLabel() },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.isSaving,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
            )
            // Building the request sends a blank phone as null, a blank role as "Staff" and
            // unparsable salary text as 0.0, although the enabled check already blocks unparsable
            // salary.
            Button(
                onClick = {
                    viewModel.createStaff(StaffRequest(
                        name = name.value.trim(),
                        phone = phone.value.takeIf(String::isNotBlank),
                        role = role.value.ifBlank { "Staff" },
                        salary = salary.value.toDoubleOrNull() ?: 0.0
                    )) {
                        // This callback resets the form and runs only when createStaff invokes it.
                        name.value = ""
                        phone.value = ""
                        role.value = ""
                        salary.value = ""
                    }
                },
                modifier = if (mobile) Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp) else Modifier,
                // Saving needs a verified user, a name of at least two characters,
                // an empty or valid mobile number and a finite, non-negative salary.
                enabled = !state.isSaving && prefs.isUserVerified &&
                    name.value.trim().length >= 2 &&
                    (phone.value.isBlank() ||
                        Regex("^[6-9]\\d{9}$").matches(phone.value)) &&
                    salary.value.toDoubleOrNull()?.let {
                        it.isFinite() && it >= 0.0
                    } == true,
                shape = if (mobile)
                    MobileDesign.controlShape
                else
                    ButtonDefaults.shape
            ) {
                // The label is drawn from the current state, so it can change while a save is in
                // progress.
                SalarySaveButtonContent(state = state)
            }
        }
    }
}
