package com.welsalia.rensaren.data.remote

import com.welsalia.rensaren.data.model.ActiveSession
import com.welsalia.rensaren.data.model.ApiResponse
import com.welsalia.rensaren.data.model.BillModel
import com.welsalia.rensaren.util.Result
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.delete
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException

class BusinessApi(
    private val client: HttpClient
) {

    private companion object {
        const val BASE_URL = "https://dukan-api.example/api/v1/business"
    }

    /**
     * Deletes a bill, sending [expectedVersion] in the request body.
     */
    suspend fun deleteBill(billId: String, expectedVersion: Int): Result<BillModel> {
        return try {
            val response: HttpResponse = client.delete("$BASE_URL/bills/$billId") {
                contentType(ContentType.Application.Json)
                setBody(buildJsonObject { put("expectedVersion", expectedVersion) })
            }
            // Every non-2xx status, 5xx included, is rethrown as ClientRequestException so its
            // error body is parsed by the catch below.
            if (response.status.value !in 200..299) {
                // Reading the error body is best-effort; if it fails, an empty body still lets the
                // status code reach the caller.
                val body = try {
                    response.bodyAsText()
                } catch (readError: Exception) {
                    ""
                }
                throw ClientRequestException(response, body)
            }
            val body = response.bodyAsText()
            val apiResponse = appJson.decodeFromString<ApiResponse<BillModel>>(body)
            if (apiResponse.isSuccess) {
                Result.Success(apiResponse.data ?: Unit as BillModel)
            } else {
                Result.Error(
                    message = apiResponse.message.ifBlank { "Something went wrong" },
                    errorCode = apiResponse.errorCode
                )
            }
        } catch (e: CancellationException) {
            // Rethrown before the generic Exception catch so coroutine cancellation is never
            // turned into a Result.Error.
            throw e
        } catch (e: ClientRequestException) {
            var errMessage = "Request failed"
            var errCode: String? = null
            var tempToken: String? = null
            var activeSessions: List<ActiveSession>? = null
            try {
                // The error body is embedded in the exception message; if it is empty,
                // read it from the response instead.
                val raw = e.message.orEmpty().substringAfter("Text: \"").substringBeforeLast("\"")
                // For example, a message ending in Text: "{"message":"x"}" yields {"message":"x"}.
                val body = raw.ifEmpty { null } ?: e.response.bodyAsText()
                val errorResponse = appJson.decodeFromString<JsonObject>(body)
                // A missing or non-primitive field keeps the default, but a JSON null message
                // yields the text "null".
                errMessage = (errorResponse["message"] as? JsonPrimitive)?.content ?: errMessage
                errCode = (errorResponse["errorCode"] as? JsonPrimitive)?.content
                val dataObj = errorResponse["data"] as? JsonObject
                tempToken = (dataObj?.get("temporaryToken") as? JsonPrimitive)?.content
                // If this decode fails, the message is replaced by the status-code text, while
                // errCode and tempToken already read are kept.
                activeSessions = (dataObj?.get("activeSessions") as? JsonArray)
                    ?.let {
                        appJson.decodeFromJsonElement(
                            kotlinx.serialization.builtins.ListSerializer(ActiveSession.serializer()), it
                        )
                    }
            } catch (parseError: Exception) {
                // Body missing or unparseable: derive the message from the status code.
                errMessage = when (e.response.status.value) {
                    401 -> "Unauthorized. Please check your credentials."
                    403 -> "Access denied."
                    404 -> "Resource not found."
                    408 -> "Request timed out."
                    429 -> "Too many requests. Please try again later."
                    else -> "Request failed with status ${e.response.status.value}"
                }
            }
            Result.Error(
                message = errMessage,
                statusCode = e.response.status.value,
                errorCode = errCode,
                temporaryToken = tempToken,
                activeSessions = activeSessions
            )
        } catch (e: ServerResponseException) {
            Result.Error(
                message = "Server error. Please try again later.",
                statusCode = 500
            )
        } catch (e: Exception) {
            // Only failures with no HTTP response to parse are logged.
            Napier.e("API Error: ${e.message}", e, "ApiClient")
            Result.Error(
                message = when {
                    // Timeouts are checked before IOException because SocketTimeoutException is a
                    // subclass of it and would otherwise get the generic network message.
                    e is ConnectTimeoutException ||
                        e is SocketTimeoutException ||
                        e is HttpRequestTimeoutException ->
                        "Request timed out. Please check your internet connection."

                    e is IOException -> "Network error. Please check your connection."
                    e is CancellationException -> "Request was cancelled."
                    else -> "An unexpected error occurred. Please try again."
                }
            )
        }
    }

}
