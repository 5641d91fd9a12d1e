/*
 * Wraps the backend's authentication endpoints over a Ktor client that is passed in: login,
 * registration, profile, password reset, OTP send and verify, staff OTP and logout. Every method
 * except sendRegistrationOtp follows one path. It sends the request, decodes a 2xx body as an
 * ApiResponse envelope, and rethrows any other status as a ClientRequestException, which its own
 * catch block parses into a Result.Error carrying message, HTTP status, errorCode, temporaryToken
 * and activeSessions. Transport failures are logged and mapped to fixed user-facing messages, and
 * coroutine cancellation is rethrown. The class keeps no state of its own between calls.
 */
package com.welsalia.rensaren.data.remote

import com.welsalia.rensaren.data.model.ActiveSession
import com.welsalia.rensaren.data.model.ApiResponse
import com.welsalia.rensaren.data.model.AuthData
import com.welsalia.rensaren.data.model.LoginRequest
import com.welsalia.rensaren.data.model.RegisterRequest
import com.welsalia.rensaren.data.model.RegistrationOtpResponse
import com.welsalia.rensaren.data.model.ResetPasswordRequest
import com.welsalia.rensaren.data.model.SendOtpRequest
import com.welsalia.rensaren.data.model.UserModel
import com.welsalia.rensaren.data.model.VerifyOtpRequest
import com.welsalia.rensaren.util.Constants
import com.welsalia.rensaren.util.Result
import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * API wrapper for authentication operations.
 * Receives the HttpClient from the caller and never closes it itself.
 */
class AuthApi(private val client: HttpClient) {
    /**
     * Only the login path is kept here; every other method builds its URL inline from
     * Constants.API_V1.
     */
    private companion object {
        val LOGIN_URL = "${Constants.API_V1}/auth/login"
    }

