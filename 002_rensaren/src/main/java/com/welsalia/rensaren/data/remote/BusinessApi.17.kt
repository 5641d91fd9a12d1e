/*
 * Sends one GET request for the business's customers and turns the outcome into a Result value
 * rather than letting request or parse exceptions escape. A 2xx body is decoded as an ApiResponse
 * envelope with the shared appJson instance. Any other status is rethrown as
 * ClientRequestException, so one handler can read the error body for a message, error code,
 * temporary token and active sessions. Server and network exceptions map to fixed messages, while
 * cancellation is rethrown.
 */
package com.welsalia.rensaren.data.remote

import com.welsalia.rensaren.data.model.ActiveSession
import com.welsalia.rensaren.data.model.ApiResponse
import com.welsalia.rensaren.data.model.CustomerModel
import com.welsalia.rensaren.util.Result
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException

class BusinessApi(
    private val client: HttpClient
) {

    /**
     * Fetches the business's customers, up to 100 of them.
     */
    suspend fun listCustomers(): Result<List<CustomerModel>> {
        return try {
            val response = client.get("https://api.shop.example/api/v1/business/customers") {
                parameter("limit", 100)
            }

            // A 2xx response whose envelope reports isSuccess false still becomes an Error, using
            // the envelope's message and errorCode.
            if (response.status.value in 200..299) {
                val bodyText = response.bodyAsText()
                val decoded = appJson.decodeFromString(ApiResponse.serializer(ListSerializer(CustomerModel.serializer())), bodyText)
                if (decoded.isSuccess) {
                    // A successful envelope with null data yields an empty list instead of an
                    // error.
                    Result.Success(decoded.data ?: emptyList())
                } else {
                    Result.Error(
                        message = decoded.message.ifBlank { "Something went wrong" },
                        errorCode = decoded.errorCode
                    )
                }
            } else {
                 // Reading the body can itself fail; the empty fallback makes the handler below
                 // read the body again.
                 val errorBody = try { response.bodyAsText() } catch (e: Exception) { "" }
                 // Throwing here sends every non-2xx status, including 5xx, to the
                 // ClientRequestException handler, so the Error carries the real status code.
                 throw ClientRequestException(response, errorBody)
            }
        } catch (e: ClientRequestException) {
            var message = "Request failed"
            var errorCode: String? = null
            var tempToken: String? = null
            var activeSessions: List<ActiveSession>? = null
            try {
                 // The exception message embeds the response body as: Text: "..."
                 val parsedText = e.message.substringAfter("Text: \"").substringBeforeLast("\"")
                 // Example: a message ending in Text: "{"message":"x"}" becomes {"message":"x"}
                 // after both substring calls; only an empty result triggers a fresh body read.
                 val rawText = if (parsedText.isNotEmpty()) parsedText else e.response.bodyAsText()
                 val errorObj = appJson.decodeFromString(JsonObject.serializer(), rawText)
                 // A missing or non-primitive "message" keeps the default "Request failed".
                 message = (errorObj["message"] as? JsonPrimitive)?.content ?: message
                 errorCode = (errorObj["errorCode"] as? JsonPrimitive)?.content
                 val dataObj = errorObj["data"] as? JsonObject
                 tempToken = (dataObj?.get("temporaryToken") as? JsonPrimitive)?.content
                 // Active sessions are decoded only when data.activeSessions is a JSON array;
                 // otherwise they stay null.
                 activeSessions = (dataObj?.get("activeSessions") as? JsonArray)?.let { appJson.decodeFromJsonElement(ListSerializer(ActiveSession.serializer()), it) }
            } catch(e2: Exception) {
                 // Any parse failure replaces the message with text chosen by status, for example
                 // 429 gives the retry-later text, and unlisted statuses include the number;
                 // fields set before the failure keep their values.
                 message = when (e.response.status.value) {
                    401 -> "Unauthorized. Please check your credentials."
                    403 -> "Access denied."
                    404 -> "Resource not found."
                    429 -> "Too many requests. Please try again later."
                    408 -> "Request timed out."
                    else -> "Request failed with status ${e.response.status.value}"
                }
            }
            Result.Error(message = message, code = e.response.status.value, errorCode = errorCode, temporaryToken = tempToken, activeSessions = activeSessions)
        } catch (e: ServerResponseException) {
            // The code is always 500 here, whatever status the server actually sent.
            Result.Error(message = "Server error. Please try again later.", code = 500)
        } catch (e: Exception) {
            // Rethrowing keeps coroutine cancellation from being swallowed as an ordinary error.
            if (e is CancellationException) throw e
            Napier.e("API Error: ${e.message}", tag = "ApiClient", throwable = e)
            val errorMessage = when {
                // Timeouts are checked before IOException because SocketTimeoutException is an
                // IOException subclass and would otherwise get the generic network message.
                e is ConnectTimeoutException || e is SocketTimeoutException || e is HttpRequestTimeoutException ->
                    "Request timed out. Please check your internet connection."
                e is IOException -> "Network error. Please check your connection."
                // Cancellation is rethrown above, so this case is not reached.
                e is CancellationException -> "Request was cancelled."
                else -> "An unexpected error occurred. Please try again."
            }
            // Unlike HTTP errors, these results carry no status code.
            Result.Error(message = errorMessage)
        }
    }
}
