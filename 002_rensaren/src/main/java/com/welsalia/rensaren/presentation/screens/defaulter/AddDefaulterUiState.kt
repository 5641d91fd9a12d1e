package com.welsalia.rensaren.presentation.screens.defaulter

import com.welsalia.rensaren.data.model.AttachmentFile
import com.welsalia.rensaren.data.model.DefaulterModel

/**
 * UI state for Add Defaulter screen.
 */
data class AddDefaulterUiState(
    val name: String = "",
    val address: String = "",
    val phone: String = "",
    val aadharNumber: String = "",
    val panNumber: String = "",
    val note: String = "",
    val defaultedAmount: String = "",
    val totalAmountDue: String = "",
    val profileImage: AttachmentFile? = null,
    val attachments: List<AttachmentFile> = emptyList(),
    val isLoading: Boolean = false,
    val error: String? = null,
    val isSuccess: Boolean = false,
    val addedDefaulter: DefaulterModel? = null,
    // Validation errors
    val nameError: String? = null,
    val phoneError: String? = null,
    val aadharError: String? = null,
    val panError: String? = null,
    val defaultedAmountError: String? = null,
    val totalAmountError: String? = null
)
