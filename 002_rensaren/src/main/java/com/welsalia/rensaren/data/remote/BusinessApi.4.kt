/*
 * Sends a product-creation request as JSON through a Ktor HttpClient and turns every outcome into
 * a Result, so no exception escapes except cancellation. A 2xx reply is decoded with appJson into
 * an ApiResponse envelope, and its isSuccess flag picks Success or Error. Any other status is
 * rethrown as ClientRequestException, so a single handler reads the error body for the message,
 * errorCode, temporary token and active sessions. Timeouts, I/O failures and other errors become
 * fixed user-facing messages.
 */
package com.welsalia.rensaren.data.remote

import com.welsalia.rensaren.data.model.ActiveSession
import com.welsalia.rensaren.data.model.ApiResponse
import com.welsalia.rensaren.data.model.ProductModel
import com.welsalia.rensaren.data.model.ProductRequest
import com.welsalia.rensaren.util.Result

import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType

import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class BusinessApi(private val client: HttpClient) {

    // Posts a product and turns the reply, or any failure, into a Result.
    suspend fun createProduct(request: ProductRequest): Result<ProductModel> {
        return try {
            val response = client.post("https://api.shop.example/api/v1/business/products") {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            // The status is checked here, so every non-2xx reply, 5xx included, is rethrown as
            // ClientRequestException and lands in the first catch below.
            val status = response.status.value

            if (status !in 200..299) {
                // A failed body read falls back to an empty string, so the exception can still be
                // built and carry the response.
                val errBody = try { response.bodyAsText() } catch (bodyErr: Exception) { "" }
                throw ClientRequestException(response, errBody)
            }

            val rawBody = response.bodyAsText()
            // A body that is not valid JSON for the envelope throws here and ends in the generic
            // catch as an unexpected error.
            val apiResponse = appJson.decodeFromString(
                ApiResponse.serializer(ProductModel.serializer()),
                rawBody,
            )
            if (apiResponse.isSuccess) {
                // Without data the reply is wrapped as Unit, as the shared call helper does
                @Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
                (Result.Success(apiResponse.data ?: Unit) as Result<ProductModel>)
            } else {
                // A blank server message, such as "" or "  ", becomes "Something went wrong".
                val errMsg = apiResponse.message.ifBlank { "Something went wrong" }
                Result.Error(message = errMsg, errorCode = apiResponse.errorCode)
            }
        } catch (e: ClientRequestException) {
            val statusCode = e.response.status.value
            var errorMessage = "Request failed"
            var errorCode: String? = null
            var temporaryToken: String? = null
            var activeSessions: List<ActiveSession>? = null
            
            try {
                val rawMsg = e.message
                // The exception message ends with Text: "<body>", so the body is cut out of it.
                // For …Text: "{"message":"Bad"}" this gives {"message":"Bad"}. Without the marker,
                // substringAfter returns the whole message, so the body is read again only when
                // the cut text is empty.
                val bodyText = rawMsg.substringAfter("Text: \"").substringBeforeLast("\"")
                val responseText = if (bodyText.isNotEmpty()) bodyText else e.response.bodyAsText()
                val json = appJson.decodeFromString<JsonObject>(responseText)
                // A missing or non-primitive "message" keeps the default "Request failed".
                errorMessage = json["message"]?.let { (it as? JsonPrimitive)?.content } ?: errorMessage
                errorCode = json["errorCode"]?.let { (it as? JsonPrimitive)?.content }
                
                val dataObj = json["data"] as? JsonObject
                temporaryToken = dataObj?.get("temporaryToken")?.let { (it as? JsonPrimitive)?.content }
                
                val activeSessionsArray = dataObj?.get("activeSessions") as? JsonArray
                if (activeSessionsArray != null) {
                    // activeSessions is set only when "data" holds an "activeSessions" array, and
                    // otherwise stays null.
                    activeSessions = appJson.decodeFromJsonElement(
                        ListSerializer(ActiveSession.serializer()),
                        activeSessionsArray
                    )
                }
            } catch (jsonErr: Exception) {
                // On any parse failure the message is chosen by status, while fields parsed before
                // the failure are kept. For example, a 429 reply with an HTML body gives "Too many
                // requests. Please try again later."
                errorMessage = when (statusCode) {
                    401 -> "Unauthorized. Please check your credentials."
                    403 -> "Access denied."
                    404 -> "Resource not found."
                    408 -> "Request timed out."
                    429 -> "Too many requests. Please try again later."
                    else -> "Request failed with status $statusCode"
                }
            }
            Result.Error(errorMessage, statusCode, errorCode, temporaryToken, activeSessions)
        } catch (e: ServerResponseException) {
            // The code is always reported as 500, whatever the actual server status.
            Result.Error("Server error. Please try again later.", 500)
        } catch (e: Exception) {
            // Cancellation is rethrown before logging, so coroutine cancellation still propagates
            // to the caller.
            if (e is CancellationException) throw e
            Napier.e("API Error: ${e.message}", e, tag = "ApiClient")
            val errorMessage = when (e) {
                is ConnectTimeoutException,
                is SocketTimeoutException,
                is HttpRequestTimeoutException -> "Request timed out. Please check your internet connection."
                is IOException -> "Network error. Please check your connection."
                is CancellationException -> "Request was cancelled."
                else -> "An unexpected error occurred. Please try again."
            }
            Result.Error(errorMessage)
        }
    }
}
