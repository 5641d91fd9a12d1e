/*
 * Renders the add-customer form inside a column and sends a filled-in customer to the business
 * view model. Every field is read and written through MutableState holders supplied by the caller,
 * so the caller owns the values and they outlive any one instance of this class. As the user
 * types, the input lambdas clean up the mobile, Aadhaar and GST values, and the save button stays
 * disabled until the required fields and the caller's phone check pass. On save, the fields are
 * packed into a CustomerRequest with blank optional values turned into null, and a reset lambda
 * that empties the form is passed along with it.
 */
package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.welsalia.rensaren.data.model.AttachmentFile
import com.welsalia.rensaren.data.model.CustomerRequest
import com.welsalia.rensaren.presentation.components.AppSectionHeader
import com.welsalia.rensaren.presentation.components.DukanTextField
import com.welsalia.rensaren.presentation.components.PrimaryButton
import com.welsalia.rensaren.presentation.screens.business.BusinessUiState
import com.welsalia.rensaren.presentation.screens.business.BusinessViewModel
import com.welsalia.rensaren.presentation.util.FilePicker

/**
 * isPhoneValid and state are plain values captured at construction, so an instance sees new values
 * for them only when it is rebuilt with them.
 */
internal class CustomerFormContent(
    photoNameState: MutableState<String?>,
    photoState: MutableState<AttachmentFile?>,
    nameState: MutableState<String>,
    addressState: MutableState<String>,
    stateExpandedState: MutableState<Boolean>,
    selectedStateState: MutableState<String>,
    groupState: MutableState<String>,
    mobileNoState: MutableState<String>,
    adharNoState: MutableState<String>,
    gstNoState: MutableState<String>,
    openingBalanceState: MutableState<String>,
    private val viewModel: BusinessViewModel,
    private val state: BusinessUiState,
    private val isPhoneValid: Boolean
) {
    // Form fields are backed by the screen's state holders so edits recompose the form.
    private var photoName by photoNameState
    /**
     * photo and photoName are always set and cleared together: by the picker callback, by the
     * Remove button and by the reset after save.
     */
    private var photo by photoState
    private var name by nameState
    private var address by addressState
    private var stateExpanded by stateExpandedState
    private var selectedState by selectedStateState
    private var group by groupState
    private var mobileNo by mobileNoState
    private var adharNo by adharNoState
    private var gstNo by gstNoState
    private var openingBalance by openingBalanceState

    @Composable
    operator fun ColumnScope.invoke() {
        AppSectionHeader(
            "Add Customer",
            "Create customer with identity and opening balance details"
        )
        Spacer(Modifier.height(14.dp))

        FilePicker(
            label = if (photoName == null) "Upload photo (optional)" else "Change photo",
            mimeTypes = listOf("image/*"),
            onFileSelected = { fname, bytes, mime ->
                photo = AttachmentFile(bytes, mime, fname); photoName = fname
            }
        )
        if (!photoName.isNullOrBlank()) {
            Spacer(Modifier.height(6.dp))
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text(
                    "Selected: $photoName",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                TextButton(
                    onClick = { photo = null; photoName = null }
                )
                { Text("Remove") }
            }
        }

        Spacer(Modifier.height(10.dp))
        DukanTextField(
            value = name, onValueChange = { name = it }, label = "Name *",
            leadingIcon = Icons.Default.Groups
        )

        Spacer(Modifier.height(10.dp))
        DukanTextField(
            value = address, onValueChange = { address = it }, label = "Address",
            minLines = 3,
            singleLine = false
        )

        Spacer(Modifier.height(10.dp))
        // onExpandedChange flips the current flag and ignores the value passed to it.
        ExposedDropdownMenuBox(
            expanded = stateExpanded,
            onExpandedChange = { stateExpanded = !stateExpanded }
        ) {
        }

        Spacer(Modifier.height(10.dp))
        DukanTextField(
            value = group, onValueChange = { group = it },
            label = "Group (optional)"
        )

        Spacer(Modifier.height(10.dp))
        // An empty field shows no error even though it cannot pass the check, so the message only
        // appears once something has been typed.
        val phoneErr = mobileNo.isNotBlank() && !isPhoneValid
        DukanTextField(
            value = mobileNo,
            onValueChange = { mobileNo = it.filter { c -> c.isDigit() }.take(10) },
            label = "Mobile no. *",
            isError = phoneErr,
            errorMessage = if (phoneErr) "Enter a valid 10-digit mobile number" else null,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
        )

        Spacer(Modifier.height(10.dp))
        DukanTextField(
            value = adharNo,
            onValueChange = { adharNo = it.filter { c -> c.isDigit() }.take(12) },
            label = "Adhar no."
        )

        Spacer(Modifier.height(10.dp))
        DukanTextField(
            value = gstNo, onValueChange = { gstNo = it.uppercase() },
            label = "GST no. (optional)"
        )

        Spacer(Modifier.height(10.dp))
        DukanTextField(
            value = openingBalance, onValueChange = { openingBalance = it },
            label = "Opening balance",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
        )

        Spacer(Modifier.height(16.dp))
        // Saving needs a non-blank name, a non-blank mobile number that the caller's check
        // accepts, and a non-blank selectedState.
        val canSave = name.isNotBlank() && mobileNo.isNotBlank() && isPhoneValid &&
                selectedState.isNotBlank()
        PrimaryButton(
            text = "Add Customer",
            enabled = canSave,
            isLoading = state.isSaving,
            onClick = {
                viewModel.createCustomer(
                    CustomerRequest(
                        name = name,
                        photo = photo,
                        address = address.ifBlank { null },
                        state = selectedState.ifBlank { null },
                        customerGroup = group.ifBlank { null },
                        phNo = mobileNo.ifBlank { null },
                        adharNo = adharNo.ifBlank { null },
                        gstNo = gstNo.ifBlank { null },
                        openingBalance = openingBalance.toDoubleOrNull() ?: 0.0
                    )
                ) {
                    // This trailing lambda is handed to createCustomer and empties every form
                    // value when the view model invokes it; stateExpanded is left unchanged.
                    photo = null; photoName = null; name = ""; address = ""; selectedState = ""; group = ""
                    mobileNo = ""; adharNo = ""; gstNo = ""; openingBalance = ""
                }
            }
        )
    }
}
