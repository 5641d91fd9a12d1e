/*
 * Lays out the personal-information part of the add-defaulter form inside a caller's Column: a
 * section header, a profile photo picker, then name, address, phone, Aadhar and PAN fields
 * separated by fixed spacers. Each field reads its text and error from the shared
 * AddDefaulterUiState and sends every edit straight to the matching AddDefaulterViewModel handler.
 * The view model therefore owns all values and validation, while this function only renders them.
 * The header and photo picker come from the AddDefaulterScreen instance passed in.
 */
package com.welsalia.rensaren.presentation.screens.defaulter

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.welsalia.rensaren.data.model.AttachmentFile
import com.welsalia.rensaren.presentation.components.DukanTextField

/**
 * As a ColumnScope extension it must be called inside a Column, whose children stack vertically.
 * Reading uiState.value here subscribes this scope to state changes, so each update in the view
 * model recomposes the fields with fresh values and errors.
 */
@Composable
internal fun ColumnScope.DefaulterFormSection(
    screen: AddDefaulterScreen,
    viewModel: AddDefaulterViewModel,
    uiState: State<AddDefaulterUiState>,
) {

    screen.SectionHeader("Personal Information", Icons.Default.Person)
    // The picker below wraps the picked name, bytes and MIME type into one AttachmentFile, and
    // removal sets the image to null. The remove lambda is held by remember(viewModel), so the
    // same instance survives recompositions until the view model changes.
    Spacer(modifier = Modifier.height(16.dp))

    // ── Profile photo ─────────────────────────────────────────────────────────
    screen.ProfilePhotoPicker(
        attachment        = uiState.value.profileImage,
        onImagePicked     = { name, bytes, mime ->
            viewModel.setProfileImage(AttachmentFile(bytes = bytes, mimeType = mime, fileName = name))
        },
        onRemoveAttachment = remember(viewModel) { { viewModel.setProfileImage(null) } },
    )

    // The name error shows only while nameError is non-null, so clearing the message in the view
    // model also clears the error state. Words capitalization and the Next action then move focus
    // to the address field.
    Spacer(modifier = Modifier.height(16.dp))

    // ── Name ──────────────────────────────────────────────────────────────────
    DukanTextField(
        value          = uiState.value.name,
        onValueChange  = { viewModel.onNameChange(it) },
        label          = "Full Name *",
        leadingIcon    = Icons.Default.Person,
        isError        = uiState.value.nameError != null,
        errorMessage   = uiState.value.nameError,
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.Words,
            imeAction = ImeAction.Next
        )
    )
    // Address binds no error, so it is never marked invalid here. With singleLine false and
    // maxLines 3, it grows to at most three visible lines.
    Spacer(modifier = Modifier.height(14.dp))

    // ── Address (Optional) ────────────────────────────────────────────────────
    DukanTextField(
        value          = uiState.value.address,
        onValueChange  = { viewModel.onAddressChange(it) },
        label          = "Address (Optional)",
        placeholder    = "Street, City, State...",
        leadingIcon    = Icons.Default.LocationOn,
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.Sentences,
            imeAction = ImeAction.Next
        ),
        maxLines       = 3,
        singleLine     = false
    )
    // The Phone keyboard type only picks the input method; typed text still reaches onPhoneChange
    // unfiltered, and phoneError decides validity.
    Spacer(modifier = Modifier.height(14.dp))

    // ── Phone ─────────────────────────────────────────────────────────────────
    DukanTextField(
        value          = uiState.value.phone,
        onValueChange  = { viewModel.onPhoneChange(it) },
        label          = "Phone Number *",
        leadingIcon    = Icons.Default.Phone,
        isError        = uiState.value.phoneError != null,
        errorMessage   = uiState.value.phoneError,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Next)
    )
    // Aadhar is labelled optional yet binds aadharError, so the view model can still flag a value
    // the user enters.
    Spacer(modifier = Modifier.height(14.dp))

    // ── Aadhar Number (Optional) ──────────────────────────────────────────────
    DukanTextField(
        value          = uiState.value.aadharNumber,
        onValueChange  = { viewModel.onAadharChange(it) },
        label          = "Aadhar Number (Optional)",
        placeholder    = "12-digit Aadhar",
        isError        = uiState.value.aadharError != null,
        errorMessage   = uiState.value.aadharError,
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Number,
            imeAction = ImeAction.Next
        )
    )
    // Characters capitalization asks the keyboard for capitals to match the placeholder format,
    // but pasted lowercase text is not changed here.
    Spacer(modifier = Modifier.height(14.dp))

    // ── PAN Number (Optional) ─────────────────────────────────────────────────
    DukanTextField(
        value          = uiState.value.panNumber,
        onValueChange  = viewModel::onPanChange,
        label          = "PAN Number (Optional)",
        placeholder    = "e.g. ABCDE1234F",
        isError        = uiState.value.panError != null,
        errorMessage   = uiState.value.panError,
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.Characters,
            imeAction = ImeAction.Next
        )
    )

    // The larger 24 dp gap closes the section and separates it from whatever the caller places
    // next in the same Column.
    Spacer(modifier = Modifier.height(24.dp))

}
