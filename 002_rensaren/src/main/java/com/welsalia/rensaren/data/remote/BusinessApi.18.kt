/*
 * Sends a customer's name and phone as a multipart form POST and turns every outcome into a
 * Result. A 2xx body is decoded as an ApiResponse envelope whose isSuccess flag chooses Success or
 * Error. Any other status is rethrown as ClientRequestException, and its JSON error body is then
 * read for the message, error code, temporary token and active sessions. Network and timeout
 * failures become readable Error messages, while coroutine cancellation is rethrown.
 */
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
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText

import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Remote calls for the business endpoints.
 */
class BusinessApi(private val client: HttpClient) {
    /**
     * Only CancellationException and non-Exception throwables leave this method; every other
     * failure is returned as Result.Error.
     */
    suspend fun createCustomer(
        request: CustomerRequest
    ): Result<CustomerModel> {
        return try {
            val response =
                client.post("https://api.example/api/v1/business/customers") {
                    onUpload { _, _ -> }
                    setBody(MultiPartFormDataContent(formData {
                        append("name", request.name)
                        append("phone", request.phone)
                    }))
                }

            // Any non-2xx status is turned into a ClientRequestException carrying the body text
            if (response.status.value !in 200..299) {
                // If the body cannot be read, an empty string is used so the exception below is
                // still thrown and carries the response.
                val bodyText = try {
                    response.bodyAsText()
                } catch (ignored: Exception) {
                    ""
                }
                throw ClientRequestException(response, bodyText)
            }
            val responseText = response.bodyAsText()
            val apiResponse = appJson.decodeFromString(
                ApiResponse.serializer(CustomerModel.serializer()),
                responseText
            )

            // A false isSuccess becomes an Error, and a blank server message is replaced with the
            // generic text.
            if (apiResponse.isSuccess) {
                Result.Success(apiResponse.data ?: Unit as CustomerModel)
            } else {
                Result.Error(apiResponse.message.ifBlank { "Something went wrong" }, errorCode = apiResponse.errorCode)
            }
        } catch (e: ClientRequestException) {
            val httpStatusCode = e.response.status.value
            var serverMessage: String = "Request failed"
            var serverErrorCode: String? = null
            var temporaryToken: String? = null
            var activeSessions: List<ActiveSession>? = null
            try {
                // Takes the text between the first 'Text: "' and the last quote of the exception
                // message, which holds the body text passed in above. If that text is empty, the
                // body is read again from the response.
                val bodyFromMessage = e.message
                    .substringAfter("Text: \"")
                    .substringBeforeLast("\"")
                val responseText = bodyFromMessage.ifEmpty { e.response.bodyAsText() }
                val errorJson = appJson.decodeFromString(JsonObject.serializer(), responseText)

                // A missing or non-primitive "message" keeps the default "Request failed".
                serverMessage = (errorJson["message"] as? JsonPrimitive)?.content ?: serverMessage
                serverErrorCode = (errorJson["errorCode"] as? JsonPrimitive)?.content

                val dataObject = errorJson["data"] as? JsonObject
                temporaryToken = (dataObject?.get("temporaryToken") as? JsonPrimitive)?.content
                // activeSessions stays null unless "data.activeSessions" is a JSON array.
                activeSessions = (dataObject?.get("activeSessions") as? JsonArray)?.let { 
                    appJson.decodeFromJsonElement(ListSerializer(ActiveSession.serializer()), it) 
                }
            } catch (ignored: Exception) {
                // Any parse failure, such as an HTML body, swaps the message for a status-based
                // one. For example, a 404 gives "Resource not found.". Fields that were already
                // assigned before the failure, such as serverErrorCode, are kept.
                serverMessage = when (httpStatusCode) {
                    401 -> "Unauthorized. Please check your credentials."
                    403 -> "Access denied."
                    404 -> "Resource not found."
                    408 -> "Request timed out."
                    429 -> "Too many requests. Please try again later."
                    else -> "Request failed with status $httpStatusCode"
                }
            }
            Result.Error(serverMessage, httpStatusCode, serverErrorCode, temporaryToken, activeSessions)
        } catch (e: ServerResponseException) {
            // 5xx responses caught by the status check above go to the ClientRequestException
            // branch, not to this one.
            Result.Error(
                message = "Server error. Please try again later.",
                500
            )
        } catch (e: Exception) {
            // Rethrown first so that coroutine cancellation keeps propagating instead of being
            // turned into an Error.
            if (e is CancellationException) throw e
            Napier.e("API Error: ${e.message}", e, "ApiClient")
            val friendlyMessage = when {
                // The timeout types are tested before IOException because SocketTimeoutException
                // is an IOException. If the branches were swapped, a socket timeout would be
                // reported as a network error.
                e is ConnectTimeoutException,
                e is SocketTimeoutException,
                e is HttpRequestTimeoutException -> "Request timed out. Please check your internet connection."

                e is IOException -> "Network error. Please check your connection."

                e is CancellationException -> {
                    "Request was cancelled."
                }

                else -> "An unexpected error occurred. Please try again."
            }
            Result.Error(friendlyMessage)
        }
    }
}
