package com.welsalia.rensaren.data.remote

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
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class BusinessApi(
    private val client: HttpClient
) {

    
    suspend fun createExpense(request: ExpenseRequest): Result<ExpenseModel> {
        return try {
            val response: HttpResponse = client.post("https://api.shop.example/api/v1/business/expenses") {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            
            // A 2xx body can still report failure through isSuccess().
            if (response.status.value in 200..299) {
                val responseText = response.bodyAsText()
                val apiResponse = appJson.decodeFromString<ApiResponse<ExpenseModel>>(responseText)
                
                if (apiResponse.isSuccess()) {
                    Result.Success(apiResponse.data ?: (Unit as ExpenseModel))
                } else {
                    Result.Error(
                        message = apiResponse.message.ifBlank { "Something went wrong" },
                        errorCode = apiResponse.errorCode
                    )
                }
            } else {
                 // A failed body read becomes empty text, so the status code is still reported.
                 val errorText = try { response.bodyAsText() } catch (e: Exception) { "" }
                 // Every non-2xx status, including 5xx, is funnelled into this exception so one
                 // handler parses the error body. The text read above is carried inside its
                 // message.
                 throw ClientRequestException(response, errorText)
            }
        } catch (e: kotlin.coroutines.cancellation.CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of becoming a Result.Error.
            // This catch must stay ahead of the generic Exception catch.
            throw e
        } catch (e: ClientRequestException) {
             var message = "Request failed"
            var errorCode: String? = null
            var temporaryToken: String? = null
            var activeSessions: List<com.welsalia.rensaren.data.model.ActiveSession>? = null
            
            try {
                // Parse error body from exception message
                val errorMsg = e.message
                // The exception message embeds the body after `Text: "`. For example, `... Text:
                // "{"message":"x"}"` yields `{"message":"x"}`. If the marker is absent, the whole
                // message passes through unchanged.
                val jsonStart = errorMsg.substringAfter("Text: \"")
                val jsonEnd = jsonStart.substringBeforeLast("\"")
                // The response body is re-read only when the extracted text is empty.
                val errorBody = if (jsonEnd.isNotEmpty()) jsonEnd else e.response.bodyAsText()
                
                val errorResponse = appJson.decodeFromString<JsonObject>(errorBody)
                message = (errorResponse["message"] as? JsonPrimitive)?.content ?: message
                errorCode = (errorResponse["errorCode"] as? JsonPrimitive)?.content
                
                val data = errorResponse["data"] as? JsonObject
                temporaryToken = (data?.get("temporaryToken") as? JsonPrimitive)?.content
                
                // Using standard generic deserialization
                activeSessions = data?.get("activeSessions")?.let { element ->
                     if (element is JsonArray) {
                          // Sessions are decoded only when the field is a JSON array; any other
                          // shape leaves them null.
                          appJson.decodeFromJsonElement(
                              ListSerializer(com.welsalia.rensaren.data.model.ActiveSession.serializer()), 
                              element
                          )
                     } else null
                }
                
            } catch (parseError: Exception) {
                // Any parse failure replaces the message with one chosen by status. Fields
                // assigned before the failure keep their values.
                when (e.response.status.value) {
                    401 -> message = "Unauthorized. Please check your credentials."
                    403 -> message = "Access denied."
                    404 -> message = "Resource not found."
                    408 -> message = "Request timed out."
                    429 -> message = "Too many requests. Please try again later."
                    else -> message = "Request failed with status ${e.response.status.value}"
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
            Result.Error("Server error. Please try again later.", 500)
        } catch (e: Exception) {
            Napier.e("API Error: ${e.message}", e, "ApiClient")
            val errorMessage = when {
                // Timeouts are checked before IOException because SocketTimeoutException is itself
                // an IOException.
                e is ConnectTimeoutException || e is java.net.SocketTimeoutException || e is HttpRequestTimeoutException -> 
                    "Request timed out. Please check your internet connection."
                e is java.io.IOException -> "Network error. Please check your connection."
                e is kotlin.coroutines.cancellation.CancellationException -> "Request was cancelled."
                else -> "An unexpected error occurred. Please try again."
            }
            Result.Error(errorMessage)
        }
    }
}