    /**
     * Login with phone number and password.
     * On failure, returns [Result.Error] with the server's message or a generic description.
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun login(phone: String, password: String): Result<AuthData> {
        // These start values are passed to handleClientError, which overwrites them from the error
        // body; on every path through this method they still hold these defaults when handed over.
        var errorMessage = "Request failed"
        var errorCode: String? = null
        var temporaryToken: String? = null
        var activeSessions: List<ActiveSession>? = null

        return try {
            // The status is checked by hand below rather than relying on the client to throw for
            // non-2xx responses.
            val response = client.post(LOGIN_URL) {
                contentType(ContentType.Application.Json)
                setBody(LoginRequest(phone = phone, password = password))
            }
            val statusCode = response.status.value

            // Every 2xx code counts as success; all other codes, redirects and 5xx included, go to
            // the else branch.
            when (statusCode) {
                in 200..299 -> {
                    val responseBody = response.bodyAsText()
                    // Malformed JSON here throws a serialization exception, which is neither a
                    // ClientRequestException nor an IOException, so it ends in the last catch with
                    // the unexpected-error message.
                    val apiResponse = appJson.decodeFromString<ApiResponse<AuthData>>(responseBody)
                    if (apiResponse.isSuccess) {
                        // A successful response without data is reported as an error
                        apiResponse.data?.let { Result.Success(it) } ?: Result.Error(message = apiResponse.message.ifBlank { "Something went wrong" }, errorCode = apiResponse.errorCode)
                    } else {
                        // ifBlank also replaces whitespace-only text, so a message of "  " becomes
                        // "Something went wrong".
                        val errMsg = apiResponse.message.ifBlank { "Something went wrong" }
                        Result.Error(
                            message = errMsg,
                            errorCode = apiResponse.errorCode
                        )
                    }
                }

                else -> {
                    // Reading the body can itself fail; an empty string is used then, and
                    // handleClientError answers an empty embedded text by reading the body a
                    // second time.
                    val errorResponseText = try {
                        response.bodyAsText()
                    } catch (e: Exception) {
                        ""
                    }
                    // Throwing here routes every non-2xx status into the ClientRequestException
                    // catch below, so a 503 reaches handleClientError with code 503, not the fixed
                    // 500 of the next branch.
                    throw ClientRequestException(response, errorResponseText)
                }
            }
        } catch (e: ClientRequestException) {
            handleClientError(
                e = e,
                initialMessage = errorMessage,
                initialErrorCode = errorCode,
                initialTemporaryToken = temporaryToken,
                initialActiveSessions = activeSessions
            )
        } catch (e: ServerResponseException) {
            // Reached only when the client call itself throws this exception, because statuses
            // checked above are rethrown as ClientRequestException; the code is reported as 500
            // whatever the real status was.
            Result.Error(
                message = "Server error. Please try again later.",
                code = 500
            )
        } catch (e: Exception) {
            // This rethrow must come before the message mapping, which would otherwise turn
            // coroutine cancellation into an ordinary error result.
            if (e is CancellationException) throw e
            Napier.e(message = "API Error: ${e.message}", throwable = e, tag = "ApiClient")
            // The timeout types are tested before IOException because
            // java.net.SocketTimeoutException is itself an IOException and would otherwise get the
            // generic network message.
            val msg = when (e) {
                is ConnectTimeoutException,
                is SocketTimeoutException,
                is HttpRequestTimeoutException -> "Request timed out. Please check your internet connection."
                is IOException -> "Network error. Please check your connection."
                is CancellationException -> "Request was cancelled."
                else -> "An unexpected error occurred. Please try again."
            }
            Result.Error(
                message = msg
            )
        }
    }

    /**
     * Turns a non-2xx login response into Result.Error by reading message, errorCode and
     * data.temporaryToken and data.activeSessions from the JSON error body. If any step throws,
     * the catch replaces the message with a text chosen by HTTP status but keeps whatever
     * errorCode or token had been read before the failure.
     */
    private suspend fun handleClientError(
        e: ClientRequestException,
        initialMessage: String,
        initialErrorCode: String?,
        initialTemporaryToken: String?,
        initialActiveSessions: List<ActiveSession>?
    ): Result<AuthData> {
        var errorMessage = initialMessage
        var errorCode = initialErrorCode
        var temporaryToken = initialTemporaryToken
        var activeSessions = initialActiveSessions
        return try {
            // Ktor embeds the response body in the exception message after 'Text: "'.
            // Use that first and read the response body only if nothing was extracted.
            val extractedText = e.message
                .substringAfter("Text: \"")
                .substringBeforeLast("\"")
                .takeIf { it.isNotEmpty() }

            // Worked case: for the body {"message":"Wrong password"} the exception text ends in
            // Text: "{...}". substringAfter drops everything up to the opening quote and
            // substringBeforeLast removes only the final quote, so quotes inside the JSON survive.
            // An empty body leaves "" and triggers the direct read; if the marker is absent, the
            // whole message is kept and fails to decode.
            val errorResponseText = extractedText
                ?: e.response.bodyAsText()   // fallback: read response body directly

            // Decoding into a plain JsonObject lets each field be read on its own; a body that is
            // not a JSON object, such as an HTML error page, throws and sends control to the
            // status fallback.
            val errorResponse = appJson.decodeFromString<kotlinx.serialization.json.JsonObject>(errorResponseText)

            // Extract message
            errorMessage = (errorResponse["message"] as? kotlinx.serialization.json.JsonPrimitive)
                ?.content
                ?: errorMessage

            // Extract errorCode
            errorCode = (errorResponse["errorCode"] as? kotlinx.serialization.json.JsonPrimitive)
                ?.content

            // Try to extract temporaryToken and activeSessions from data object
            val dataObject = errorResponse["data"] as? kotlinx.serialization.json.JsonObject
            // A missing data object or a non-primitive temporaryToken gives null rather than
            // failing; errorCode likewise becomes null when absent, replacing the start value.
            temporaryToken = (dataObject?.get("temporaryToken") as? kotlinx.serialization.json.JsonPrimitive)
                ?.content

            // Extract activeSessions
            val sessionsArray = dataObject?.get("activeSessions") as? JsonArray
            // A non-array activeSessions is ignored, but an array whose items don't fit
            // ActiveSession throws, and the catch then swaps in the status message while keeping
            // errorCode and temporaryToken.
            activeSessions = sessionsArray?.let {
                appJson.decodeFromJsonElement<List<ActiveSession>>(it)
            }

            // code carries the real HTTP status, for example 401, so callers can branch on it
            // together with errorCode.
            Result.Error(
                message = errorMessage,
                code = e.response.status.value,
                errorCode = errorCode,
                temporaryToken = temporaryToken,
                activeSessions = activeSessions
            )

        } catch (parseException: Exception) {
            Result.Error(
                message = when (e.response.status.value) {
                    // Fallback texts cover only 401, 403, 404, 408 and 429; any other status, such
                    // as 400, gives "Request failed with status 400".
                    401 -> "Unauthorized. Please check your credentials."
                    403 -> "Access denied."
                    404 -> "Resource not found."
                    408 -> "Request timed out."
                    429 -> "Too many requests. Please try again later."
                    else -> "Request failed with status ${e.response.status.value}"
                },
                code = e.response.status.value,
                errorCode = errorCode,
                temporaryToken = temporaryToken,
                activeSessions = activeSessions
            )
        }
    }

