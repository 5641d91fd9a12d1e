/*
 * Writes report bytes to disk, either to a temporary file that is then opened with the desktop's
 * default application (share) or to a path the user picks in a Swing save dialog. Dialogs run on
 * the Swing dispatcher and file work on the IO dispatcher. Bytes go to a sibling .part file first,
 * which is then moved over the destination. The result is a status message, or null when the user
 * cancels.
 */
package com.welsalia.rensaren.presentation.util

import java.awt.Desktop
import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import javax.swing.JFileChooser
import javax.swing.JOptionPane
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext

class ReportFileManager {
    /**
     * Cancelling the dialog or declining replacement yields null before anything is written;
     * errors from writing or moving propagate to the caller.
     */
    suspend fun save(
        bytes: ByteArray,
        name: String,
        mime: String,
        share: Boolean,
        label: String = "Report"
    ): String? {
        val safeName = safeReportFileName(name)
        val file = if (share) {
            withContext(Dispatchers.IO) {
                // The suffix is whatever follows the last dot of the cleaned name: "sales.pdf"
                // gives ".pdf", while "report", having no dot, gives ".report".
                File.createTempFile(
                    "dukan_report_",
                    ".${safeName.substringAfterLast('.')}"
                ).also { it.deleteOnExit() }
            }
        } else {
            withContext(Dispatchers.Swing) {
                val chooser = JFileChooser().apply {
                    selectedFile = File(System.getProperty("user.home"), safeName)
                    dialogTitle = "Save ${label.lowercase()}"
                }
                // A null from this block reaches the elvis below, which returns from save.
                if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) return@withContext null
                val selected = chooser.selectedFile
                if (selected.exists() && JOptionPane.showConfirmDialog(
                        null,
                        "Replace ${selected.name}?",
                        "Confirm replacement",
                        JOptionPane.YES_NO_OPTION
                    ) != JOptionPane.YES_OPTION
                ) return@withContext null
                selected
            }
        } ?: return null

        withContext(Dispatchers.IO) {
            val destination = file.toPath().toAbsolutePath()
            val parent = destination.parent
            // Creating the .part file beside the destination keeps the move on one file system,
            // which an atomic move requires.
            val temporary = Files.createTempFile(
                parent,
                ".dukan-report-",
                ".part"
            )
            try {
                Files.newOutputStream(temporary).use { output -> output.write(bytes) }
                // Prefer an atomic replace; fall back to a plain replace where the file system lacks it.
                try {
                    Files.move(
                        temporary,
                        destination,
                        StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING
                    )
                } catch (_: AtomicMoveNotSupportedException) {
                    Files.move(
                        temporary,
                        destination,
                        StandardCopyOption.REPLACE_EXISTING
                    )
                }
            } finally {
                // After a successful move the temporary path is gone, so this only removes a
                // leftover when writing or moving failed.
                Files.deleteIfExists(temporary)
            }
        }
        // Only shared files are opened; a file saved through the dialog is just written.
        if (share && Desktop.isDesktopSupported() && Desktop.getDesktop()
                .isSupported(Desktop.Action.OPEN)
        ) {
            withContext(Dispatchers.IO) { Desktop.getDesktop().open(file) }
        }
        return "$label saved to ${file.absolutePath}"
    }
}
