/*
 * Sends a new business expense to the remote API as JSON and turns every outcome into a Result
 * instead of throwing. BusinessApi holds only the injected HttpClient; createExpense posts the
 * request, checks the status, and decodes the ApiResponse envelope with appJson. Non-2xx replies
 * become a ClientRequestException so that one handler can pull the message, errorCode,
 * temporaryToken and activeSessions out of the error body. Cancellation is rethrown, and network
 * and other failures map to fixed user-facing messages.
 */
package com.welsalia.rensaren.data.remote

import com.welsalia.rensaren.data.model.ActiveSession
import com.welsalia.rensaren.data.model.ApiResponse
import com.welsalia.rensaren.data.model.ExpenseModel
import com.welsalia.rensaren.data.model.ExpenseRequest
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

    /**
     * POST /api/v1/business/expenses
     */
    suspend fun createExpense(request: ExpenseRequest): Result<ExpenseModel> {
        return try {
            val response = client.post("https://api.example/api/v1/business/expenses") {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            // Every non-2xx status, 5xx included, is rethrown here as ClientRequestException, so
            // these bodies go through the error-body parsing below.
            if (response.status.value !in 200..299) {
                val errorText = try {
                    response.bodyAsText()
                } catch (_: Exception) {
                    ""
                }
                throw ClientRequestException(response, errorText)
            }
            val responseText = response.bodyAsText()
            val apiResponse = appJson.decodeFromString<ApiResponse<ExpenseModel>>(responseText)
            // A 2xx HTTP reply can still carry an application-level failure, which isSuccess on
            // the envelope decides.
            if (apiResponse.isSuccess()) {
                Result.Success(apiResponse.data ?: Unit as ExpenseModel)
            } else {
                Result.Error(
                    message = apiResponse.message.ifBlank { "Something went wrong" },
                    errorCode = apiResponse.errorCode
                )
            }
        } catch (e: ClientRequestException) {
            // Parse the error body; fall back to a status-based message
            var message = "Request failed"
            var errorCode: String? = null
            var temporaryToken: String? = null
            var activeSessions: List<ActiveSession>? = null
            try {
                // Ktor puts the body into the exception message as Text: "…". The body is cut out
                // between that marker and the last quote, so a message ending with Text:
                // "{"message":"x"}" yields {"message":"x"}. An empty cut falls back to reading the
                // body again.
                val responseText = e.message
                    .substringAfter("Text: \"")
                    .substringBeforeLast("\"")
                    .takeIf { it.isNotEmpty() }
                    ?: e.response.bodyAsText()
                val errorResponse = appJson.decodeFromString<JsonObject>(responseText)
                message = (errorResponse["message"] as? JsonPrimitive)?.content ?: message
                errorCode = (errorResponse["errorCode"] as? JsonPrimitive)?.content
                val dataObj = errorResponse["data"] as? JsonObject
                temporaryToken = (dataObj?.get("temporaryToken") as? JsonPrimitive)?.content
                // activeSessions is decoded only when data is an object and the field is an array,
                // and otherwise stays null.
                if (dataObj != null) {
                    val sessionsEl = dataObj["activeSessions"]
                    if (sessionsEl is JsonArray) {
                        activeSessions = appJson.decodeFromJsonElement(
                            ListSerializer(ActiveSession.serializer()), sessionsEl
                        )
                    }
                }
            } catch (_: Exception) {
                // This runs only when parsing throws, and it replaces only the message. errorCode
                // or temporaryToken already read before the failure are kept, and a failed 429
                // parse gives the rate-limit text.
                message = when (e.response.status.value) {
                    401 -> "Unauthorized. Please check your credentials."
                    403 -> "Access denied."
                    404 -> "Resource not found."
                    408 -> "Request timed out."
                    429 -> "Too many requests. Please try again later."
                    else -> "Request failed with status ${e.response.status.value}"
                }
            }
            Result.Error(
                message = message,
                code = e.response.status.value,
                errorCode = errorCode,
                temporaryToken = temporaryToken,
                activeSessions = activeSessions
            )
        } catch (e: CancellationException) {
            // Rethrowing lets coroutine cancellation reach the caller instead of turning into an
            // error Result.
            throw e
        } catch (e: ServerResponseException) {
            Result.Error("Server error. Please try again later.", code = 500)
        } catch (e: Exception) {
            Napier.e("API Error: ${e.message}", e, "ApiClient")
            // The timeout types are tested before IOException because SocketTimeoutException is an
            // IOException and would otherwise get the generic network message.
            val message = when (e) {
                is ConnectTimeoutException, is SocketTimeoutException,
                is HttpRequestTimeoutException ->
                    "Request timed out. Please check your internet connection."
                is IOException -> "Network error. Please check your connection."
                is CancellationException -> "Request was cancelled."
                else -> "An unexpected error occurred. Please try again."
            }
            Result.Error(message)
        }
    }

}