    /**
     * Registers an account from a multipart form built by RegisterFormData. It follows the same
     * envelope and error handling as login, with the ClientRequestException parsing written inline
     * instead of through handleClientError.
     */
    suspend fun register(request: RegisterRequest): Result<AuthData> {
        return try {
            val response = client.post("${Constants.API_V1}/auth/register") {
                // No JSON content type is set; the multipart body supplies its own form-data type
                // and boundary.
                setBody(MultiPartFormDataContent(formData(RegisterFormData(request))))
            }
            // Any non-2xx response is handled by the ClientRequestException branch below.
            if (response.status.value !in 200..299) {
                val responseText = try {
                    response.bodyAsText()
                } catch (ex: Exception) {
                    ""
                }
                throw ClientRequestException(response, responseText)
            }
            val body = response.bodyAsText()
            val apiResponse = appJson.decodeFromString<ApiResponse<AuthData>>(body)
            if (apiResponse.isSuccess) {
                // A success envelope with null data still becomes an error, since the caller needs
                // AuthData back.
                apiResponse.data?.let { Result.Success(it) }
                    ?: Result.Error(message = apiResponse.message.ifBlank { "Something went wrong" }, errorCode = apiResponse.errorCode)
            } else {
                Result.Error(
                    message = apiResponse.message.ifBlank { "Something went wrong" },
                    errorCode = apiResponse.errorCode
                )
            }
        } catch (e: ClientRequestException) {
            // msg keeps "Request failed" only when the body parses as JSON but has no primitive
            // message field.
            var msg = "Request failed"
            var code: String? = null
            var temporaryToken: String? = null
            var activeSessions: List<ActiveSession>? = null
            
            try {
                // The exception message carries the response body as: Text: "..."
                val jsonBody = (e.message ?: "").substringAfter("Text: \"").substringBeforeLast('"')
                    .let { if (it.isEmpty()) e.response.bodyAsText() else it }
                // Whatever text was chosen, embedded or re-read, a decode failure here skips the
                // remaining fields and leads to the status-based message.
                val errorResponse = appJson.decodeFromString<JsonObject>(jsonBody)
                msg = (errorResponse["message"] as? JsonPrimitive)?.content ?: msg
                code = (errorResponse["errorCode"] as? JsonPrimitive)?.content
                
                val data = errorResponse["data"] as? JsonObject
                temporaryToken = (data?.get("temporaryToken") as? JsonPrimitive)?.content
                // As with login, an activeSessions array that fails to decode throws after code
                // and temporaryToken were set, so those survive while msg is replaced.
                activeSessions = (data?.get("activeSessions") as? JsonArray)?.let {
                    appJson.decodeFromJsonElement<List<ActiveSession>>(it)
                }
            } catch (ex: Exception) {
                msg = when (e.response.status.value) {
                    401 -> "Unauthorized. Please check your credentials."
                    403 -> "Access denied."
                    404 -> "Resource not found."
                    408 -> "Request timed out."
                    429 -> "Too many requests. Please try again later."
                    else -> "Request failed with status ${e.response.status.value}"
                }
            }
            
            // Returns the parsed or fallback values together with the real status code.
            Result.Error(message = msg, code = e.response.status.value, errorCode = code, temporaryToken = temporaryToken, activeSessions = activeSessions)
        } catch (e: ServerResponseException) {
            // Same fixed 500 mapping as login; ordinary non-2xx statuses never reach this branch
            // because they are rethrown above as ClientRequestException.
            Result.Error(
                message = "Server error. Please try again later.",
                code = 500
            )
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // Logged before mapping, so the exception detail is kept even though the user sees
            // only a fixed sentence.
            Napier.e("API Error: ${e.message}", tag = "ApiClient", throwable = e)
            // The three timeout types are tested before IOException for the same subtype reason as
            // in login.
            val friendly = when {
                e is ConnectTimeoutException -> 
                    "Request timed out. Please check your internet connection."
                e is SocketTimeoutException -> 
                    "Request timed out. Please check your internet connection."
                e is HttpRequestTimeoutException -> 
                    "Request timed out. Please check your internet connection."
                e is IOException -> "Network error. Please check your connection."
                // Cancellation is rethrown above, so this case is not reached.
                e is CancellationException -> "Request was cancelled."
                else -> "An unexpected error occurred. Please try again."
            }
            Result.Error(message = friendly)
        }
    }

