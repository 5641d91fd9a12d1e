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
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType

import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException

import kotlinx.serialization.json.JsonObject

// Calls to the business endpoints of the backend; every reply or failure is turned into a Result.
class BusinessApi(private val client: HttpClient) {

    // --- Products ---
    suspend fun createProduct(request: ProductRequest): Result<ProductModel> = try {
        val response = client.post("https://api.example/api/v1/business/products") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        val statusCode = response.status.value
        if (statusCode in 200..299) {
            val responseBody = response.bodyAsText()
            val apiResponse = appJson.decodeFromString(
                ApiResponse.serializer(ProductModel.serializer()),
                responseBody
            )
            if (apiResponse.isSuccess) {
                @Suppress("UNCHECKED_CAST")
                Result.Success(apiResponse.data ?: (Unit as ProductModel))
            } else {
                // A blank server message is replaced by the generic text.
                Result.Error(apiResponse.message.takeIf { it.isNotBlank() } ?: "Something went wrong", errorCode = apiResponse.errorCode)
            }
        } else {
            // If the body cannot be read, an empty string still lets the exception be built.
            val errorBody = try { response.bodyAsText() } catch (_: Exception) { "" }
            // Every non-2xx status, 5xx included, is rethrown here so that the
            // ClientRequestException branch below builds the error result.
            throw ClientRequestException(response, errorBody)
        }
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation is not turned into a Result.Error.
        throw e
    } catch (e: ClientRequestException) {
        val statusCode = e.response.status.value
        var errorMessage = "Request failed"
        var errorCode: String? = null
        var temporaryToken: String? = null
        var activeSessions: List<ActiveSession>? = null

        // Ktor puts the body in the exception message after `Text: "`. If that marker is missing,
        // substringAfter returns the whole message, which then fails JSON parsing and gets the
        // status-based text.
        val errorText = e.message.substringAfter("Text: \"").substringBeforeLast("\"").takeIf { it.isNotEmpty() }
            ?: try { e.response.bodyAsText() } catch (err: Exception) { null }

        // Any failure in this block, including an empty body, replaces the message with the
        // status-based one. Fields already read, such as errorCode or temporaryToken, keep their
        // values.
        try {
            if (errorText != null) {
                val jsonObj = appJson.decodeFromString<JsonObject>(errorText)
                errorMessage = (jsonObj["message"] as? kotlinx.serialization.json.JsonPrimitive)?.content ?: errorMessage
                errorCode = (jsonObj["errorCode"] as? kotlinx.serialization.json.JsonPrimitive)?.content

                val dataObj = jsonObj["data"] as? JsonObject
                temporaryToken = (dataObj?.get("temporaryToken") as? kotlinx.serialization.json.JsonPrimitive)?.content
                // Read only from the nested data object.
                activeSessions = (dataObj?.get("activeSessions") as? kotlinx.serialization.json.JsonArray)?.let { jsonArray ->
                    appJson.decodeFromJsonElement(
                        kotlinx.serialization.builtins.ListSerializer(ActiveSession.serializer()),
                        jsonArray
                    )
                }
            } else {
                // Thrown only to reach the shared status-based fallback.
                throw Exception("Empty error body")
            }
        } catch (e: Exception) {
            // Generic fallback
            errorMessage = when (statusCode) {
                408 -> "Request timed out."
                401 -> "Unauthorized. Please check your credentials."
                403 -> "Access denied."
                404 -> "Resource not found."
                429 -> "Too many requests. Please try again later."
                else -> "Request failed with status $statusCode"
            }
        }

        Result.Error(errorMessage, statusCode, errorCode, temporaryToken, activeSessions)
    } catch (e: ServerResponseException) {
        // Reports 500 whatever the actual 5xx status was.
        Result.Error("Server error. Please try again later.", 500)
    } catch (e: Exception) {
        Napier.e("API Error: ${e.message}", e, "ApiClient")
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
