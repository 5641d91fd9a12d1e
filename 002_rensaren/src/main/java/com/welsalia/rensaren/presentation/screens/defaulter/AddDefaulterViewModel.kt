/*
 * Keeps the add-defaulter form as one immutable state object in a StateFlow, which the screen
 * observes and changes only through the handler methods. Each field handler filters the raw input,
 * stores it and clears that field's error. submit first runs validate, which writes every field
 * error into the state and reports whether none were set; only then does it send the request to
 * the repository on viewModelScope. The repository result is folded back into the state as
 * loading, success or error values.
 */
package com.welsalia.rensaren.presentation.screens.defaulter

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.welsalia.rensaren.data.model.AddDefaulterRequest
import com.welsalia.rensaren.data.model.AttachmentFile
import com.welsalia.rensaren.data.repository.DefaulterRepository
import com.welsalia.rensaren.presentation.util.isValidAadhar
import com.welsalia.rensaren.presentation.util.isValidPAN
import com.welsalia.rensaren.presentation.util.isValidPhone
import com.welsalia.rensaren.util.Result

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AddDefaulterViewModel(
    private val defaulterRepository: DefaulterRepository
) : ViewModel() {

    /**
     * Every write goes through update, which swaps in a modified copy; the read-only uiState view
     * keeps screens from writing the state directly.
     */
    private val _uiState = MutableStateFlow(AddDefaulterUiState())
    val uiState: StateFlow<AddDefaulterUiState> = _uiState.asStateFlow()

    fun onNameChange(v: String)            = update { it.copy(name = v, nameError = null) }
    fun onAddressChange(v: String)         = update { it.copy(address = v) }
    fun onNoteChange(v: String)            = update { it.copy(note = v) }

    fun onPhoneChange(v: String) {
        // Rejected input is dropped, not trimmed: typing "98765a" or an eleventh digit leaves the
        // stored phone unchanged.
        if (v.length <= 10 && v.all { it.isDigit() }) update { it.copy(phone = v, phoneError = null) }
    }

    fun onAadharChange(v: String) {
        if (v.length <= 12 && v.all { it.isDigit() }) update { it.copy(aadharNumber = v, aadharError = null) }
    }

    fun onPanChange(v: String) {
        // Only length is filtered here; the PAN pattern itself is checked in validate, and letters
        // are stored uppercased.
        if (v.length <= 10) update { it.copy(panNumber = v.uppercase(), panError = null) }
    }

    fun onDefaultedAmountChange(v: String) {
        if (v.isEmpty() || v.matches(Regex("^\\d*\\.?\\d*$")))
            update { it.copy(defaultedAmount = v, defaultedAmountError = null) }
    }

    fun onTotalAmountChange(v: String) {
        if (v.isEmpty() || v.matches(Regex("^\\d*\\.?\\d*$")))
            update { it.copy(totalAmountDue = v, totalAmountError = null) }
    }

    fun setProfileImage(file: AttachmentFile)  = update { it.copy(profileImage = file) }
    fun removeProfileImage()                   = update { it.copy(profileImage = null) }

    fun addAttachment(file: AttachmentFile) {
        val current = _uiState.value.attachments
        // At most five attachments are kept; once five are stored, further files are ignored
        // without notice.
        if (current.size < 5) update { it.copy(attachments = current + file) }
    }

    fun removeAttachment(index: Int) {
        val current = _uiState.value.attachments.toMutableList()
        // An out-of-range index leaves the list unchanged.
        if (index in current.indices) {
            current.removeAt(index)
            update { it.copy(attachments = current) }
        }
    }

    private fun validate(): Boolean {
        val s = _uiState.value
        val nameError           = if (s.name.length < 2) "Name must be at least 2 characters" else null
        val phoneError          = when {
            s.phone.isBlank()       -> "Phone number is required"
            !s.phone.isValidPhone()  -> "Enter valid 10-digit phone number"
            else                    -> null
        }
        val aadharError         = if (!s.aadharNumber.isValidAadhar()) "Aadhar must be 12 digits" else null
        val panError            = if (!s.panNumber.isValidPAN()) "Invalid PAN number format (e.g. ABCDE1234F)" else null
        val defaultedAmountError = when {
            s.defaultedAmount.isBlank()                              -> "Defaulted amount is required"
            s.defaultedAmount.toDoubleOrNull() == null               -> "Enter valid amount"
            (s.defaultedAmount.toDoubleOrNull() ?: 0.0) <= 0.0       -> "Enter valid amount"
            else                                                     -> null
        }
        val totalAmountError    = when {
            s.totalAmountDue.isBlank()                               -> "Total amount due is required"
            s.totalAmountDue.toDoubleOrNull() == null                -> "Enter valid amount"
            (s.totalAmountDue.toDoubleOrNull() ?: 0.0) <= 0.0        -> "Enter valid amount"
            else                                                     -> null
        }
        // All six errors are written together, so fields that now pass lose any earlier message.
        update { it.copy(
            nameError            = nameError,
            phoneError           = phoneError,
            aadharError          = aadharError,
            panError             = panError,
            defaultedAmountError = defaultedAmountError,
            totalAmountError     = totalAmountError
        ) }
        return listOf(nameError, phoneError, aadharError, panError, defaultedAmountError, totalAmountError).all { it == null }
    }

    fun submit() {
        // Invalid input stops here with its errors already in the state, and no loading flag is
        // raised.
        if (!validate()) return
        val s = _uiState.value
        viewModelScope.launch {
            update { it.copy(isLoading = true, error = null) }
            val result = defaulterRepository.addDefaulter(
                AddDefaulterRequest(
                    name            = s.name,
                    address         = s.address.ifBlank { null },
                    phone           = s.phone,
                    aadharNumber    = s.aadharNumber.ifBlank { null },
                    panNumber       = s.panNumber.ifBlank { null },
                    note            = s.note,
                    defaultedAmount = s.defaultedAmount.toDouble(),
                    totalAmountDue  = s.totalAmountDue.toDouble(),
                    profileImage    = s.profileImage,
                    attachments     = s.attachments
                )
            )
            // Result variants other than Success and Error leave the state untouched.
            when (result) {
                is Result.Success -> update { it.copy(isLoading = false, isSuccess = true, addedDefaulter = result.data) }
                is Result.Error   -> update { it.copy(isLoading = false, error = result.message) }
                else              -> Unit
            }
        }
    }

    fun clearError() = update { it.copy(error = null) }

    /**
     * Computes the new state from the current value and stores it in place of the old one.
     */
    private fun update(block: (AddDefaulterUiState) -> AddDefaulterUiState) {
        _uiState.value = block(_uiState.value)
    }
}
