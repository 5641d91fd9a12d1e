/*
 * Builds the multipart registration form from one RegisterRequest as a (FormBuilder) -> Unit
 * block. Account fields go as text parts: a blank email is dropped, and a null consentVersion
 * falls back to a fixed string. Shop name, address and optional GST number are assembled by hand
 * into one JSON object string, with each value escaped first. The shop image and establishment
 * certificate are optional binary parts whose filename and type fall back to fixed defaults.
 */
package com.welsalia.rensaren.data.remote

import com.welsalia.rensaren.data.model.RegisterRequest
import io.ktor.client.request.forms.FormBuilder
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders

internal class RegisterFormData(
    private val request: RegisterRequest
) : (FormBuilder) -> Unit {

    override fun invoke(formData: FormBuilder) {
        formData.append("name", request.name)
        formData.append("phone", request.phone)
        formData.append("otp", request.otp)
        if (!request.email.isNullOrBlank()) formData.append("email", request.email)
        formData.append("password", request.password)
        // The Boolean goes as the text "true" or "false".
        formData.append("consentAccepted", request.consentAccepted.toString())
        formData.append("consentVersion", request.consentVersion ?: "2025-02-28")

        // Shop details sent as a JSON string
        val shopJson = buildString {
            append("""{"name":"${escapeJson(request.shopName.toString())}","address":"${escapeJson(request.shopAddress.toString())}"""")
            if (!request.gstNumber.isNullOrBlank()) {
                // The leading comma is valid because the address entry always precedes it, so the
                // object holds two or three keys.
                append(""","gstNumber":"${escapeJson(request.gstNumber.toString())}"""")
            }
            append("}")
        }
        formData.append("shop", shopJson)

        // Shop image (optional)
        request.shopImageBytes?.let { bytes ->
            formData.append("shopImage", bytes, Headers.build {
                // With no name or type given, the part is labelled as a JPEG.
                append(HttpHeaders.ContentDisposition, """filename="${request.shopImageFileName ?: "shop-image.jpg"}"""")
                append(HttpHeaders.ContentType, request.shopImageMimeType ?: "image/jpeg")
            })
        }

        request.establishmentCertBytes?.let { bytes ->
            formData.append("establishmentCertificate", bytes, Headers.build {
                // With no name or type given, the part is labelled as a PDF.
                append(HttpHeaders.ContentDisposition, """filename="${request.establishmentCertFileName ?: "cert.pdf"}"""")
                append(HttpHeaders.ContentType, request.establishmentCertMimeType ?: "application/pdf")
            })
        }
    }

    // Escapes characters that would otherwise break the JSON string literal
    private fun escapeJson(value: String): String =
        value.replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("\t", "\\t")
}
