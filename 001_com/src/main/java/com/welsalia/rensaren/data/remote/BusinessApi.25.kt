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

import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Business data API (customers).
 */
class BusinessApi(private val client: HttpClient) {

    // ─── Customers ────────────────────────────────────────────────────────────

    suspend fun listCustomers(): Result<List<CustomerModel>> = try {
        val response = client.get("https://shop-api.example/api/v1/business/customers") {
            parameter("limit", 100)
        }
        // Any status outside 200..299, including 5xx, is thrown as ClientRequestException and
        // mapped by clientError.
        when (response.status.value) {
            in 200..299 -> {
                val env = appJson.decodeFromString(
                    ApiResponse.serializer(ListSerializer(CustomerModel.serializer())),
                    response.bodyAsText()
                )
                if (env.isSuccess) {
                    // A missing payload falls back to Unit, as for calls that return no data.
                    @Suppress("CAST_NEVER_SUCCEEDS")
                    val payload = env.data ?: (Unit as List<CustomerModel>)
                    Result.Success(payload)
                } else {
                    // A blank server message is replaced by generic text.
                    val error = env.message.ifBlank { "Something went wrong" }
                    Result.Error(message = error, errorCode = env.errorCode)
                }
            }

            else -> throw ClientRequestException(
                response,
                try {
                    // If the body cannot be read, empty text is used so the status still reaches
                    // clientError.
                    response.bodyAsText()
                } catch (_: Exception) {
                    ""
                }
            )
        }
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation keeps propagating instead of becoming an error
        // result.
        throw e
    } catch (e: ClientRequestException) {
        clientError(e)
    } catch (e: ServerResponseException) {
        Result.Error(message = "Server error. Please try again later.", code = 500)
    } catch (e: Exception) {
        Napier.e("API Error: ${e.message}", e, "ApiClient")
        // SocketTimeoutException is an IOException, so the timeout cases must stay ahead of the
        // IOException case.
        val friendly = when (e) {
            is ConnectTimeoutException,
            is SocketTimeoutException,
            is HttpRequestTimeoutException -> "Request timed out. Please check your internet connection."
            is IOException -> "Network error. Please check your connection."
            is CancellationException -> "Request was cancelled."
            else -> "An unexpected error occurred. Please try again."
        }
        Result.Error(message = friendly)
    }

    private suspend fun clientError(e: ClientRequestException): Result<List<CustomerModel>> {
        var message = "Request failed"
        var errorCode: String? = null
        var temporaryToken: String? = null
        var activeSessions: List<ActiveSession>? = null
        var parsed = false
        try {
            // The exception message embeds the body after `Text: "`; if that marker is missing the
            // whole message is kept and decoding below fails.
            val extracted = e.message
                .substringAfter("Text: \"")
                .substringBeforeLast("\"")
                .ifEmpty { e.response.bodyAsText() }
            val body = appJson.decodeFromString(JsonObject.serializer(), extracted)
            message = (body["message"] as? JsonPrimitive)?.content ?: message
            errorCode = (body["errorCode"] as? JsonPrimitive)?.content
            val data = body["data"] as? JsonObject
            temporaryToken = (data?.get("temporaryToken") as? JsonPrimitive)?.content
            activeSessions = (data?.get("activeSessions") as? JsonArray)?.let {
                appJson.decodeFromJsonElement(
                    ListSerializer(ActiveSession.serializer()),
                    it
                )
            }
            // Set only once every field has parsed; any failure leaves this false, though fields
            // read before it keep their values.
            parsed = true
        } catch (_: Exception) {
        }
        // Status-based text replaces the message only when the body could not be parsed as JSON.
        if (!parsed) message = when (e.response.status.value) {
            401 -> "Unauthorized. Please check your credentials."
            403 -> "Access denied."
            404 -> "Resource not found."
            408 -> "Request timed out."
            429 -> "Too many requests. Please try again later."
            else -> "Request failed with status ${e.response.status.value}"
        }
        return Result.Error(message, e.response.status.value, errorCode, temporaryToken, activeSessions)
    }


}
