/*
 * Opens a native load dialog and, once a file is chosen, reads all its bytes. It passes the name,
 * the bytes and a MIME type guessed from the extension to the callback. Unknown extensions map to
 * octet-stream, and a cancelled dialog calls nothing.
 */
package com.welsalia.rensaren.presentation.util

import java.awt.FileDialog
import java.awt.Frame
import java.io.File

class FilePickerLauncher(
    private val onFilePicked: (filename: String, bytes: ByteArray, mimeType: String) -> Unit
) {
    fun launch(mimeTypes: Array<String>) {
        val dialog = FileDialog(null as Frame?, "Select a File", FileDialog.LOAD)
        // The file dialog is modal, so this blocks until it closes; directory and file are read
        // only afterwards.
        dialog.isVisible = true

        val folder = dialog.directory
        val filePath = dialog.file

        if (folder != null && filePath != null) {
            val file = File(folder, filePath)
            val bytes = file.readBytes()
            val mimeType = when (file.extension.lowercase()) {
                "png" -> "image/png"
                "jpg", "jpeg" -> "image/jpeg"
                "pdf" -> "application/pdf"
                else -> "application/octet-stream"
            }
            onFilePicked(file.name, bytes, mimeType)
        }
    }
}
