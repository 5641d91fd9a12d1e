/*
 * Wraps raw bytes as an AttachmentFile only when the size is within the limit and the leading
 * bytes match one of three image signatures. The MIME type comes from whichever signature matches
 * first.
 */
package com.welsalia.rensaren.presentation.util

import com.welsalia.rensaren.data.model.AttachmentFile

private fun unsignedByteAt(bytes: ByteArray, index: Int): Int = bytes[index].toInt() and 0xFF

/** Detects the image type from the file's magic bytes; returns null for empty, oversized or unsupported data. */
fun imageAttachment(
    name: String,
    bytes: ByteArray,
    maxBytes: Int,
): AttachmentFile? {
    // A size exactly equal to maxBytes is still accepted, and an empty array is rejected before
    // any byte is read.
    if (bytes.isEmpty() || bytes.size > maxBytes) return null
    val mime =
        when {
            bytes.size >= 3 &&
                    unsignedByteAt(bytes, 0) == 0xFF &&
                    unsignedByteAt(bytes, 1) == 0xD8 &&
                    unsignedByteAt(bytes, 2) == 0xFF -> "image/jpeg"
            bytes.size >= 8 &&
                    bytes.take(8).map { it.toInt() and 0xFF } ==
                        listOf(0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A) -> "image/png"
            // Bytes 4 to 7 are skipped. Only the four-byte tags at offsets 0 and 8 are compared.
            bytes.size >= 12 &&
                    bytes.copyOfRange(0, 4).decodeToString() == "RIFF" &&
                    bytes.copyOfRange(8, 12).decodeToString() == "WEBP" -> "image/webp"
            else -> return null
        }
    return AttachmentFile(bytes = bytes, mimeType = mime, fileName = name)
}
