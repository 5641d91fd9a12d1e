/*
 * Remembers a CameraManager keyed on onResult, so a new callback instance yields a new manager.
 */
package com.welsalia.rensaren.presentation.util

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
fun rememberCameraManager(onResult: (fileName: String, bytes: ByteArray, mimeType: String?) -> Unit): CameraManager {
    return remember(onResult) { CameraManager(onResult) }
}
