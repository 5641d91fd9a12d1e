/*
 * Form-building callback for the logo upload: formData invokes it to append the attachment bytes
 * as a single part with the attachment's MIME type.
 */
package com.welsalia.rensaren.data.remote

import com.welsalia.rensaren.data.model.AttachmentFile

import io.ktor.client.request.forms.FormBuilder
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders

// Adds the logo image as the "image" part of a multipart form.
internal class UploadLogoFormLambda(
    private val image: AttachmentFile,
) : (FormBuilder) -> Unit {
    override fun invoke(formData: FormBuilder) {
        formData.append(
            key = "image",
            value = image.bytes,
            headers = Headers.build {
                // The part's filename is fixed regardless of the attachment.
                append(HttpHeaders.ContentDisposition, "filename=\"shop-logo\"")
                append(HttpHeaders.ContentType, image.mimeType)
            },
        )
    }
}