    /**
     * Get current user profile.
     * GET /api/v1/auth/profile
     */
    suspend fun getProfile(): Result<UserModel> {
        // A GET with no body; this method adds no credentials or headers itself.
        return try {
            val httpResponse = client.get("${Constants.API_V1}/auth/profile")

            if (httpResponse.status.value in 200..299) {
                val rawBody = httpResponse.bodyAsText()
                val response = appJson.decodeFromString<ApiResponse<UserModel>>(rawBody)
                if (response.isSuccess) {
                    // Result.Error takes the message positionally here; a success envelope without
                    // a user is still an error.
                    response.data?.let { Result.Success(it) } ?: Result.Error(response.message.ifBlank { "Something went wrong" }, errorCode = response.errorCode)
                } else {
                    Result.Error(response.message.ifBlank { "Something went wrong" }, errorCode = response.errorCode)
                }
            } else {
                // The read is guarded so that a failing body read still produces the
                // ClientRequestException with an empty text.
                val rawBody = try { httpResponse.bodyAsText() } catch (e: Exception) { "" }
                throw ClientRequestException(httpResponse, rawBody)
            }
        } catch (e: ClientRequestException) {
            // status is read once and used as the returned code; the fallback reads the same value
            // from the response again.
            val status = e.response.status.value
            var message = "Request failed"
            var errorCode: String? = null
            var tempToken: String? = null
            var activeSessions: List<ActiveSession>? = null
            try {
                // Prefer the body text embedded in the exception message, else read the response again
                val rawText = e.message
                    .substringAfter("Text: \"")
                    .substringBeforeLast("\"")
                    .takeIf { it.isNotEmpty() }
                    ?: e.response.bodyAsText()
                // A text that isn't a JSON object throws here, so message, errorCode and tempToken
                // then keep their defaults.
                val jsonElement = appJson.decodeFromString<JsonObject>(rawText)
                message = (jsonElement["message"] as? JsonPrimitive)?.content ?: message
                errorCode = (jsonElement["errorCode"] as? JsonPrimitive)?.content
                val dataObj = jsonElement["data"] as? JsonObject
                tempToken = (dataObj?.get("temporaryToken") as? JsonPrimitive)?.content
                val sessionsEl = dataObj?.get("activeSessions")
                // The type check makes a missing, null or object-shaped activeSessions leave the
                // list null instead of throwing; only a malformed array reaches the fallback.
                if (sessionsEl is JsonArray) {
                    activeSessions = appJson.decodeFromJsonElement(
                        ListSerializer(ActiveSession.serializer()), sessionsEl
                    )
                }
            } catch (_: Exception) {
                message = when (e.response.status.value) {
                    401 -> "Unauthorized. Please check your credentials."
                    403 -> "Access denied."
                    404 -> "Resource not found."
                    408 -> "Request timed out."
                    429 -> "Too many requests. Please try again later."
                    else -> "Request failed with status ${e.response.status.value}"
                }
            }
            // Positional order is message, status, errorCode, temporary token, sessions, matching
            // the named arguments used elsewhere.
            Result.Error(message, status, errorCode, tempToken, activeSessions)
        } catch (e: ServerResponseException) {
            Result.Error(
                message = "Server error. Please try again later.",
                code = 500
            )
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Napier.e("API Error: ${e.message}", e, "ApiClient")

            val errorMessage = when {
                e is ConnectTimeoutException || e is SocketTimeoutException || e is HttpRequestTimeoutException ->
                    "Request timed out. Please check your internet connection."
                e is IOException ->
                    "Network error. Please check your connection."
                e is CancellationException ->
                    "Request was cancelled."
                else ->
                    "An unexpected error occurred. Please try again."
            }

            Result.Error(errorMessage)
        }
    }

