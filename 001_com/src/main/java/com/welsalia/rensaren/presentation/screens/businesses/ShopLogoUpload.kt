/*
 * Reports a logo upload's outcome through Compose state holders, moving the returned data into the
 * shared business context on success.
 */
package com.welsalia.rensaren.presentation.screens.businesses

import androidx.compose.runtime.MutableState
import com.welsalia.rensaren.data.model.AttachmentFile
import com.welsalia.rensaren.data.remote.BusinessesApi
import com.welsalia.rensaren.util.BusinessContext
import com.welsalia.rensaren.util.Result

/** Uploads the picked image as the shop logo, refreshes the profile and always clears the busy flag. */
internal suspend fun uploadShopLogo(
    api: BusinessesApi,
    businessId: String,
    bytes: ByteArray,
    mime: String,
    name: String,
    context: BusinessContext,
    message: MutableState<String?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // The bytes, MIME type and name travel as one AttachmentFile.
        when (val logo = api.uploadLogo(businessId, AttachmentFile(bytes, mime, name))) {
            is Result.Success -> {
                context.refreshProfile(logo.data)
                message.value = "Shop logo updated."
            }
            is Result.Error -> {
                error.value = logo.message
            }
            else -> {
                // Covers any Result subtype besides Success and Error.
                error.value = "Unable to update the logo. Please retry."
            }
        }
    } finally {
        // Runs even if the upload throws or the coroutine is cancelled; message and error are not
        // reset here.
        busy.value = false
    }
}
