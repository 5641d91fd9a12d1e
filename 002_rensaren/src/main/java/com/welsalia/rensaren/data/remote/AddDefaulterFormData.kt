/*
 * Builds the multipart form body for adding a defaulter from one AddDefaulterRequest. Being a
 * (FormBuilder) -> Unit, an instance can be passed wherever a form-building block is expected.
 * Text fields come first, and optional ones that are null or blank are left out. The optional
 * profile image and then each attachment follow as binary parts with filename and content-type
 * headers.
 */
package com.welsalia.rensaren.data.remote

import com.welsalia.rensaren.data.model.AddDefaulterRequest
import io.ktor.client.request.forms.FormBuilder
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders

internal class AddDefaulterFormData(
    private val request: AddDefaulterRequest
) : (FormBuilder) -> Unit {

    override fun invoke(formData: FormBuilder) {
        formData.append("name", request.name)
        // A null or blank address is omitted rather than sent as an empty field, and aadharNumber
        // and panNumber follow the same rule.
        if (!request.address.isNullOrBlank())
            formData.append("address", request.address)

        formData.append("phone", request.phone)
        if (!request.aadharNumber.isNullOrBlank())
            formData.append("aadharNumber", request.aadharNumber)
        if (!request.panNumber.isNullOrBlank())
            formData.append("panNumber", request.panNumber)
        // Only blankness is checked here, since note is used as non-null.
        if (request.note.isNotBlank())
            formData.append("note", request.note)

        // Both amounts are sent as the text their toString gives.
        formData.append("defaultedAmount", request.defaultedAmount.toString())
        formData.append("totalAmountDue", request.totalAmountDue.toString())

        // Profile image (optional)
        request.profileImage?.let { img ->
            formData.append("profileImage", img.bytes, Headers.build {
                append(HttpHeaders.ContentDisposition, """filename="${img.fileName}"""")
                append(HttpHeaders.ContentType, img.mimeType)
            })
        }

        // Attachment files (multiple)
        request.attachments.forEach { file ->
            formData.append("attachments", file.bytes, Headers.build {
                // This runs once per attachment, with every part under the same name, so an empty
                // list adds no parts.
                append(HttpHeaders.ContentDisposition, """filename="${file.fileName}"""")
                append(HttpHeaders.ContentType, file.mimeType)
            })
        }
    }
}