    /**
     * Reset password.
     *
     * @param request The reset password request
     * @return Success if password was reset, Error with appropriate message
     */
    suspend fun resetPassword(request: ResetPasswordRequest): Result<Unit> {
        // Posts the reset request object directly as the JSON body.
        return try {
            val response = client.post("${Constants.API_V1}/auth/reset-password") {
                contentType(ContentType.Application.Json)
                setBody(request)
            }

            if (response.status.value in 200..299) {
                val responseText = response.bodyAsText()
                val apiResponse = appJson.decodeFromString<ApiResponse<Unit>>(responseText)

                if (apiResponse.isSuccess) {
                    // Unlike the AuthData calls, a success envelope with null data still counts as
                    // success, returning Unit.
                    Result.Success(apiResponse.data ?: Unit)
                } else {
                    Result.Error(
                        message = apiResponse.message.takeIf { it.isNotBlank() } ?: "Something went wrong",
                        errorCode = apiResponse.errorCode
                    )
                }
            } else {
                // The body read is guarded so that a failed read still produces the exception,
                // with an empty text.
                val responseText = try { response.bodyAsText() } catch (_: Exception) { "" }
                throw ClientRequestException(response, responseText)
            }
        } catch (e: ClientRequestException) {
            var message = "Request failed"
            var errorCode: String? = null
            var temporaryToken: String? = null
            var activeSessions: List<ActiveSession>? = null

            try {
                // Prefer the response text embedded in the exception message, else read the body
                val errorBody = e.message
                    .substringAfter("Text: \"")
                    .substringBeforeLast("\"")
                    .takeIf { it.isNotEmpty() }
                    ?: e.response.bodyAsText()

                // Same parsing as the other methods: a non-object body throws and the status text
                // replaces the message.
                val errorResponse = appJson.decodeFromString<JsonObject>(errorBody)
                message = (errorResponse["message"] as? JsonPrimitive)?.content ?: message
                errorCode = (errorResponse["errorCode"] as? JsonPrimitive)?.content
                val dataObj = errorResponse["data"] as? JsonObject
                temporaryToken = (dataObj?.get("temporaryToken") as? JsonPrimitive)?.content
                // A present but non-array activeSessions maps to null here instead of throwing.
                activeSessions = dataObj?.get("activeSessions")?.let {
                    if (it is JsonArray) appJson.decodeFromJsonElement<List<ActiveSession>>(it) else null
                }
            } catch (ex: Exception) {
                // Binding status in the when subject lets the else text reuse it; for example, 422
                // gives "Request failed with status 422".
                message = when (val status = e.response.status.value) {
                    401 -> "Unauthorized. Please check your credentials."
                    403 -> "Access denied."
                    404 -> "Resource not found."
                    408 -> "Request timed out."
                    429 -> "Too many requests. Please try again later."
                    else -> "Request failed with status $status"
                }
            }

            Result.Error(message = message, code = e.response.status.value, errorCode = errorCode, temporaryToken = temporaryToken, activeSessions = activeSessions)
        } catch (e: ServerResponseException) {
            // code is fixed at 500 no matter which 5xx status caused it.
            Result.Error("Server error. Please try again later.", code = 500)
        } catch (e: Exception) {
            // Cancellation is rethrown before logging, so it is never reported as an API error.
            if (e is CancellationException) throw e
            Napier.e("API Error: ${e.message}", e, "ApiClient")
            val message = when {
                e is ConnectTimeoutException || e is SocketTimeoutException || e is HttpRequestTimeoutException ->
                    "Request timed out. Please check your internet connection."
                e is IOException -> "Network error. Please check your connection."
                e is CancellationException -> "Request was cancelled."
                else -> "An unexpected error occurred. Please try again."
            }
            Result.Error(message)
        }
    }

