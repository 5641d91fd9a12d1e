/*
 * Acts as a camera fallback by letting the user pick an image in an AWT file dialog, then passing
 * its name, bytes and MIME type to onResult on the background thread.
 */
package com.welsalia.rensaren.presentation.util

import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import kotlin.concurrent.thread

class CameraManager(private val onResult: (String, ByteArray, String?) -> Unit) {
    fun launch() {
        thread {
            val dialog = FileDialog(null as Frame?, "Select a Photo (Camera Fallback)", FileDialog.LOAD)
            dialog.file = "*.jpg;*.png;*.jpeg"
            dialog.isVisible = true
            
            val dir = dialog.directory
            val file = dialog.file
            // Cancelling leaves these null, so nothing is reported.
            if (dir != null && file != null) {
                val selectedFile = File(dir, file)
                val bytes = selectedFile.readBytes()
                val ext = selectedFile.extension.lowercase()
                // Only png gives image/png; jpeg or any other extension gives image/jpeg.
                val mimeType = when (ext) {
                    "png" -> "image/png"
                    else -> "image/jpeg"
                }
                onResult(selectedFile.name, bytes, mimeType)
            }
        }
    }
}
