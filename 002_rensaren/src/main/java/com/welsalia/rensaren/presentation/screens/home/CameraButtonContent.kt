package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Label of the billing card's camera button: uploading, retake once an image is attached, else capture. */
internal class CameraButtonContent(
    private val isUploadingImage: MutableState<Boolean>,
    private val uploadedCustomerImage: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            when {
                isUploadingImage.value -> "Uploading..."
                uploadedCustomerImage.value != null -> "Retake"
                else -> "Capture"
            }
        )
    }
}