    /**
     * Asks the server to send an OTP to the phone; the envelope is decoded with explicit
     * serializers rather than a reified type argument.
     */
    suspend fun sendOtp(phone: String): Result<Unit> {
        return try {
            val response = client.post("${Constants.API_V1}/auth/send-otp") {
                contentType(ContentType.Application.Json)
                setBody(SendOtpRequest(phone))
            }
            val status = response.status.value
            if (status in 200..299) {
                val text = response.bodyAsText()
                // ApiResponse.serializer(Unit.serializer()) is the generic serializer of
                // ApiResponse<Unit>.
                val body = appJson.decodeFromString(ApiResponse.serializer(Unit.serializer()), text)
                if (body.isSuccess) {
                    // Success returns Unit even when the envelope carries no data.
                    Result.Success(body.data ?: Unit)
                } else {
                    Result.Error(body.message.ifBlank { "Something went wrong" }, errorCode = body.errorCode)
                }
            } else {
                val text = try { response.bodyAsText() } catch (_: Exception) { "" }
                throw ClientRequestException(response, text)
            }
        } catch (e: ClientRequestException) {
            var errorMessage = "Request failed"
            var errorCode: String? = null
            var temporaryToken: String? = null
            var activeSessions: List<com.welsalia.rensaren.data.model.ActiveSession>? = null

            // Capture is separated from parsing: if reading the body throws, captured is null,
            // parsing is skipped and the status text is used.
            val captured: String? = try {
                val msg = e.message.orEmpty()
                val extracted = msg.substringAfter("Text: \"").substringBeforeLast("\"")
                extracted.takeIf { it.isNotEmpty() } ?: e.response.bodyAsText()
            } catch (_: Exception) { null }

            // extracted becomes true only after every field, activeSessions included, has decoded;
            // a throw midway leaves it false, so the message is replaced while errorCode and
            // temporaryToken keep any value already read.
            var extracted = false
            if (captured != null) {
                try {
                    // Body {"errorCode":"X"} parses fine, leaving errorMessage as "Request failed"
                    // with errorCode "X".
                    val errorBody = appJson.decodeFromString(kotlinx.serialization.json.JsonObject.serializer(), captured)
                    errorMessage = (errorBody["message"] as? kotlinx.serialization.json.JsonPrimitive)?.content ?: errorMessage
                    errorCode = (errorBody["errorCode"] as? kotlinx.serialization.json.JsonPrimitive)?.content
                    val dataObj = errorBody["data"] as? kotlinx.serialization.json.JsonObject
                    temporaryToken = (dataObj?.get("temporaryToken") as? kotlinx.serialization.json.JsonPrimitive)?.content
                    (dataObj?.get("activeSessions") as? kotlinx.serialization.json.JsonArray)?.let { array ->
                        activeSessions = appJson.decodeFromJsonElement(ListSerializer(com.welsalia.rensaren.data.model.ActiveSession.serializer()), array)
                    }
                    extracted = true
                } catch (_: Exception) {
                    // JSON parsing failed, will use fallback messages
                }
            }

            // Also reached when captured is null, so an unreadable body gets the status text.
            if (!extracted) {
                errorMessage = when (e.response.status.value) {
                    401 -> "Unauthorized. Please check your credentials."
                    403 -> "Access denied."
                    404 -> "Resource not found."
                    408 -> "Request timed out."
                    429 -> "Too many requests. Please try again later."
                    else -> "Request failed with status ${e.response.status.value}"
                }
            }
            // Arguments are positional: message, status, errorCode, token, sessions.
            Result.Error(errorMessage, e.response.status.value, errorCode, temporaryToken, activeSessions)
        } catch (e: io.ktor.client.plugins.ServerResponseException) {
            // Passes 500 positionally as the code.
            Result.Error("Server error. Please try again later.", 500)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Napier.e("API Error: ${e.message}", e, tag = "ApiClient")
            // The fully qualified names here are the same timeout and IO types tested by the other
            // methods, in the same order.
            val friendly = when (e) {
                is io.ktor.client.network.sockets.ConnectTimeoutException,
                is java.net.SocketTimeoutException,
                is io.ktor.client.plugins.HttpRequestTimeoutException ->
                    "Request timed out. Please check your internet connection."
                is java.io.IOException -> "Network error. Please check your connection."
                is kotlinx.coroutines.CancellationException -> "Request was cancelled."
                else -> "An unexpected error occurred. Please try again."
            }
            // Only the message is set, so code, errorCode and the rest take whatever defaults
            // Result.Error gives them.
            Result.Error(friendly)
        }
    }

