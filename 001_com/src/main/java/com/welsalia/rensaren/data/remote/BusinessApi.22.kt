package com.welsalia.rensaren.data.remote

import com.welsalia.rensaren.data.model.ActiveSession
import com.welsalia.rensaren.data.model.ApiResponse
import com.welsalia.rensaren.data.model.DemandItemModel
import com.welsalia.rensaren.data.model.DemandRequest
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
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement

class BusinessApi(private val client: HttpClient) {

    /**
     * Posts the demand as JSON and turns every outcome into a Result. Only cancellation is
     * rethrown.
     */
    suspend fun createDemand(request: DemandRequest): Result<DemandItemModel> {
        return try {
            val httpResponse = client.post("https://backend.example/api/v1/business/demand") {
                contentType(ContentType.Application.Json)
                setBody(request)
            }

            // Any status outside 200..299, including 5xx, is rethrown as ClientRequestException,
            // so the client-error branch below handles it. A body that cannot be read becomes
            // empty text.
            if (httpResponse.status.value !in 200..299) {
                val errorBody = try {
                    httpResponse.bodyAsText()
                } catch (bodyEx: Exception) {
                    ""
                }
                throw ClientRequestException(httpResponse, errorBody)
            }

            val responseText = httpResponse.bodyAsText()
            val apiResponse = appJson.decodeFromString<ApiResponse<DemandItemModel>>(responseText)

            // A 2xx reply can still report failure in its body. A blank message is replaced with a
            // generic one.
            if (apiResponse.isSuccess()) {
                Result.Success(apiResponse.data ?: Unit as DemandItemModel)
            } else {
                Result.Error(
                    message = apiResponse.message.ifBlank { "Something went wrong" },
                    errorCode = apiResponse.errorCode
                )
            }
        } catch (e: CancellationException) {
            throw e // Must propagate
        } catch (e: ClientRequestException) {
            var message: String
            var errorCode: String? = null
            var temporaryToken: String? = null
            var activeSessions: List<ActiveSession>? = null

            try {
                // The exception message embeds the response text; fall back to reading the body
                val errorBodyText = e.message.substringAfter("Text: \"").substringBeforeLast("\"").ifEmpty { e.response.bodyAsText() }

                // Every field is optional: a missing or non-primitive message falls back to
                // "Request failed", and the others stay null.
                val errorBodyJson = appJson.decodeFromString<JsonObject>(errorBodyText)
                message = (errorBodyJson["message"] as? JsonPrimitive)?.content ?: "Request failed"
                errorCode = (errorBodyJson["errorCode"] as? JsonPrimitive)?.content

                val dataObj = errorBodyJson["data"] as? JsonObject
                temporaryToken = (dataObj?.get("temporaryToken") as? JsonPrimitive)?.content

                val sessionsArray = dataObj?.get("activeSessions")
                activeSessions = if (sessionsArray is JsonArray) {
                    appJson.decodeFromJsonElement<List<ActiveSession>>(sessionsArray)
                } else null
            } catch (jsonEx: Exception) {
                // Reached when the body is not a JSON object or a field fails to decode. Fields
                // set before the failure keep their values, and the message comes from the status
                // alone.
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
        } catch (e: ServerResponseException) {
            // Fixed text and code 500 are returned whatever the actual 5xx status was.
            Result.Error("Server error. Please try again later.", 500)
        } catch (e: Exception) {
            Napier.e("API Error: ${e.message}", e, "ApiClient")
            // Timeout types come before IOException, which SocketTimeoutException extends, so they
            // keep the timeout message.
            val message = when (e) {
                is ConnectTimeoutException,
                    is SocketTimeoutException,
                    is HttpRequestTimeoutException -> "Request timed out. Please check your internet connection."
                is IOException -> "Network error. Please check your connection."
                is CancellationException -> "Request was cancelled."
                else -> "An unexpected error occurred. Please try again."
            }
            Result.Error(message)
        }
    }
}
