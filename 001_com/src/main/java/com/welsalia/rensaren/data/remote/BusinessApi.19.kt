package com.welsalia.rensaren.data.remote

import com.welsalia.rensaren.data.model.ActiveSession
import com.welsalia.rensaren.data.model.ApiResponse
import com.welsalia.rensaren.data.model.CustomerLedgerEntryModel
import com.welsalia.rensaren.data.model.LedgerEntryRequest
import com.welsalia.rensaren.util.Result
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement

class BusinessApi(private val client: HttpClient) {

    /**
     * Posts one ledger entry for the customer. It returns a Result instead of throwing, except on
     * cancellation.
     */
    suspend fun createLedgerEntry(
        customerId: String,
        request: LedgerEntryRequest
    ): Result<CustomerLedgerEntryModel> {
        return try {
            val response = client.post("https://api.example/api/v1/business/customers/$customerId/ledger") {
                // Text-only entries are sent as JSON.
                if (request.photos.isEmpty()) {
                    contentType(ContentType.Application.Json)
                    setBody(request)
                } else {
                    // Only construct a MultiPartFormDataContent boundary if photos are actually attached.
                    setBody(MultiPartFormDataContent(formData {
                        append("description", request.description)
                        append("date", request.date)
                        append("amount", request.amount.toString())
                        append("type", request.type)
                        // Every photo is appended under the same "photos" key, so the server
                        // receives a repeated field, one part per photo.
                        request.photos.forEachIndexed { index, filePart ->
                            append(
                                key = "photos",
                                value = filePart.bytes,
                                headers = Headers.build {
                                    append(HttpHeaders.ContentDisposition, "filename=\"${filePart.filename}\"")
                                }
                            )
                        }
                    }))
                }
            }

            if (response.status.value in 200..299) {
                // Decode the wrapped response body from its raw text
                val responseText = response.bodyAsText()
                val apiResponse = AppJson.decodeFromString<ApiResponse<CustomerLedgerEntryModel>>(responseText)

                // A 2xx response can still report failure in its wrapper. A blank server message
                // falls back to a generic one.
                if (apiResponse.isSuccess) {
                    Result.Success(apiResponse.data ?: Unit as CustomerLedgerEntryModel)
                } else {
                    Result.Error(
                        message = apiResponse.message.ifBlank { "Something went wrong" },
                        errorCode = apiResponse.errorCode
                    )
                }
            } else {
                 // Every non-2xx status, 5xx included, is rethrown as ClientRequestException so
                 // that one handler below parses the error body. An unreadable body becomes an
                 // empty string rather than masking the status.
                 val errorText = try { response.bodyAsText() } catch (e: Exception) { "" }
                 throw ClientRequestException(response, errorText)
            }
        } catch (e: CancellationException) {
            // Rethrown before the broader handlers so that coroutine cancellation propagates
            // instead of becoming an error Result.
            throw e
        } catch (e: ClientRequestException) {
            var customMessage = "Request failed"
            var errorCode: String? = null
            var temporaryToken: String? = null
            var activeSessions: List<ActiveSession>? = null

            try {
                // The exception message is expected to end with Text: "<body>". The body is cut
                // out of it, and the response is read again only when that yields an empty string.
                val exceptionJsonResponse = e.message.substringAfter("Text: \"")
                    .substringBeforeLast("\"")

                val text = exceptionJsonResponse.ifEmpty { e.response.bodyAsText() }
                val jsonObj = AppJson.decodeFromString<JsonObject>(text)

                customMessage = (jsonObj["message"] as? JsonPrimitive)?.content ?: customMessage
                errorCode = (jsonObj["errorCode"] as? JsonPrimitive)?.content

                val dataObj = jsonObj["data"] as? JsonObject
                temporaryToken = (dataObj?.get("temporaryToken") as? JsonPrimitive)?.content
                
                val sessionsJson = dataObj?.get("activeSessions")
                if (sessionsJson is JsonArray) {
                    // Sessions are decoded straight from the raw JSON array
                    activeSessions = AppJson.decodeFromJsonElement<List<ActiveSession>>(sessionsJson)
                }
            } catch (parseError: Exception) {
                // Any parse failure, whether a non-JSON body or a malformed activeSessions array,
                // replaces only the message. An errorCode or temporaryToken read before the
                // failure is kept.
                customMessage = when (e.response.status.value) {
                    401 -> "Unauthorized. Please check your credentials."
                    403 -> "Access denied."
                    404 -> "Resource not found."
                    408 -> "Request timed out."
                    429 -> "Too many requests. Please try again later."
                    else -> "Request failed with status ${e.response.status.value}"
                }
            }
            
            Result.Error(
                message = customMessage,
                code = e.response.status.value,
                errorCode = errorCode,
                temporaryToken = temporaryToken,
                activeSessions = activeSessions
            )
            
        } catch (e: ServerResponseException) {
            // The code is always 500, whatever the actual server status was.
            Result.Error(message = "Server error. Please try again later.", code = 500)
        } catch (e: Exception) {
            Napier.e("API Error: ${e.message}", e, "ApiClient")
            // SocketTimeoutException is an IOException, so the timeout case must stay above the
            // IOException case or timeouts would get the generic network message.
            val customMessage = when (e) {
                is ConnectTimeoutException,
                is SocketTimeoutException,
                is HttpRequestTimeoutException -> {
                    "Request timed out. Please check your internet connection."
                }

                is IOException -> {
                    "Network error. Please check your connection."
                }
                is CancellationException -> {
                    "Request was cancelled."
                }
                else -> {
                    "An unexpected error occurred. Please try again."
                }
            }
            Result.Error(message = customMessage)
        }
    }
}
