/*
 * Shows a Compose button that opens the file dialog through a remembered FilePickerLauncher.
 * Compact mode shows only an attach-file icon, with the label as its content description.
 */
package com.welsalia.rensaren.presentation.util

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
fun rememberFilePickerLauncher(
    onFilePicked: (filename: String, bytes: ByteArray, mimeType: String) -> Unit
): FilePickerLauncher {
    // Keyed on the callback: a new lambda instance creates a new launcher, while an unchanged
    // reference reuses the old one.
    return remember(onFilePicked) {
        FilePickerLauncher(onFilePicked)
    }
}

@Composable
fun FilePicker(
    label: String,
    allowedTypes: List<String>,
    onFilePicked: (filename: String, bytes: ByteArray, mimeType: String) -> Unit,
    compact: Boolean = false
) {
    val launcher = rememberFilePickerLauncher(onFilePicked)
    if (compact) {
        // Converts allowedTypes to an array on each click before launching.
        IconButton(onClick = { launcher.launch(allowedTypes.toTypedArray()) }) {
            Icon(Icons.Default.AttachFile, contentDescription = label)
        }
    } else {
        Button(onClick = { launcher.launch(allowedTypes.toTypedArray()) }) {
            Text(label)
        }
    }
}
