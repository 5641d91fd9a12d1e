package com.welsalia.rensaren.data.remote

import com.welsalia.rensaren.data.model.AttachmentFile
import io.ktor.client.request.forms.FormBuilder
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders

/**
 * Fills the multipart form used when saving a customer: every field as a text
 * part, plus the optional photo as a binary part.
 */
internal class SaveCustomerFormLambda(
    private val fields: Map<String, String>,
    private val photo: AttachmentFile?,
) : (FormBuilder) -> Unit {
    override fun invoke(formData: FormBuilder) {
        fields.forEach { (key, value) -> formData.append(key, value) }
        // Without a photo, only the text fields are sent.
        photo?.let { file ->
            formData.append(
                key = "photo",
                value = file.bytes,
                headers = Headers.build {
                    // Quotes become underscores so a name like a"b.jpg cannot end the quoted value
                    // early; it is sent as a_b.jpg.
                    append(HttpHeaders.ContentDisposition, "filename=\"${file.fileName.replace("\"", "_")}\"")
                    append(HttpHeaders.ContentType, file.mimeType)
                },
            )
        }
    }
}
