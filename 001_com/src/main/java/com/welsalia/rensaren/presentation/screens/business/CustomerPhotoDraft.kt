/*
 * Keeps one Compose-observable AttachmentFile, null until assigned, in a ViewModel so the value
 * outlives recomposition and configuration changes.
 */
package com.welsalia.rensaren.presentation.screens.business

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel

import com.welsalia.rensaren.data.model.AttachmentFile

internal class CustomerPhotoDraft : ViewModel() {
    val attachment = mutableStateOf<AttachmentFile?>(null)
}
