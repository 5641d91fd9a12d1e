package com.welsalia.rensaren.data.remote

import com.welsalia.rensaren.data.model.ActiveSession
import com.welsalia.rensaren.data.model.ApiResponse
import com.welsalia.rensaren.data.model.BillPaymentDetails
import com.welsalia.rensaren.util.Result
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement

class BusinessApi(
    private val client: HttpClient
) {
private suspend inline fun <reified T> safeApiCall(block: () -> Result<T>): Result<T> {
    return try {
        block()
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation is not turned into a Result.Error.
        throw e
    } catch (e: ClientRequestException) {
        var errorMessage = "Request failed"
        var errorCode: String? = null
        var temporaryToken: String? = null
        var activeSessions: List<ActiveSession>? = null

        try {
            // Take the response body from the exception message, otherwise read it from the response
            val message = e.message
            // If the message has no `Text: "` marker, the whole message is kept, JSON parsing then
            // fails, and the status-code text below is used. An empty quoted body falls through to
            // reading the response again.
            val responseBody = message.substringAfter("Text: \"")
                .substringBeforeLast("\"")
                .takeIf { it.isNotEmpty() }
                ?: e.response.bodyAsText()

            val errorJson = appJson.decodeFromString<JsonObject>(responseBody)
            errorMessage = (errorJson["message"] as? JsonPrimitive)?.content
                ?: errorMessage

            // Extract errorCode
            errorCode = (errorJson["errorCode"] as? JsonPrimitive)?.content

            // Extract temporaryToken and activeSessions
            val data = errorJson["data"] as? JsonObject
            temporaryToken = (data?.get("temporaryToken") as? JsonPrimitive)?.content
            activeSessions = (data?.get("activeSessions") as? JsonArray)?.let { array ->
                appJson.decodeFromJsonElement<List<ActiveSession>>(array)
            }
        } catch (parseException: Exception) {
            // Any parse failure replaces errorMessage, but errorCode or temporaryToken read before
            // the failure are kept.
            errorMessage = when (e.response.status.value) {
                401 -> "Unauthorized. Please check your credentials."
                403 -> "Access denied."
                404 -> "Resource not found."
                408 -> "Request timed out."
                429 -> "Too many requests. Please try again later."
                else -> "Request failed with status ${e.response.status.value}"
            }
        }
        Result.Error(
            message = errorMessage,
            code = e.response.status.value,
            errorCode = errorCode,
            temporaryToken = temporaryToken,
            activeSessions = activeSessions
        )
    } catch (e: ServerResponseException) {
        // Always reported as 500, whatever the actual 5xx status was.
        Result.Error("Server error. Please try again later.", code = 500)
    } catch (e: Exception) {
        Napier.e("API Error: ${e.message}", e, tag = "ApiClient")
        val errorMessage = when (e) {
            is HttpRequestTimeoutException,
            is SocketTimeoutException,
            is ConnectTimeoutException -> "Request timed out. Please check your internet connection."
            is IOException -> "Network error. Please check your connection."
            is CancellationException -> "Request was cancelled."
            else -> "An unexpected error occurred. Please try again."
        }
        Result.Error(errorMessage)
    }
}

/**
 * GET /business/bills/{billId}/payment
 * Get bill payment details
 */
suspend fun getBillPayment(
    billId: String
): Result<BillPaymentDetails> = safeApiCall {
    val response = client.get("https://backend.example/api/v1/business/bills/$billId/payment")
    // Check for success status before parsing
    if (response.status.value !in 200..299) {
        // A failed body read becomes an empty string, so the error is still raised with the status
        // intact.
        val errorBody = try { response.bodyAsText() } catch (e: Exception) { "" }
        // Every non-2xx status is thrown as ClientRequestException, so here 5xx responses also go
        // through the body-parsing branch rather than the ServerResponseException one.
        throw ClientRequestException(response, errorBody)
    }
    // Get body as text first, then decode it
    val bodyText = response.bodyAsText()
    val apiResponse = appJson.decodeFromString<ApiResponse<BillPaymentDetails>>(bodyText)
    if (apiResponse.isSuccess) {
        // A successful response without data yields Unit in place of the payload
        if (apiResponse.data != null) Result.Success(apiResponse.data) else Result.Success(Unit as BillPaymentDetails)
    } else {
        // A blank server message is replaced so callers never show an empty error.
        Result.Error(apiResponse.message.ifBlank { "Something went wrong" }, errorCode = apiResponse.errorCode)
    }
}
}
