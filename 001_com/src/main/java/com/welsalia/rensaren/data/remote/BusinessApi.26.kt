package com.welsalia.rensaren.data.remote

import com.welsalia.rensaren.data.model.ActiveSession
import com.welsalia.rensaren.data.model.ApiResponse
import com.welsalia.rensaren.data.model.CustomerModel
import com.welsalia.rensaren.data.model.CustomerRequest
import com.welsalia.rensaren.util.Result
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.plugins.onUpload
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException

class BusinessApi(private val client: HttpClient) {

    companion object {
        private const val BASE_URL = "https://api.shop.example"
    }

    /**
     * Posts the customer as multipart form data and maps the reply, or any failure,
     * to a [Result].
     */
    suspend fun createCustomer(request: CustomerRequest): Result<CustomerModel> = try {
        val response = client.post {
            url("$BASE_URL/api/v1/business/customers")
            onUpload { sent, total -> }
            setBody(
                MultiPartFormDataContent(
                    formData {
                        request.customerName?.let { append("customerName", it) }
                        request.customerNumber?.let { append("customerNumber", it) }
                        request.customerType?.let { append("customerType", it) }
                        // Blank optional fields are left out of the form, while name, number, type
                        // and country are sent whenever they are non-null, even if blank.
                        request.gstNumber
                            ?.takeIf { it.isNotBlank() }
                            ?.let { append("gstNumber", it) }
                        request.description
                            ?.takeIf { it.isNotBlank() }
                            ?.let { append("description", it) }
                        request.buildingNumber
                            ?.takeIf { it.isNotBlank() }
                            ?.let { append("address[buildingNumber]", it) }
                        request.streetAddress
                            ?.takeIf { it.isNotBlank() }
                            ?.let { append("address[streetAddress]", it) }
                        request.postcode
                            ?.takeIf { it.isNotBlank() }
                            ?.let { append("address[postcode]", it) }
                        request.country?.let { append("address[country]", it) }

                        // The photo part is added only when both bytes and MIME type are present;
                        // the filename falls back to "photo".
                        if (request.photoBytes != null && request.photoMimeType != null) {
                            val headers = Headers.build {
                                append(
                                    HttpHeaders.ContentDisposition,
                                    "form-data; name=\"photo\"; filename=\"${request.photoFileName ?: "photo"}\""
                                )
                                append(HttpHeaders.ContentType, request.photoMimeType)
                            }
                            append("photo", request.photoBytes, headers)
                        }
                    }
                )
            )
        }

        val status = response.status.value
        // Every non-2xx status, 5xx included, is rethrown as ClientRequestException so the handler
        // below can parse the error body and keep the real status code.
        if (status !in 200..299) {
            throw ClientRequestException(
                response,
                try {
                    // If the error body cannot be read, an empty text is used so the exception is
                    // still thrown with the response.
                    response.bodyAsText()
                } catch (e: Exception) {
                    ""
                }
            )
        }

        val responseText = response.bodyAsText()
        val apiResponse = appJson.decodeFromString(
            ApiResponse.serializer(CustomerModel.serializer()),
            responseText
        )
        if (apiResponse.isSuccess) {
            Result.Success(apiResponse.data ?: Unit as CustomerModel)
        } else {
            Result.Error(
                apiResponse.message.ifBlank { "Something went wrong" },
                errorCode = apiResponse.errorCode
            )
        }
    } catch (e: CancellationException) {
        // Rethrown before the generic handler so coroutine cancellation propagates instead of
        // becoming a Result.Error.
        throw e
    } catch (e: ClientRequestException) {
        var message = "Request failed"
        var errorCode: String? = null
        var temporaryToken: String? = null
        var activeSessions: List<ActiveSession>? = null
        try {
            // The error body is embedded in the exception message; fall back to reading the response
            val responseText = e.message
                .substringAfter("Text: \"")
                .substringBeforeLast("\"")
                .takeIf { it.isNotEmpty() }
                ?: e.response.bodyAsText()
            val errorResponse = appJson.decodeFromString(JsonObject.serializer(), responseText)
            // A missing or non-primitive "message" keeps the default "Request failed".
            message = errorResponse["message"]?.let { (it as? JsonPrimitive)?.content ?: message } ?: message
            errorCode = errorResponse["errorCode"]?.let { (it as? JsonPrimitive)?.content }
            val dataObj = errorResponse["data"] as? JsonObject
            // temporaryToken and activeSessions are read only from a JSON object under "data"; a
            // non-array activeSessions is treated as absent.
            temporaryToken = dataObj?.get("temporaryToken")?.let { (it as? JsonPrimitive)?.content }
            activeSessions = dataObj?.get("activeSessions")?.let {
                if (it is JsonArray) appJson.decodeFromJsonElement<List<ActiveSession>>(it) else null
            }
        } catch (ex: Exception) {
            // When decoding fails partway, fields already read are kept, but the message is always
            // replaced by this status-based text.
            message = when (e.response.status.value) {
                401 -> "Unauthorized. Please check your credentials."
                403 -> "Access denied."
                404 -> "Resource not found."
                408 -> "Request timed out."
                429 -> "Too many requests. Please try again later."
                else -> "Request failed with status ${e.response.status.value}"
            }
        }
        Result.Error(message, e.response.status.value, errorCode, temporaryToken, activeSessions)
    } catch (e: ServerResponseException) {
        // Reported as 500 whatever the actual 5xx status was.
        Result.Error("Server error. Please try again later.", 500)
    } catch (e: Exception) {
        Napier.e("API Error: ${e.message}", e, "ApiClient")
        // Timeout types are matched before IOException because SocketTimeoutException and
        // ConnectTimeoutException are IOException subclasses and would otherwise get the generic
        // network message.
        val friendlyMessage = when (e) {
            is ConnectTimeoutException,
            is SocketTimeoutException,
            is HttpRequestTimeoutException -> "Request timed out. Please check your internet connection."
            is IOException -> "Network error. Please check your connection."
            is CancellationException -> "Request was cancelled."
            else -> "An unexpected error occurred. Please try again."
        }
        Result.Error(friendlyMessage)
    }
}