    /**
     * Sends the OTP a staff member needs to set up the login an owner added. Throws with the
     * server's message on failure, as the staff setup screen catches it.
     */
    suspend fun sendRegistrationOtp(phone: String): RegistrationOtpResponse =
        safeApiCall<RegistrationOtpResponse> {
            // Posts a JSON SendOtpRequest to the staff send-otp path; the response is handled by
            // safeApiCall and orThrow rather than by the inline pattern the other methods use.
            client.post("${Constants.API_V1}/auth/staff/send-otp") {
                contentType(ContentType.Application.Json)
                setBody(SendOtpRequest(phone = phone))
            }
        }.orThrow()

    // Auth endpoints. verifyOtp posts the phone and code, turns the HTTP outcome into a
    // Result, and maps each failure kind to an error message.
    suspend fun verifyOtp(phone: String, otp: String): Result<Unit> {
        return try {
            val response = client.post("${Constants.API_V1}/auth/verify-otp") {
                contentType(ContentType.Application.Json)
                // Phone and code go together as one JSON body.
                setBody(VerifyOtpRequest(phone = phone, otp = otp))
            }
            val status = response.status.value
            if (status in 200..299) {
                // The body is read and decoded in one step; malformed JSON ends in the generic
                // catch.
                val data = appJson.decodeFromString<ApiResponse<Unit>>(response.bodyAsText())
                if (data.isSuccess) Result.Success(data.data ?: Unit)
                else Result.Error(
                    message = data.message.takeUnless { it.isBlank() } ?: "Something went wrong",
                    errorCode = data.errorCode
                )
            } else {
                // Try to read body for error message
                val bodyText = try { response.bodyAsText() } catch (e: Exception) { "" }
                // Routes every non-2xx status, including 5xx, into the ClientRequestException
                // branch below.
                throw ClientRequestException(response, bodyText)
            }
        } catch (e: ClientRequestException) {
            var message = "Request failed"
            var code: String? = null
            var temporaryToken: String? = null
            var activeSessions: List<ActiveSession>? = null
            try {
                // The error body is embedded in the exception message; fall back to reading the response
                val bodyText = e.message
                    .substringAfter("Text: \"")
                    .substringBeforeLast("\"")
                    .ifEmpty { e.response.bodyAsText() }
                // ifEmpty is inline, which is what lets the suspending bodyAsText run inside its
                // lambda; it runs only when the embedded text is empty.
                val errorObj = appJson.decodeFromString<JsonObject>(bodyText)
                message = (errorObj["message"] as? JsonPrimitive)?.content ?: message
                code = (errorObj["errorCode"] as? JsonPrimitive)?.content
                // data is looked up once for each field; a missing or non-object data leaves both
                // the token and the sessions null.
                temporaryToken = (errorObj["data"] as? JsonObject)?.get("temporaryToken")
                    ?.let { (it as? JsonPrimitive)?.content }
                // A non-array value gives null, but a malformed array throws into the status
                // fallback.
                activeSessions = (errorObj["data"] as? JsonObject)?.get("activeSessions")
                    ?.let { it as? JsonArray }
                    ?.let { appJson.decodeFromJsonElement<List<ActiveSession>>(it) }
            } catch (ex: Exception) {
                // The fallback keeps code and temporaryToken already read and replaces only the
                // message.
                message = when (e.response.status.value) {
                    401 -> "Unauthorized. Please check your credentials."
                    403 -> "Access denied."
                    404 -> "Resource not found."
                    408 -> "Request timed out."
                    429 -> "Too many requests. Please try again later."
                    else -> "Request failed with status ${e.response.status.value}"
                }
            }
            // Returns the real status together with whatever fields were parsed.
            Result.Error(message, e.response.status.value, code, temporaryToken, activeSessions)
        } catch (e: ServerResponseException) {
            Result.Error("Server error. Please try again later.", 500)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // Logged with the "ApiClient" tag, as in the other methods.
            Napier.e("API Error: ${e.message}", e, tag = "ApiClient")
            // Cancellation is rethrown above rather than returned as an error result.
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

    // Posts to the logout endpoint and maps the response or any failure to a Result.
    suspend fun logout(): Result<Unit> {
        // Posts with no body; the status is checked by hand below.
        return try {

            val response = client.post("${Constants.API_V1}/auth/logout")

            // Any non-2xx response is turned into a ClientRequestException carrying its body
            if (response.status.value !in 200..299) {
                // A failed body read becomes an empty text, which the catch answers by reading the
                // body again.
                val failedText = try {
                    response.bodyAsText()
                } catch (bodyException: Exception) {
                    ""
                }
                throw ClientRequestException(response, failedText)
            }

            val responseText = response.bodyAsText()

            // Malformed JSON here falls through to the generic catch with the unexpected-error
            // message.
            val responseDeserialized = appJson.decodeFromString<ApiResponse<Unit>>(responseText)

            if (responseDeserialized.isSuccess) {
                // Success returns Unit even when data is null.
                Result.Success(responseDeserialized.data ?: Unit)
            } else {
                // Written as an if instead of ifBlank, with the same effect: blank or
                // whitespace-only messages become "Something went wrong".
                val message = if (responseDeserialized.message.isBlank())
                    "Something went wrong"
                else responseDeserialized.message

                Result.Error(
                    message = message,
                    errorCode = responseDeserialized.errorCode
                )
            }
        } catch (e: ClientRequestException) {
            // Handling error responses
            var errorMessage = "Request failed"
            // errorCode and tokenFromJson are declared outside the try so that the parse-failure
            // branch can still return values read before the failure.
            var errorCode: String? = null
            var tokenFromJson: String? = null

            var activeSessionList: List<ActiveSession>? = null
            // Both branches inside this catch return explicitly, rather than falling through to
            // one shared Result.Error.
            try {
                // If the marker is missing, the whole exception message is kept and fails to
                // decode; an empty result falls back to reading the body.
                val cleanText = e.message.substringAfter("Text: \"").substringBeforeLast("\"")

                val errorJson = cleanText.takeIf { it.isNotEmpty() }
                    ?: e.response.bodyAsText()

                // A body that is not a JSON object throws here, so every field keeps its default.
                val errorResponse = appJson.decodeFromString<JsonObject>(errorJson)
                errorMessage = errorResponse["message"]?.let { it as? JsonPrimitive }?.content ?: errorMessage
                errorCode = errorResponse["errorCode"]?.let { it as? JsonPrimitive }?.content

                // errorResponse["data"] holds the session/security info
                val data = errorResponse["data"] as? JsonObject
                tokenFromJson = data?.get("temporaryToken")?.let { it as? JsonPrimitive }?.content


                // Handle activeSessions list
                activeSessionList = data?.get("activeSessions")?.let { sessionsJson ->
                    if (sessionsJson is JsonArray) {
                        // Only a JsonArray is decoded; any other value leaves the list null, and a
                        // malformed array throws into the fallback.
                        appJson.decodeFromJsonElement(
                            ListSerializer(ActiveSession.serializer()),
                            sessionsJson
                        )
                    } else null
                }

                // Returns the real HTTP status with every field that parsed.
                return Result.Error(
                    message = errorMessage,
                    code = e.response.status.value,
                    errorCode = errorCode,
                    temporaryToken = tokenFromJson, // Populated from 'data'
                    activeSessions = activeSessionList
                )
            } catch (parseException: Exception) {
                // Only the message is replaced; errorCode, token and sessions keep anything read
                // before the failure.
                errorMessage = when (e.response.status.value) {
                    401 -> "Unauthorized. Please check your credentials."
                    403 -> "Access denied."
                    404 -> "Resource not found."
                    408 -> "Request timed out."
                    429 -> "Too many requests. Please try again later."
                    else -> "Request failed with status ${e.response.status.value}"
                }
                return Result.Error(
                    message = errorMessage,
                    code = e.response.status.value,
                    errorCode = errorCode,
                    temporaryToken = tokenFromJson,
                    activeSessions = activeSessionList,
                )
            }
        } catch (e: ServerResponseException) {
            // Fixed 500 code, as in the other methods.
            Result.Error("Server error. Please try again later.", 500)
        } catch (e: Exception) {
            // Cancellation is rethrown before logging and mapping.
            if (e is CancellationException) throw e
            Napier.e("API Error: ${e.message}", e, tag = "ApiClient")

            // Timeout types come before IOException so that socket timeouts get the timeout
            // message.
            val msg = when (e) {
                is ConnectTimeoutException,
                is SocketTimeoutException,
                is HttpRequestTimeoutException ->
                    "Request timed out. Please check your internet connection."

                is IOException ->
                    "Network error. Please check your connection."

                is CancellationException ->
                    "Request was cancelled."

                else ->
                    "An unexpected error occurred. Please try again."
            }

            // Only the message is set on this transport-failure result.
            Result.Error(msg)
        }
    }
}
