/*
 * Wraps the seller-side business REST endpoints in suspend functions that return a Result instead
 * of throwing. Each call builds a Ktor request under Constants.API_V1 plus a /business path,
 * treats a 2xx status as success, and decodes the body with appJson as an ApiResponse envelope;
 * its isSuccess flag, data, message and errorCode decide between Result.Success and Result.Error.
 * A non-2xx status is rethrown as a ClientRequestException that carries the body text, so one
 * catch ladder reads message, errorCode, data.temporaryToken and data.activeSessions, or falls
 * back to a fixed message for the status. Coroutine cancellation is rethrown; any other exception
 * is logged with the ApiClient tag and reduced to a timeout, network or generic message. The only
 * state the methods use is the injected HttpClient and the shared appJson decoder, and no method
 * depends on another having run first.
 */
package com.welsalia.rensaren.data.remote

import com.welsalia.rensaren.data.model.ActiveSession
import com.welsalia.rensaren.data.model.ApiResponse
import com.welsalia.rensaren.data.model.AttachmentFile
import com.welsalia.rensaren.data.model.BillModel
import com.welsalia.rensaren.data.model.BillPaymentDetails
import com.welsalia.rensaren.data.model.BillRequest
import com.welsalia.rensaren.data.model.BusinessReportModel
import com.welsalia.rensaren.data.model.CustomerLedgerEntryModel
import com.welsalia.rensaren.data.model.CustomerLedgerModel
import com.welsalia.rensaren.data.model.CustomerModel
import com.welsalia.rensaren.data.model.CustomerRequest
import com.welsalia.rensaren.data.model.DayBookModel
import com.welsalia.rensaren.data.model.DemandItemModel
import com.welsalia.rensaren.data.model.DemandRequest
import com.welsalia.rensaren.data.model.ExpenseModel
import com.welsalia.rensaren.data.model.ExpenseRequest
import com.welsalia.rensaren.data.model.ImageUploadResponse
import com.welsalia.rensaren.data.model.LedgerEntryEditRequest
import com.welsalia.rensaren.data.model.LedgerEntryRequest
import com.welsalia.rensaren.data.model.OutstandingCustomerModel
import com.welsalia.rensaren.data.model.PageData
import com.welsalia.rensaren.data.model.PaginationMeta
import com.welsalia.rensaren.data.model.ProductModel
import com.welsalia.rensaren.data.model.ProductRequest
import com.welsalia.rensaren.data.model.StaffMemberModel
import com.welsalia.rensaren.data.model.StaffRequest
import com.welsalia.rensaren.util.Constants
import com.welsalia.rensaren.util.Result

import io.github.aakira.napier.Napier
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.plugins.onUpload
import io.ktor.client.request.delete
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

// Calls to the business endpoints of the backend; every reply or failure is turned into a Result.
class BusinessApi(private val client: HttpClient) {

    /**
     * Searches products for billing one page at a time, with a fixed page size of 50, and returns
     * the list together with the pagination meta of the same reply. The list is first built as an
     * inner Result. The final when wraps a success into PageData and passes an error through
     * unchanged, so meta reaches the caller only on success.
     */
    suspend fun searchBillingProducts(search: String, page: Int): Result<PageData<ProductModel>> {
        // Stays null unless a 2xx body decodes. It is read only when the PageData is built at the
        // end, so a null here just means the result has no meta.
        var meta: PaginationMeta? = null
        val result: Result<List<ProductModel>> = try {
            // For search "pen" and page 2 this sends GET
            // …/business/products?search=pen&page=2&limit=50. An empty search string is still
            // sent, as a parameter with an empty value.
            val response = client.get("${Constants.API_V1}/business/products") {
                parameter("search", search)
                parameter("page", page)
                parameter("limit", 50)
            }
            // Pagination info is read from the body before the list itself
            if (response.status.value in 200..299) {
                // Decodes the whole envelope only to keep meta. If this decode throws, control
                // jumps to the generic Exception branch: the list decode below never runs and the
                // caller gets the unexpected-error message.
                meta = appJson.decodeFromString<ApiResponse<List<ProductModel>>>(response.bodyAsText()).meta
            }
            // The same status test as above, so for any 2xx reply both decodes run over the same
            // body.
            if (response.status.value in 200..299) {
                // The body text is fetched again here rather than reused from the meta step; both
                // reads come from the one response.
                val responseText = response.bodyAsText()
                val apiResponse = appJson.decodeFromString<ApiResponse<List<ProductModel>>>(responseText)
                // A 2xx reply can still set isSuccess to false in its envelope. That case becomes
                // an Error without an HTTP code, carrying only the server message and errorCode.
                if (apiResponse.isSuccess) {
                    // A successful envelope without data gives an empty list, so the caller sees
                    // an empty page rather than an error.
                    Result.Success(apiResponse.data ?: emptyList())
                } else {
                    // A blank message such as "" or "   " is replaced by the fixed text. errorCode
                    // is passed through even when it is null.
                    Result.Error(
                        apiResponse.message.ifBlank { "Something went wrong" },
                        errorCode = apiResponse.errorCode
                    )
                }
            } else {
                // Reading the error body can fail too. Empty text still lets the exception below
                // be built, and the catch then reads the response a second time before it falls
                // back to the status table.
                val responseText = try {
                    response.bodyAsText()
                } catch (e: Exception) {
                    ""
                }
                // Thrown on purpose so that the ClientRequestException branch of this same try
                // handles every non-2xx status, 5xx included. For example, a 503 reply with body
                // {"message":"Maintenance"} ends as Error("Maintenance", 503). With a non-JSON
                // body it ends as Error("Request failed with status 503", 503).
                throw ClientRequestException(response, responseText)
            }
        } catch (e: CancellationException) {
            // Rethrown so that the calling coroutine stops instead of getting an Error. This
            // branch must stay above the catch-all Exception branch, which would otherwise absorb
            // it. On the JVM the coroutine CancellationException is this same java.util.concurrent
            // type.
            throw e
        } catch (e: ClientRequestException) {
            // Defaults kept when the error body lacks a field: the message stays "Request failed"
            // and the other three values stay null.
            var message = "Request failed"
            var errorCode: String? = null
            var temporaryToken: String? = null
            var activeSessions: List<ActiveSession>? = null
            try {
                // The body is taken from the exception text when present, otherwise read again
                val responseText = e.message.substringAfter("Text: \"").substringBeforeLast("\"")
                    .takeIf { it.isNotEmpty() }
                    ?: e.response.bodyAsText()
                // The embedded body is cut out of the exception text. A message ending in Text:
                // "{"errorCode":"E1"}" gives {"errorCode":"E1"} after substringAfter and
                // substringBeforeLast. If the marker is missing, substringAfter returns the whole
                // message, which is not empty. The response is then not read again, and the JSON
                // decode here throws into the status-based fallback.
                val errorResponse = appJson.decodeFromString<JsonObject>(responseText)
                // Only a JSON primitive replaces the default; an object or array under message
                // keeps "Request failed". A JSON null is a primitive whose content is the word
                // null, so it is taken as that text.
                message = errorResponse["message"]?.let { (it as? JsonPrimitive)?.content } ?: message
                errorCode = errorResponse["errorCode"]?.let { (it as? JsonPrimitive)?.content }
                // data must be a JSON object. Any other shape leaves temporaryToken and
                // activeSessions null without failing the parse.
                val dataObj = errorResponse["data"] as? JsonObject
                temporaryToken = dataObj?.get("temporaryToken")?.let { (it as? JsonPrimitive)?.content }
                // Sessions are decoded only from an array. If an element does not match
                // ActiveSession, the decode throws and the catch below overwrites the message with
                // the status text. errorCode and temporaryToken keep the values already read.
                activeSessions = dataObj?.get("activeSessions")?.let {
                    if (it is JsonArray) appJson.decodeFromJsonElement<List<ActiveSession>>(it) else null
                }
            } catch (ex: Exception) {
                // The fallback whenever the error body is unreadable or not the expected JSON. For
                // example, a 401 with an HTML body gives "Unauthorized. Please check your
                // credentials.", and a 409 gives "Request failed with status 409".
                message = when (e.response.status.value) {
                    401 -> "Unauthorized. Please check your credentials."
                    403 -> "Access denied."
                    404 -> "Resource not found."
                    408 -> "Request timed out."
                    429 -> "Too many requests. Please try again later."
                    else -> "Request failed with status " + e.response.status.value
                }
            }
            // The Error keeps the real HTTP status as its code next to the parsed fields, so a
            // caller can tell a 401 from a 409 even when the message came from the server.
            Result.Error(message, e.response.status.value, errorCode, temporaryToken, activeSessions)
        } catch (e: ServerResponseException) {
            // Reached only if the client call itself throws this type; a 5xx reply that is
            // returned normally is handled by the branch above. The code is fixed at 500 whatever
            // the actual 5xx status was.
            Result.Error("Server error. Please try again later.", 500)
        } catch (e: Exception) {
            // Everything else lands here, including decode failures of a 2xx body and I/O errors.
            // The exception is logged before it is reduced to a message.
            Napier.e("API Error: " + e.message, e, "ApiClient")
            // Timeout types are tested before IOException because SocketTimeoutException is itself
            // an IOException. Reversing the order would report timeouts as network errors.
            val friendlyMessage = when (e) {
                is ConnectTimeoutException, is SocketTimeoutException, is HttpRequestTimeoutException ->
                    "Request timed out. Please check your internet connection."
                is IOException -> "Network error. Please check your connection."
                is CancellationException -> "Request was cancelled."
                else -> "An unexpected error occurred. Please try again."
            }
            // No HTTP code is set, because no response was obtained or it could not be decoded.
            Result.Error(friendlyMessage)
        }
        // The else case only makes the when exhaustive: the try above yields Success or Error, or
        // rethrows.
        return when (result) {
            is Result.Success -> Result.Success(PageData(result.data, meta))
            is Result.Error -> result
            else -> Result.Loading
        }
    }

    /**
     * The customer version of the product search. It uses the same page size of 50, decodes meta
     * and list in two passes, maps errors the same way and ends in PageData on success.
     */
    suspend fun searchBillingCustomers(
        search: String,
        page: Int,
    ): Result<PageData<CustomerModel>> {
        // Reset on each call and filled only by a 2xx body that decodes.
        var meta: PaginationMeta? = null
        val parsed: Result<List<CustomerModel>> = try {
            // The query is search, page and limit. For search "ram" and page 1 the request is GET
            // …/business/customers?search=ram&page=1&limit=50.
            val resp = client.get("${Constants.API_V1}/business/customers") {
                parameter("search", search)
                parameter("page", page)
                parameter("limit", 50)
            }
            if (resp.status.value in 200..299) {
                // The list result drops the pagination meta, so it is read from the body here.
                meta = appJson.decodeFromString<ApiResponse<List<CustomerModel>>>(resp.bodyAsText()).meta
            }
            // Repeats the 2xx test, so a 2xx body is decoded twice: once above for meta and once
            // here for the list.
            if (resp.status.value in 200..299) {
                val apiResponse = appJson.decodeFromString<ApiResponse<List<CustomerModel>>>(resp.bodyAsText())
                if (apiResponse.isSuccess) {
                    // A successful envelope with no data means an empty customer page.
                    Result.Success(apiResponse.data ?: emptyList())
                } else {
                    val message = apiResponse.message.ifBlank { "Something went wrong" }
                    Result.Error(message, errorCode = apiResponse.errorCode)
                }
            } else {
                val responseText = try {
                    resp.bodyAsText()
                } catch (e: Exception) {
                    ""
                }
                // Rethrown into the client-error branch below. The body text passed here is what
                // the parsing step later cuts back out of the exception message.
                throw ClientRequestException(resp, responseText)
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancellation ends the coroutine instead of producing an Error.
            throw e
        } catch (e: ClientRequestException) {
            var message = "Request failed"
            var errorCode: String? = null
            var temporaryToken: String? = null
            var activeSessions: List<ActiveSession>? = null
            try {
                // The error body is taken from the exception text, or read again from the response.
                val responseText = e.message.substringAfter("Text: \"").substringBeforeLast("\"")
                    .takeIf { it.isNotEmpty() } ?: e.response.bodyAsText()
                // Decodes into a loose JsonObject rather than a typed model, so unknown or missing
                // keys never fail the parse; only invalid JSON does.
                val errorResponse = appJson.decodeFromString<JsonObject>(responseText)
                // The server message wins when it is a primitive; otherwise "Request failed"
                // stays.
                message = errorResponse["message"]?.let { (it as? JsonPrimitive)?.content } ?: message
                errorCode = errorResponse["errorCode"]?.let { (it as? JsonPrimitive)?.content }
                val dataObj = errorResponse["data"] as? JsonObject
                temporaryToken = dataObj?.get("temporaryToken")?.let { (it as? JsonPrimitive)?.content }
                // A non-array activeSessions value leaves the list null. A malformed array throws
                // into the fallback, which replaces the message and keeps the fields already read.
                activeSessions = dataObj?.get("activeSessions")?.let {
                    if (it is JsonArray) appJson.decodeFromJsonElement<List<ActiveSession>>(it) else null
                }
            } catch (parseError: Exception) {
                // Status-only messages: a 403 becomes "Access denied." and a 400 becomes "Request
                // failed with status 400".
                message = when (e.response.status.value) {
                    401 -> "Unauthorized. Please check your credentials."
                    403 -> "Access denied."
                    404 -> "Resource not found."
                    408 -> "Request timed out."
                    429 -> "Too many requests. Please try again later."
                    else -> "Request failed with status ${e.response.status.value}"
                }
            }
            // This is the value of the try expression, so parsed holds this Error and the final
            // when passes it through untouched.
            Result.Error(message, e.response.status.value, errorCode, temporaryToken, activeSessions)
        } catch (e: ServerResponseException) {
            // A fixed message and code 500 for a server exception thrown by the client itself.
            Result.Error("Server error. Please try again later.", 500)
        } catch (e: Exception) {
            // Logged with the ApiClient tag, so any failure that is not an HTTP status error
            // leaves a trace.
            Napier.e("API Error: ${e.message}", e, "ApiClient")
            // Ordered from most to least specific: timeouts, then other I/O, then cancellation,
            // then anything else.
            val friendlyMessage = when (e) {
                is ConnectTimeoutException, is SocketTimeoutException, is HttpRequestTimeoutException ->
                    "Request timed out. Please check your internet connection."
                is IOException -> "Network error. Please check your connection."
                is CancellationException -> "Request was cancelled."
                else -> "An unexpected error occurred. Please try again."
            }
            Result.Error(friendlyMessage)
        }
        // Success is wrapped with the meta captured earlier, which is still null if the envelope
        // carried none.
        return when (parsed) {
            is Result.Success -> Result.Success(PageData(parsed.data, meta))
            is Result.Error -> parsed
            else -> Result.Loading
        }
    }

    /**
     * List seller products (GET /api/v1/business/products), at most 100 per request.
     * [lowStock] filters to low-stock only.
     */
    suspend fun listProducts(lowStock: Boolean = false): Result<List<ProductModel>> {
        // Uses early returns rather than a try expression: the success path and each catch branch
        // return their own Result.
        try {
            val response = client.get("${Constants.API_V1}/business/products") {
                parameter("limit", 100)
                // With lowStock true the query becomes limit=100&lowStock=true. With false the
                // parameter is left out entirely rather than sent as false, so listProducts() and
                // listProducts(false) send the same request.
                if (lowStock) parameter("lowStock", true)
            }
            if (response.status.value !in 200..299) {
                // Non-2xx responses are handled by the ClientRequestException branch below
                val responseText = try {
                    response.bodyAsText()
                } catch (e: Exception) {
                    ""
                }
                // Jumps to this method's ClientRequestException catch, which returns an Error
                // carrying the status.
                throw ClientRequestException(response, responseText)
            }
            // The serializer is built explicitly from ApiResponse and ListSerializer; the effect
            // is the same as the reified decode used elsewhere.
            val apiResponse = appJson.decodeFromString(
                ApiResponse.serializer(ListSerializer(ProductModel.serializer())),
                response.bodyAsText()
            )
            // A success with null data returns an empty list. isSuccess false returns the server
            // message, or the fixed text when that message is blank.
            return if (apiResponse.isSuccess) {
                apiResponse.data?.let { Result.Success(it) }
                    ?: Result.Success(emptyList())
            } else {
                Result.Error(
                    apiResponse.message.ifBlank { "Something went wrong" },
                    errorCode = apiResponse.errorCode
                )
            }
        } catch (e: CancellationException) {
            // Cancellation leaves the method as an exception.
            throw e
        } catch (e: ClientRequestException) {
            var message = "Request failed"
            var errorCode: String? = null
            var temporaryToken: String? = null
            var activeSessions: List<ActiveSession>? = null
            try {
                // Prefer the body text embedded in the exception message, fall back to reading the response
                val responseText = e.message.substringAfter("Text: \"").substringBeforeLast("\"")
                    .takeIf { it.isNotEmpty() }
                    ?: e.response.bodyAsText()
                // The error body is decoded as a plain JsonObject, so only the few known keys are
                // read and others are ignored.
                val errorResponse = appJson.decodeFromString(JsonObject.serializer(), responseText)
                // A non-primitive message maps to null in the let, and the elvis then restores the
                // default.
                message = errorResponse["message"]?.let { if (it is JsonPrimitive) it.content else null }
                    ?: message
                errorCode = errorResponse["errorCode"]?.let { if (it is JsonPrimitive) it.content else null }
                val dataObj = errorResponse["data"] as? JsonObject
                temporaryToken = dataObj?.get("temporaryToken")?.let { if (it is JsonPrimitive) it.content else null }
                // An array is decoded with an explicit list serializer; anything else under
                // activeSessions gives null.
                activeSessions = dataObj?.get("activeSessions")?.let {
                    if (it is JsonArray) {
                        appJson.decodeFromJsonElement(ListSerializer(ActiveSession.serializer()), it)
                    } else {
                        null
                    }
                }
            } catch (parseError: Exception) {
                // Reached when the body is empty, is not JSON, or holds a malformed sessions
                // array. A 404, for example, becomes "Resource not found.".
                message = when (e.response.status.value) {
                    401 -> "Unauthorized. Please check your credentials."
                    403 -> "Access denied."
                    404 -> "Resource not found."
                    408 -> "Request timed out."
                    429 -> "Too many requests. Please try again later."
                    else -> "Request failed with status " + e.response.status.value
                }
            }
            // Carries the status and whatever fields were parsed before any failure.
            return Result.Error(message, e.response.status.value, errorCode, temporaryToken, activeSessions)
        } catch (e: ServerResponseException) {
            // Code 500 here, whatever the real status was.
            return Result.Error("Server error. Please try again later.", 500)
        } catch (e: Exception) {
            // Logs, then maps the exception to one of four user messages.
            Napier.e("API Error: " + e.message, e, "ApiClient")
            val friendlyMessage = when (e) {
                is ConnectTimeoutException, is SocketTimeoutException, is HttpRequestTimeoutException ->
                    "Request timed out. Please check your internet connection."
                is IOException -> "Network error. Please check your connection."
                is CancellationException -> "Request was cancelled."
                else -> "An unexpected error occurred. Please try again."
            }
            // An Error without a code marks a failure that had no usable HTTP response.
            return Result.Error(friendlyMessage)
        }
    }

    // --- Products ---
    suspend fun createProduct(request: ProductRequest): Result<ProductModel> = try {
        // Creates a product by posting the request as JSON; the reply envelope carries the created
        // product. The function body is a single try expression, so the last expression of each
        // branch is the result.
        val response = client.post("${Constants.API_V1}/business/products") {
            // Declares the body as application/json for the ProductRequest set next.
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        // The status is kept in a local for the range check below.
        val statusCode = response.status.value
        if (statusCode in 200..299) {
            val responseBody = response.bodyAsText()
            val apiResponse = appJson.decodeFromString(
                ApiResponse.serializer(ProductModel.serializer()),
                responseBody
            )
            if (apiResponse.isSuccess) {
                // A successful envelope without data gives a Success holding Unit; the cast only
                // changes the static type to Result<ProductModel>.
                @Suppress("UNCHECKED_CAST")
                Result.Success(apiResponse.data ?: Unit) as Result<ProductModel>
            } else {
                // takeIf with an elvis gives the same result as ifBlank elsewhere: a blank server
                // message becomes "Something went wrong".
                Result.Error(apiResponse.message.takeIf { it.isNotBlank() } ?: "Something went wrong", errorCode = apiResponse.errorCode)
            }
        } else {
            val errorBody = try { response.bodyAsText() } catch (_: Exception) { "" }
            // Thrown into this expression's own ClientRequestException branch.
            throw ClientRequestException(response, errorBody)
        }
    } catch (e: CancellationException) {
        // Cancellation leaves the function as an exception rather than an Error.
        throw e
    } catch (e: ClientRequestException) {
        // The status is read once and reused for the Error code and the fallback table.
        val statusCode = e.response.status.value
        var errorMessage = "Request failed"
        var errorCode: String? = null
        var temporaryToken: String? = null
        var activeSessions: List<ActiveSession>? = null

        // Unlike the other handlers, this one resolves the body text before the parse step. It
        // uses the embedded text if that is not empty, otherwise reads the response again, and
        // gets null if that read throws. An exception message without the Text marker is returned
        // whole, which is not empty, and then fails JSON decoding.
        val errorText = e.message.substringAfter("Text: \"").substringBeforeLast("\"").takeIf { it.isNotEmpty() }
            ?: try { e.response.bodyAsText() } catch (err: Exception) { null }

        // All parsing sits in one try, so any failure, including the one forced below, ends in the
        // status table.
        try {
            if (errorText != null) {
                // Invalid JSON throws here and skips every field assignment.
                val jsonObj = appJson.decodeFromString<JsonObject>(errorText)
                // The fully qualified JsonPrimitive is the same class as the import. A
                // non-primitive message keeps "Request failed".
                errorMessage = (jsonObj["message"] as? kotlinx.serialization.json.JsonPrimitive)?.content ?: errorMessage
                errorCode = (jsonObj["errorCode"] as? kotlinx.serialization.json.JsonPrimitive)?.content

                // A data value that is not an object gives null, so token and sessions stay null.
                val dataObj = jsonObj["data"] as? JsonObject
                temporaryToken = (dataObj?.get("temporaryToken") as? kotlinx.serialization.json.JsonPrimitive)?.content
                // Sessions are decoded only when data.activeSessions is an array.
                activeSessions = (dataObj?.get("activeSessions") as? kotlinx.serialization.json.JsonArray)?.let { jsonArray ->
                    appJson.decodeFromJsonElement(
                        kotlinx.serialization.builtins.ListSerializer(ActiveSession.serializer()),
                        jsonArray
                    )
                }
            } else {
                // Thrown on purpose so that a null body also takes the status-based fallback in
                // the catch below.
                throw Exception("Empty error body")
            }
        } catch (e: Exception) {
            // Generic fallback
            errorMessage = when (statusCode) {
                // The table lists 408 first but maps statuses the same way as the other handlers,
                // because each branch tests a distinct value.
                408 -> "Request timed out."
                401 -> "Unauthorized. Please check your credentials."
                403 -> "Access denied."
                404 -> "Resource not found."
                429 -> "Too many requests. Please try again later."
                else -> "Request failed with status $statusCode"
            }
        }

        // The Error carries the real status and any fields parsed before a failure.
        Result.Error(errorMessage, statusCode, errorCode, temporaryToken, activeSessions)
    } catch (e: ServerResponseException) {
        // Server exceptions thrown by the client collapse to one message with code 500.
        Result.Error("Server error. Please try again later.", 500)
    } catch (e: Exception) {
        // Logged, then mapped by exception type.
        Napier.e("API Error: ${e.message}", e, "ApiClient")
        val message = when (e) {
            is ConnectTimeoutException, 
            is SocketTimeoutException, 
            is HttpRequestTimeoutException -> "Request timed out. Please check your internet connection."
            is IOException -> "Network error. Please check your connection."
            is CancellationException -> "Request was cancelled."
            else -> "An unexpected error occurred. Please try again."
        }
        // No status code is known on this path.
        Result.Error(message)
    }

    /**
     * Updates one product with a PATCH to its id path. The body is the whole ProductRequest, and
     * the reply envelope carries the updated product.
     */
    suspend fun updateProduct(productId: String, request: ProductRequest): Result<ProductModel> {
        return try {
            // productId is inserted into the path as given, so "p-17" gives
            // …/business/products/p-17.
            val response = client.patch("${Constants.API_V1}/business/products/$productId") {
                contentType(ContentType.Application.Json)
                setBody(request)
            }

            // Handle success
            if (response.status.value in 200..299) {
                // The raw text is decoded with an explicit serializer for
                // ApiResponse<ProductModel>.
                val data = response.bodyAsText()
                val apiResponse = appJson.decodeFromString(
                    ApiResponse.serializer(ProductModel.serializer()),
                    data
                )

                // Inside a 2xx reply, only the envelope flag decides success.
                if (apiResponse.isSuccess) {
                    // A successful envelope with no data still counts as success, with Unit as the
                    // value held.
                    @Suppress("UNCHECKED_CAST")
                    Result.Success(apiResponse.data ?: Unit) as Result<ProductModel>
                } else {
                    // Named arguments leave the HTTP code unset, because the exchange itself
                    // returned 2xx.
                    Result.Error(
                        message = apiResponse.message.ifBlank { "Something went wrong" },
                        errorCode = apiResponse.errorCode
                    )
                }
            } else {
                // An unreadable body still yields a client error, with empty text
                val responseText = try {
                    response.bodyAsText()
                } catch (bodyEx: Exception) {
                    ""
                }
                // Sends the non-2xx status to the catch below with whatever body text was read.
                throw ClientRequestException(response, responseText)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ClientRequestException) {
            // Defaults returned when the error body gives nothing better.
            var errorMessage = "Request failed"
            var apiErrorCode: String? = null
            var temporaryToken: String? = null
            var activeSessions: List<ActiveSession>? = null

            try {
                // Try to extract JSON from message
                val jsonText = e.message.orEmpty()
                    .substringAfter("Text: \"")
                    .substringBeforeLast("\"")
                    .ifEmpty { e.response.bodyAsText() }

                // Invalid JSON throws into the status fallback.
                val errorBody = appJson.decodeFromString(JsonObject.serializer(), jsonText)
                // The as? cast means a non-primitive message keeps the default.
                errorMessage = (errorBody["message"] as? JsonPrimitive)?.content ?: errorMessage
                apiErrorCode = (errorBody["errorCode"] as? JsonPrimitive)?.content

                // Extract data fields
                val dataObj = errorBody["data"] as? JsonObject
                // The token is read only from a data object; a missing key gives null.
                temporaryToken = (dataObj?.get("temporaryToken") as? JsonPrimitive)?.content

                // Sessions are decoded only when the value is an array.
                activeSessions = (dataObj?.get("activeSessions") as? JsonArray)?.let { sessionsJson ->
                    appJson.decodeFromJsonElement(
                        ListSerializer(ActiveSession.serializer()),
                        sessionsJson
                    )
                }
            } catch (parseEx: Exception) {
                // Fallback error messages based on status code
                errorMessage = when (e.response.status.value) {
                    // Status fallback: 408 gives "Request timed out.", and 500 gives "Request
                    // failed with status 500".
                    401 -> "Unauthorized. Please check your credentials."
                    403 -> "Access denied."
                    404 -> "Resource not found."
                    408 -> "Request timed out."
                    429 -> "Too many requests. Please try again later."
                    else -> "Request failed with status ${e.response.status.value}"
                }
            }

            // Positional arguments follow the order message, code, errorCode, temporaryToken,
            // activeSessions, as the named calls elsewhere show.
            Result.Error(
                errorMessage,
                e.response.status.value,
                apiErrorCode,
                temporaryToken,
                activeSessions
            )
        } catch (e: ServerResponseException) {
            // 5xx errors
            Result.Error("Server error. Please try again later.", 500)
        } catch (e: Exception) {
            // Log unexpected errors
            Napier.e("API Error: ${e.message}", e, "ApiClient")

            // A when without a subject tests each condition in turn. Timeouts come first because
            // SocketTimeoutException also matches IOException.
            val errorMessage = when {

                e is ConnectTimeoutException || e is SocketTimeoutException ||
                        e is HttpRequestTimeoutException -> "Request timed out. Please check your internet connection."
                e is IOException -> "Network error. Please check your connection."
                e is CancellationException -> "Request was cancelled."
                else -> "An unexpected error occurred. Please try again."
            }

            // No HTTP code is available here.
            Result.Error(message = errorMessage)
        }
    }

    /**
     * Deletes a product by id with a DELETE that has no body; the reply envelope may carry the
     * deleted product.
     */
    suspend fun deleteProduct(productId: String): Result<ProductModel> {
        return try {
            // The id is interpolated into the path unchanged.
            val response: HttpResponse = client.delete("${Constants.API_V1}/business/products/$productId")
            if (response.status.value in 200..299) {
                val apiResponse: ApiResponse<ProductModel> = appJson.decodeFromString(
                    ApiResponse.serializer(ProductModel.serializer()),
                    response.bodyAsText(),
                )
                if (apiResponse.isSuccess) {
                    // Data that is present is returned as is; otherwise a Success holding Unit is
                    // cast to the product result type.
                    @Suppress("UNCHECKED_CAST")
                    apiResponse.data?.let { Result.Success(it) } ?: Result.Success(Unit) as Result<ProductModel>
                } else {
                    // A blank server message is replaced by the fixed text.
                    Result.Error(apiResponse.message.ifBlank { "Something went wrong" }, errorCode = apiResponse.errorCode)
                }
            } else {
                val responseText = try {
                    response.bodyAsText()
                } catch (ex: Exception) {
                    ""
                }
                // Hands the non-2xx reply to the client-error branch.
                throw ClientRequestException(response, responseText)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ClientRequestException) {
            // The exception text is kept once; orEmpty guards the extraction below.
            val raw = e.message.orEmpty()

            var errorMessage = "Request failed"
            var errorCode: String? = null
            var temporaryToken: String? = null
            var activeSessions: List<ActiveSession>? = null
            try {
                // The exception message carries the response body after "Text: \""
                val errorBody = raw.substringAfter("Text: \"").substringBeforeLast("\"").ifEmpty { e.response.bodyAsText() }
                // For an empty error body the exception text ends in Text: "", so the extraction
                // is empty, ifEmpty reads the body again and gets empty text, and this decode
                // throws. The status table then supplies the message, e.g. "Too many requests.
                // Please try again later." for 429.
                val json = appJson.decodeFromString<JsonObject>(errorBody)
                errorMessage = (json["message"] as? JsonPrimitive)?.content ?: errorMessage
                errorCode = (json["errorCode"] as? JsonPrimitive)?.content
                val dataObject = json["data"] as? JsonObject
                temporaryToken = (dataObject?.get("temporaryToken") as? JsonPrimitive)?.content
                activeSessions = (dataObject?.get("activeSessions") as? JsonArray)?.let {
                    appJson.decodeFromJsonElement<List<ActiveSession>>(it)
                }
            } catch (ex: Exception) {
                // The status-based message, used whenever the body cannot be parsed.
                errorMessage = when (e.response.status.value) {
                    401 -> "Unauthorized. Please check your credentials."
                    403 -> "Access denied."
                    404 -> "Resource not found."
                    408 -> "Request timed out."
                    429 -> "Too many requests. Please try again later."
                    else -> "Request failed with status ${e.response.status.value}"
                }
            }

            // The Error holds the status with any fields parsed before a failure.
            Result.Error(errorMessage, e.response.status.value, errorCode, temporaryToken, activeSessions)
        } catch (e: ServerResponseException) {
            // A server exception thrown by the client is mapped to code 500.
            Result.Error(
                "Server error. Please try again later.",
                500
            )
        } catch (e: Exception) {
            // Logged with the ApiClient tag before the message is chosen.
            Napier.e("API Error: ${e.message}", e, "ApiClient")
            val userFriendlyMessage = when (e) {
                is ConnectTimeoutException,
                is SocketTimeoutException,
                is HttpRequestTimeoutException -> "Request timed out. Please check your internet connection."

                is IOException -> "Network error. Please check your connection."
                is CancellationException -> "Request was cancelled."
                else -> "An unexpected error occurred. Please try again."
            }

            Result.Error(userFriendlyMessage)
        }
    }

    /**
     * Fetches the business bills (at most 50) and maps success and failure
     * responses into a Result.
     */
    suspend fun listBills(): Result<List<BillModel>> {
        // Loads at most 50 bills in one request. Unlike its neighbours, this method has a single
        // catch block and dispatches on the exception type inside it, so the order of the when
        // branches, not of catch clauses, decides the mapping.
        return try {
            val httpResp = client.get("${Constants.API_V1}/business/bills") {
                parameter("limit", 50)
            }
            // The status is stored once for the range check.
            val statusCode = httpResp.status.value
            if (statusCode !in 200..299) {
                // An unreadable error body becomes empty text.
                val body = try { httpResp.bodyAsText() } catch (_: Exception) { "" }
                // Rethrown into the single catch below, where the ClientRequestException case
                // parses it.
                throw ClientRequestException(httpResp, body)
            }
            val body = httpResp.bodyAsText()
            // A reified decode of the list envelope. Invalid JSON throws into the catch and ends
            // in the generic branch.
            val resp = appJson.decodeFromString<ApiResponse<List<BillModel>>>(body)
            if (resp.isSuccess) {
                // A successful envelope with no data gives an empty bill list.
                Result.Success(resp.data ?: emptyList())
            } else {
                Result.Error(resp.message.ifBlank { "Something went wrong" }, errorCode = resp.errorCode)
            }
        } catch (e: Exception) {
            // Cancellation is tested and rethrown before the when, so it never becomes an Error.
            if (e is kotlinx.coroutines.CancellationException) throw e
            // Dispatch order is client errors, then server exceptions thrown by the client, then
            // everything else.
            when (e) {
            is ClientRequestException -> {
                var msg = "Request failed"
                var errorCode: String? = null
                var temporaryToken: String? = null
                var activeSessions: List<ActiveSession>? = null
                try {
                    // The exception message embeds the response body as: Text: "<body>"
                    val text = e.message.substringAfter("Text: \"").substringBeforeLast("\"")
                    // An empty extraction, which Text: "" produces for an empty body, falls back
                    // to reading the response again.
                    val body = if (text.isNotEmpty()) text else e.response.bodyAsText()
                    // Decoding throws on invalid JSON, sending control to the status table below.
                    val json = appJson.decodeFromString<JsonObject>(body)
                    msg = (json["message"] as? JsonPrimitive)?.content ?: msg
                    errorCode = (json["errorCode"] as? JsonPrimitive)?.content
                    val data = json["data"] as? JsonObject
                    temporaryToken = (data?.get("temporaryToken") as? JsonPrimitive)?.content
                    activeSessions = (data?.get("activeSessions") as? kotlinx.serialization.json.JsonArray)?.let {
                        appJson.decodeFromJsonElement<List<ActiveSession>>(it)
                    }
                } catch (ex: Exception) {
                    // Each branch assigns msg, which gives the same mapping as the when
                    // expressions elsewhere.
                    when (e.response.status.value) {
                        401 -> msg = "Unauthorized. Please check your credentials."
                        403 -> msg = "Access denied."
                        404 -> msg = "Resource not found."
                        408 -> msg = "Request timed out."
                        429 -> msg = "Too many requests. Please try again later."
                        else -> msg = "Request failed with status ${e.response.status.value}"
                    }
                }
                // Named arguments, so their order here has no effect.
                Result.Error(
                    message = msg,
                    errorCode = errorCode,
                    code = e.response.status.value,
                    temporaryToken = temporaryToken,
                    activeSessions = activeSessions,
                )
            }
            is ServerResponseException -> {
                // Code 500 for any server exception thrown by the client.
                Result.Error(
                    message = "Server error. Please try again later.",
                    code = 500,
                )
            }
            else -> {
                Napier.e("API Error: ${e.message}", e, tag = "ApiClient")

                // The fully qualified names refer to the same timeout and cancellation types used
                // elsewhere.
                val errorMessage = when {
                    e is io.ktor.client.network.sockets.ConnectTimeoutException ||
                    e is java.net.SocketTimeoutException ||
                    e is HttpRequestTimeoutException -> "Request timed out. Please check your internet connection."
                    e is IOException -> "Network error. Please check your connection."
                    e is kotlinx.coroutines.CancellationException -> "Request was cancelled."
                    else -> "An unexpected error occurred. Please try again."
                }

                // Unlike most methods, this generic Error sets code 0 explicitly.
                Result.Error(
                    message = errorMessage,
                    code = 0
                )
            }
            }
        }
    }

    /**
     * Fetches one bill by id and returns its details from the envelope.
     */
    suspend fun getBill(billId: String): Result<BillModel> {
        return try {
            // billId is interpolated into the path as given.
            val response = client.get("${Constants.API_V1}/business/bills/$billId")
            if (response.status.value !in 200..299) {
                val text = try { response.bodyAsText() } catch (_: Exception) { "" }
                // Non-2xx replies continue in the client-error branch.
                throw ClientRequestException(response, text)
            }
            val text = response.bodyAsText()
            // An explicit serializer for ApiResponse<BillModel>.
            val apiResponse = appJson.decodeFromString(
                ApiResponse.serializer(BillModel.serializer()), text)
            if (apiResponse.isSuccess) {
                Result.Success(apiResponse.data ?: Unit as BillModel)
            } else {
                // A 2xx reply with isSuccess false keeps only the message and errorCode.
                Result.Error(
                    message = apiResponse.message.ifBlank { "Something went wrong" },
                    errorCode = apiResponse.errorCode
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ClientRequestException) {
            var message = "Request failed"
            var errorCode: String? = null
            var temporaryToken: String? = null
            var activeSessions: List<ActiveSession>? = null
            // The status is read once before parsing and reused by the fallback and the Error.
            val statusCode = e.response.status.value
            try {
                // Prefer the body text embedded in the exception message, else read the response body
                val text = e.message
                    .orEmpty()
                    .substringAfter("Text: \"")
                    .substringBeforeLast("\"")
                    .ifEmpty { e.response.bodyAsText() }
                // Missing keys keep their defaults; invalid JSON goes to the fallback.
                val json = appJson.decodeFromString<JsonObject>(text)
                message = (json["message"] as? JsonPrimitive)?.content ?: message
                errorCode = (json["errorCode"] as? JsonPrimitive)?.content
                val data = json["data"] as? JsonObject
                temporaryToken = (data?.get("temporaryToken") as? JsonPrimitive)?.content
                // Only an array under activeSessions is decoded.
                activeSessions = (data?.get("activeSessions") as? JsonArray)
                    ?.let { appJson.decodeFromJsonElement<List<ActiveSession>>(it) }
            } catch (_: Exception) {
                // The status-based message when the body cannot be parsed, e.g. 404 gives
                // "Resource not found.".
                message = when (statusCode) {
                    401 -> "Unauthorized. Please check your credentials."
                    403 -> "Access denied."
                    404 -> "Resource not found."
                    408 -> "Request timed out."
                    429 -> "Too many requests. Please try again later."
                    else -> "Request failed with status $statusCode"
                }
            }
            // The Error carries the status read at the start of this branch.
            Result.Error(
                message,
                statusCode,
                errorCode,
                temporaryToken,
                activeSessions
            )
        } catch (e: ServerResponseException) {
            // Server exceptions thrown by the client map to code 500.
            Result.Error(
                "Server error. Please try again later.",
                500
            )
        } catch (e: Exception) {
            // Logged with the ApiClient tag before the message is chosen.
            Napier.e(
                "API Error: ${e.message}",
                e,
                tag = "ApiClient"
            )
            // The message depends on the exception type; no code is set.
            Result.Error(
                message = when (e) {
                    is ConnectTimeoutException,
                    is SocketTimeoutException,
                    is HttpRequestTimeoutException -> "Request timed out. Please check your internet connection."

                    is IOException -> "Network error. Please check your connection."

                    is CancellationException -> "Request was cancelled."
                    else -> "An unexpected error occurred. Please try again."
                }
            )
        }
    }

    /**
     * Business endpoints. createBill posts a bill to the server and turns the reply, or any
     * failure, into a Result.
     */
    suspend fun createBill(request: BillRequest): Result<BillModel> {
        // The value of the try expression is the method's result.
        return try {
            // Posts the BillRequest as JSON to the bills collection.
            val response = client.post("${Constants.API_V1}/business/bills") {
                contentType(ContentType.Application.Json)
                setBody(request)
            }

            // The status is kept in a local for the 2xx test.
            val statusCode = response.status.value
            if (statusCode in 200..299) {
                val responseText = response.bodyAsText()
                // Decoded with an explicit serializer; a decode failure goes to the generic
                // branch.
                val apiResponse = appJson.decodeFromString(ApiResponse.serializer(BillModel.serializer()), responseText)
                
                if (apiResponse.isSuccess) {
                    Result.Success(apiResponse.data ?: Unit as BillModel)
                } else {
                    // An if-else that does what ifBlank does elsewhere: a blank message becomes
                    // "Something went wrong".
                    val message = if (apiResponse.message.isBlank()) "Something went wrong" else apiResponse.message
                    Result.Error(message = message, errorCode = apiResponse.errorCode)
                }
            } else {
                val responseText = try { response.bodyAsText() } catch (e: Exception) { "" }
                // From here the client-error branch handles every non-2xx status.
                throw ClientRequestException(response, responseText)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ClientRequestException) {
            // Declared without a value. The try and the catch below each assign it on every path
            // before it is read.
            var message: String
            var errorCode: String? = null
            var temporaryToken: String? = null
            var activeSessions: List<ActiveSession>? = null

            try {
                // The exception message embeds the response body after `Text: "`
                val responseText = e.message
                    .substringAfter("Text: \"")
                    .substringBeforeLast("\"")
                    .takeIf { it.isNotEmpty() }
                    ?: e.response.bodyAsText()

                val errorResponse = appJson.decodeFromString<JsonObject>(responseText)
                
                // The elvis supplies the default text here, because message has no starting value.
                message = errorResponse["message"]?.let { (it as? JsonPrimitive)?.content } ?: "Request failed"
                errorCode = errorResponse["errorCode"]?.let { (it as? JsonPrimitive)?.content }
                
                val data = errorResponse["data"] as? JsonObject
                temporaryToken = data?.get("temporaryToken")?.let { (it as? JsonPrimitive)?.content }
                activeSessions = data?.get("activeSessions")?.let {
                    if (it is JsonArray) appJson.decodeFromJsonElement<List<ActiveSession>>(it) else null
                }
            } catch (ex: Exception) {
                // Any parse failure, including an unreadable body, sets the message from the
                // status.
                message = when (e.response.status.value) {
                    401 -> "Unauthorized. Please check your credentials."
                    403 -> "Access denied."
                    404 -> "Resource not found."
                    408 -> "Request timed out."
                    429 -> "Too many requests. Please try again later."
                    else -> "Request failed with status ${e.response.status.value}"
                }
            }

            // Named arguments pass the status as code together with the parsed fields.
            Result.Error(
                message = message,
                code = e.response.status.value,
                errorCode = errorCode,
                temporaryToken = temporaryToken,
                activeSessions = activeSessions
            )
        } catch (e: ServerResponseException) {
            // Server exceptions thrown by the client map to code 500.
            Result.Error("Server error. Please try again later.", 500)
        } catch (e: Exception) {
            Napier.e("API Error: ${e.message}", e, "ApiClient")

            val userFriendlyMessage = when (e) {
                is ConnectTimeoutException,
                is SocketTimeoutException,
                is HttpRequestTimeoutException -> "Request timed out. Please check your internet connection."
                is IOException -> "Network error. Please check your connection."
                is CancellationException -> "Request was cancelled."
                else -> "An unexpected error occurred. Please try again."
            }

            Result.Error(userFriendlyMessage)
        }
    }

    /**
     * Updates a bill and sends the bill fields and expectedVersion together in one JSON object.
     * The server's reply decides between success and error through the same status and envelope
     * checks as the other methods.
     */
    suspend fun updateBill(
        billId: String,
        request: BillRequest,
        expectedVersion: Int
    ): Result<BillModel> {
        return try {
            // Inject expectedVersion into the request body alongside the bill fields.
            val body = buildJsonObject {
                // A fresh Json with encodeDefaults set makes fields left at their default values
                // appear in the body too. Each key of the encoded object is then copied into the
                // builder. For example, a request encoded as {"k":1} with expectedVersion 3
                // becomes {"k":1,"expectedVersion":3}.
                Json { encodeDefaults = true }.encodeToJsonElement(BillRequest.serializer(), request)
                    .jsonObject
                    .forEach { (key, value) -> put(key, value) }
                // Added after the copy, so if the request itself encoded an expectedVersion key,
                // this value replaces it.
                put("expectedVersion", expectedVersion)
            }
            // A PATCH to the bill's path with the merged object as body.
            val response: HttpResponse = client.patch("${Constants.API_V1}/business/bills/$billId") {
                contentType(ContentType.Application.Json)
                // Sends the JsonObject, not the BillRequest, so the extra key reaches the server.
                setBody(body)
            }

            if (response.status.value !in 200..299) {
                // An unreadable error body is reported as empty text.
                val errorText = try {
                    response.bodyAsText()
                } catch (ex: Exception) {
                    ""
                }
                // Every non-2xx status goes to the client-error branch along with its text.
                throw ClientRequestException(response, errorText)
            }

            val responseText = response.bodyAsText()

            val apiResponse = appJson.decodeFromString(
                ApiResponse.serializer(BillModel.serializer()), responseText
            )

            if (apiResponse.isSuccess) {
                @Suppress("UNCHECKED_CAST")
                Result.Success(apiResponse.data ?: (Unit as BillModel))
            } else {
                // A 2xx reply with isSuccess false gives an Error without a code.
                Result.Error(
                    message = apiResponse.message.ifBlank { "Something went wrong" },
                    errorCode = apiResponse.errorCode
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ClientRequestException) {
            val statusCode = e.response.status.value
            var message = "Request failed"
            var errorCode: String? = null
            var temporaryToken: String? = null
            var activeSessions: List<ActiveSession>? = null
            try {
                // Prefer the body text embedded in the exception message; otherwise read the response body.
                val responseText = e.message
                    .substringAfter("Text: \"")
                    .substringBeforeLast("\"")
                    .ifEmpty { e.response.bodyAsText() }
                // Decoded as a JsonObject; unknown keys are ignored.
                val errorJson = appJson.decodeFromString<JsonObject>(responseText)
                message = (errorJson["message"] as? JsonPrimitive)?.content ?: message
                errorCode = (errorJson["errorCode"] as? JsonPrimitive)?.content
                val data = errorJson["data"] as? JsonObject
                temporaryToken = (data?.get("temporaryToken") as? JsonPrimitive)?.content
                // Sessions are decoded with an explicit list serializer, and only from an array.
                activeSessions = (data?.get("activeSessions") as? JsonArray)?.let { arr ->
                    appJson.decodeFromJsonElement(ListSerializer(ActiveSession.serializer()), arr)
                }
            } catch (ex: Exception) {
                // Status fallback: a 429 gives "Too many requests. Please try again later.".
                message = when (statusCode) {
                    401 -> "Unauthorized. Please check your credentials."
                    403 -> "Access denied."
                    404 -> "Resource not found."
                    408 -> "Request timed out."
                    429 -> "Too many requests. Please try again later."
                    else -> "Request failed with status $statusCode"
                }
            }
            // Positional order: message, status, errorCode, token, sessions.
            Result.Error(message, statusCode, errorCode, temporaryToken, activeSessions)
        } catch (e: ServerResponseException) {
            // Server exceptions thrown by the client map to code 500.
            Result.Error("Server error. Please try again later.", 500)
        } catch (e: Exception) {
            Napier.e("API Error: ${e.message}", e, tag = "ApiClient")
            // In this when without a subject, the first matching test wins, so timeouts are
            // checked before general I/O.
            val message = when {
                e is ConnectTimeoutException || e is SocketTimeoutException || e is HttpRequestTimeoutException ->
                    "Request timed out. Please check your internet connection."
                e is IOException ->
                    "Network error. Please check your connection."
                e is CancellationException ->
                    "Request was cancelled."
                else ->
                    "An unexpected error occurred. Please try again."
            }
            Result.Error(message)
        }
    }

    /**
     * Deletes a bill, sending [expectedVersion] in the request body.
     */
    suspend fun deleteBill(billId: String, expectedVersion: Int): Result<BillModel> {
        // Deletes a bill and sends expectedVersion as a small JSON body on the DELETE request.
        return try {
            val response: HttpResponse = client.delete("${Constants.API_V1}/business/bills/$billId") {
                contentType(ContentType.Application.Json)
                // For expectedVersion 5 the body is {"expectedVersion":5}.
                setBody(buildJsonObject { put("expectedVersion", expectedVersion) })
            }
            if (response.status.value !in 200..299) {
                val body = try {
                    response.bodyAsText()
                } catch (readError: Exception) {
                    ""
                }
                throw ClientRequestException(response, body)
            }
            val body = response.bodyAsText()
            // A reified decode of ApiResponse<BillModel>.
            val apiResponse = appJson.decodeFromString<ApiResponse<BillModel>>(body)
            if (apiResponse.isSuccess) {
                // Returns the deleted bill data when present; a successful envelope without data
                // gives a Success holding Unit.
                @Suppress("UNCHECKED_CAST")
                apiResponse.data?.let { Result.Success(it) } ?: Result.Success(Unit) as Result<BillModel>
            } else {
                Result.Error(
                    message = apiResponse.message.ifBlank { "Something went wrong" },
                    errorCode = apiResponse.errorCode
                )
            }
        } catch (e: CancellationException) {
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
                // ifEmpty returns null for empty text, so the elvis reads the response body again;
                // text that is not empty is used directly.
                val body = raw.ifEmpty { null } ?: e.response.bodyAsText()
                val errorResponse = appJson.decodeFromString<JsonObject>(body)
                errMessage = (errorResponse["message"] as? JsonPrimitive)?.content ?: errMessage
                errCode = (errorResponse["errorCode"] as? JsonPrimitive)?.content
                val dataObj = errorResponse["data"] as? JsonObject
                tempToken = (dataObj?.get("temporaryToken") as? JsonPrimitive)?.content
                activeSessions = (dataObj?.get("activeSessions") as? JsonArray)
                    ?.let {
                        appJson.decodeFromJsonElement(
                            kotlinx.serialization.builtins.ListSerializer(ActiveSession.serializer()), it
                        )
                    }
            } catch (parseError: Exception) {
                // Body missing or unparseable: derive the message from the status code.
                errMessage = when (e.response.status.value) {
                    // Example: a 403 with an unreadable body gives "Access denied." with code 403.
                    401 -> "Unauthorized. Please check your credentials."
                    403 -> "Access denied."
                    404 -> "Resource not found."
                    408 -> "Request timed out."
                    429 -> "Too many requests. Please try again later."
                    else -> "Request failed with status ${e.response.status.value}"
                }
            }
            // Named arguments carry the status as code.
            Result.Error(
                message = errMessage,
                code = e.response.status.value,
                errorCode = errCode,
                temporaryToken = tempToken,
                activeSessions = activeSessions
            )
        } catch (e: ServerResponseException) {
            Result.Error(
                message = "Server error. Please try again later.",
                code = 500
            )
        } catch (e: Exception) {
            Napier.e("API Error: ${e.message}", e, "ApiClient")
            Result.Error(
                message = when {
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

/**
 * Runs a block that already produces a Result and turns any exception it throws into an Error,
 * using the same cancellation, client, server and generic mapping as the methods above. Because
 * the function is inline, the block can call suspend functions such as client.get even though its
 * type is not suspend.
 */
private suspend inline fun <reified T> safeApiCall(block: () -> Result<T>): Result<T> {
    return try {
        // Whatever Result the block returns, Success or Error, is passed through unchanged.
        block()
    } catch (e: CancellationException) {
        // Cancellation escapes the wrapper.
        throw e
    } catch (e: ClientRequestException) {
        var errorMessage = "Request failed"
        var errorCode: String? = null
        var temporaryToken: String? = null
        var activeSessions: List<ActiveSession>? = null

        try {
            // Take the response body from the exception message, otherwise read it from the response
            val message = e.message
            val responseBody = message.substringAfter("Text: \"")
                .substringBeforeLast("\"")
                .takeIf { it.isNotEmpty() }
                ?: e.response.bodyAsText()

            // Decoded as a JsonObject; a decode error jumps to the status table.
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
            // Example: a 404 whose body is empty gives "Resource not found." with code 404.
            errorMessage = when (e.response.status.value) {
                401 -> "Unauthorized. Please check your credentials."
                403 -> "Access denied."
                404 -> "Resource not found."
                408 -> "Request timed out."
                429 -> "Too many requests. Please try again later."
                else -> "Request failed with status ${e.response.status.value}"
            }
        }
        // The Error holds the status and any fields parsed before a failure.
        Result.Error(
            message = errorMessage,
            code = e.response.status.value,
            errorCode = errorCode,
            temporaryToken = temporaryToken,
            activeSessions = activeSessions
        )
    } catch (e: ServerResponseException) {
        // Server exceptions thrown by the client become a fixed message with code 500.
        Result.Error("Server error. Please try again later.", code = 500)
    } catch (e: Exception) {
        Napier.e("API Error: ${e.message}", e, tag = "ApiClient")
        // Timeout checks come before IOException, because SocketTimeoutException is an
        // IOException.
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
    // Fetches the payment details of a bill. The lambda runs inside safeApiCall, which maps any
    // exception thrown here to an Error.
    val response = client.get("${Constants.API_V1}/business/bills/$billId/payment")
    // Check for success status before parsing
    if (response.status.value !in 200..299) {
        val errorBody = try { response.bodyAsText() } catch (e: Exception) { "" }
        // Thrown out of the lambda to safeApiCall, whose client-error branch parses the body text.
        throw ClientRequestException(response, errorBody)
    }
    // Get body as text first, then decode it
    val bodyText = response.bodyAsText()
    // A reified decode of the payment envelope.
    val apiResponse = appJson.decodeFromString<ApiResponse<BillPaymentDetails>>(bodyText)
    if (apiResponse.isSuccess) {
        // A successful response without data yields Unit in place of the payload
        if (apiResponse.data != null) Result.Success(apiResponse.data) else Result.Success(Unit as BillPaymentDetails)
    } else {
        // A 2xx reply with isSuccess false keeps the server message, or the fixed text when it is
        // blank.
        Result.Error(apiResponse.message.ifBlank { "Something went wrong" }, errorCode = apiResponse.errorCode)
    }
}

    /**
     * Records a payment against an existing bill.
     *
     * Endpoint: PATCH /api/v1/business/bills/{billId}/payment
     * Body: { "amount": ..., "paymentMode": ..., "expectedVersion": ... }
     *
     * @param billId The ID of the bill to update.
     * @param amount The payment amount being recorded.
     * @param paymentMode The payment mode.
     * @param expectedVersion The bill version the caller expects.
     * @return Result with the updated [BillPaymentDetails].
     */
    suspend fun updateBillPayment(
        billId: String,
        amount: Double,
        paymentMode: String,
        expectedVersion: Int
    ): Result<BillPaymentDetails> {
        // The try is a statement here, so each path returns explicitly.
        try {
            val response = client.patch("${Constants.API_V1}/business/bills/$billId/payment") {
                contentType(ContentType.Application.Json)
                setBody(
                    buildJsonObject {
                        // For amount 250.0, paymentMode "CASH" and expectedVersion 4 the body is
                        // {"amount":250.0,"paymentMode":"CASH","expectedVersion":4}.
                        put("amount", amount)
                        put("paymentMode", paymentMode)
                        put("expectedVersion", expectedVersion)
                    }
                )
            }
            // The 2xx branch always returns, so reaching the code after this if means the status
            // was not 2xx.
            if (response.status.value in 200..299) {
                val responseText = response.bodyAsText()
                val apiResponse = appJson.decodeFromString(
                    ApiResponse.serializer(BillPaymentDetails.serializer()),
                    responseText
                )
                return if (apiResponse.isSuccess) {
                    apiResponse.data?.let { Result.Success(it) }
                        ?: Result.Success(Unit as BillPaymentDetails)
                } else {
                    Result.Error(
                        apiResponse.message.ifBlank { "Something went wrong" },
                        errorCode = apiResponse.errorCode
                    )
                }
            }
            // Non-2xx responses are turned into a ClientRequestException and handled below
            val responseText = try {
                response.bodyAsText()
            } catch (e: Exception) {
                ""
            }
            // Thrown into this method's client-error branch.
            throw ClientRequestException(response, responseText)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ClientRequestException) {
            var message = "Request failed"
            var errorCode: String? = null
            var temporaryToken: String? = null
            var activeSessions: List<ActiveSession>? = null
            try {
                // Prefer the body text embedded in the exception message, else read the response body
                val responseText = e.message.substringAfter("Text: \"").substringBeforeLast("\"")
                    .takeIf { it.isNotEmpty() }
                    ?: e.response.bodyAsText()
                val errorResponse = appJson.decodeFromString(JsonObject.serializer(), responseText)
                // The server message is used only when it is a primitive.
                message = errorResponse["message"]?.let { (it as? JsonPrimitive)?.content } ?: message
                errorCode = errorResponse["errorCode"]?.let { (it as? JsonPrimitive)?.content }
                val dataObj = errorResponse["data"] as? JsonObject
                temporaryToken = dataObj?.get("temporaryToken")?.let { (it as? JsonPrimitive)?.content }
                // Sessions are decoded only from an array; any other value leaves null.
                activeSessions = dataObj?.get("activeSessions")?.let {
                    if (it is JsonArray) {
                        appJson.decodeFromJsonElement(ListSerializer(ActiveSession.serializer()), it)
                    } else {
                        null
                    }
                }
            } catch (parseError: Exception) {
                // The status-based message, e.g. 408 gives "Request timed out.".
                message = when (e.response.status.value) {
                    401 -> "Unauthorized. Please check your credentials."
                    403 -> "Access denied."
                    404 -> "Resource not found."
                    408 -> "Request timed out."
                    429 -> "Too many requests. Please try again later."
                    else -> "Request failed with status " + e.response.status.value
                }
            }
            // Returns the Error with the status and the parsed fields.
            return Result.Error(message, e.response.status.value, errorCode, temporaryToken, activeSessions)
        } catch (e: ServerResponseException) {
            return Result.Error("Server error. Please try again later.", 500)
        } catch (e: Exception) {
            Napier.e("API Error: " + e.message, e, "ApiClient")
            val friendlyMessage = when (e) {
                is ConnectTimeoutException,
                is SocketTimeoutException,
                is HttpRequestTimeoutException -> "Request timed out. Please check your internet connection."
                is IOException -> "Network error. Please check your connection."
                is CancellationException -> "Request was cancelled."
                else -> "An unexpected error occurred. Please try again."
            }
            return Result.Error(friendlyMessage)
        }
    }

    /**
     * Delete the payment against a bill.
     * Backend: DELETE /api/v1/business/bills/{billId}/payment
     * Sends `expectedVersion` in the body.
     */
    suspend fun deleteBillPayment(
        billId: String,
        expectedVersion: Int,
    ): Result<BillPaymentDetails> {
        // Removes the payment from a bill; expectedVersion goes in a JSON body on the DELETE.
        return try {
            val response = client.delete("${Constants.API_V1}/business/bills/$billId/payment") {
                contentType(ContentType.Application.Json)
                setBody(buildJsonObject {
                    // For expectedVersion 2 the body is {"expectedVersion":2}.
                    put("expectedVersion", expectedVersion)
                })
            }

            if (response.status.value in 200..299) {
                val bodyText = response.bodyAsText()
                val apiResponse = appJson.decodeFromString<ApiResponse<BillPaymentDetails>>(bodyText)
                if (apiResponse.isSuccess) {
                    // Without data in the body, Unit stands in for the payload.
                    val data = apiResponse.data
                    @Suppress("UNCHECKED_CAST")
                    if (data != null) Result.Success(data)
                    else Result.Success(Unit) as Result<BillPaymentDetails>
                } else {
                    Result.Error(apiResponse.message.ifBlank { "Something went wrong" }, errorCode = apiResponse.errorCode)
                }
            } else {
                val errorText = try {
                    response.bodyAsText()
                } catch (e: Exception) {
                    ""
                }
                // Non-2xx replies continue in the client-error branch.
                throw ClientRequestException(response, errorText)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ClientRequestException) {
            // Read message, error code and session data from the error body; fall back
            // to a status-based message when the body can't be parsed.
            var message = "Request failed"
            var errorCode: String? = null
            var temporaryToken: String? = null
            var activeSessions: List<ActiveSession>? = null
            try {
                // Non-empty embedded text is used; otherwise the response body is read again.
                val responseText = e.message.substringAfter("Text: \"").substringBeforeLast("\"")
                    .takeIf { it.isNotEmpty() } ?: e.response.bodyAsText()
                val errorResponse = appJson.decodeFromString<JsonObject>(responseText)
                message = errorResponse["message"]?.let { (it as? JsonPrimitive)?.content } ?: message
                errorCode = errorResponse["errorCode"]?.let { (it as? JsonPrimitive)?.content }
                val dataObj = errorResponse["data"] as? JsonObject
                temporaryToken = dataObj?.get("temporaryToken")?.let { (it as? JsonPrimitive)?.content }
                activeSessions = dataObj?.get("activeSessions")?.let {
                    if (it is JsonArray) appJson.decodeFromJsonElement<List<ActiveSession>>(it) else null
                }
            } catch (parseError: Exception) {
                message = when (e.response.status.value) {
                    401 -> "Unauthorized. Please check your credentials."
                    403 -> "Access denied."
                    404 -> "Resource not found."
                    408 -> "Request timed out."
                    429 -> "Too many requests. Please try again later."
                    else -> "Request failed with status ${e.response.status.value}"
                }
            }
            // The Error carries the status, message and any session data read.
            Result.Error(message, e.response.status.value, errorCode, temporaryToken, activeSessions)
        } catch (e: ServerResponseException) {
            Result.Error("Server error. Please try again later.", 500)
        } catch (e: Exception) {
            Napier.e("API Error: ${e.message}", e, "ApiClient")
            val friendlyMessage = when (e) {
                is ConnectTimeoutException,
                is SocketTimeoutException,
                is HttpRequestTimeoutException -> "Request timed out. Please check your internet connection."
                is IOException -> "Network error. Please check your connection."
                is CancellationException -> "Request was cancelled."
                else -> "An unexpected error occurred. Please try again."
            }
            Result.Error(friendlyMessage)
        }
    }

    /**
     * Each call returns a Result; only cancellation escapes as an exception.
     */
    // ==================== LEDGER OPERATIONS ====================

    suspend fun updateLedgerEntry(
        customerId: String,
        entryId: String,
        request: LedgerEntryEditRequest
    ): Result<CustomerLedgerEntryModel> = safeCall {
        // Updates a ledger entry with a PATCH that carries the edit request as JSON. safeCall
        // infers its type parameter from the declared return type, so the reply is decoded as
        // ApiResponse<CustomerLedgerEntryModel>, and all status and error handling happens inside
        // safeCall.
        client.patch("${Constants.API_V1}/business/customers/$customerId/ledger/$entryId") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }
    }

    /**
     * Deletes one ledger entry of a customer and sends expectedVersion in a JSON body; the reply
     * envelope may carry the deleted entry.
     */
    suspend fun deleteLedgerEntry(
        customerId: String,
        entryId: String,
        expectedVersion: Int,
    ): Result<CustomerLedgerEntryModel> {
        return try {
            // Both ids are interpolated into the path as given.
            val response = client.delete("${Constants.API_V1}/business/customers/$customerId/ledger/$entryId") {
                contentType(ContentType.Application.Json)
                setBody(buildJsonObject { put("expectedVersion", expectedVersion) })
            }
            if (response.status.value in 200..299) {
                val responseText = response.bodyAsText()
                val apiResponse = appJson.decodeFromString<ApiResponse<CustomerLedgerEntryModel>>(responseText)
                if (apiResponse.isSuccess) {
                    // The entry data is returned when present; otherwise the result is a Success
                    // holding Unit.
                    @Suppress("UNCHECKED_CAST")
                    apiResponse.data?.let { Result.Success(it) }
                        ?: Result.Success(Unit) as Result<CustomerLedgerEntryModel>
                } else {
                    Result.Error(
                        apiResponse.message.ifBlank { "Something went wrong" },
                        errorCode = apiResponse.errorCode,
                    )
                }
            } else {
                // Non-2xx responses are rethrown so the error body is parsed below
                val responseText = try {
                    response.bodyAsText()
                } catch (ex: Exception) {
                    ""
                }
                // Thrown into the client-error branch with the body text read above.
                throw ClientRequestException(response, responseText)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ClientRequestException) {
            var message = "Request failed"
            var errorCode: String? = null
            var temporaryToken: String? = null
            var activeSessions: List<ActiveSession>? = null
            try {
                // Embedded body text is preferred; empty text triggers a second read of the
                // response.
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
                activeSessions = dataObj?.get("activeSessions")?.let {
                    if (it is JsonArray) appJson.decodeFromJsonElement<List<ActiveSession>>(it) else null
                }
            } catch (ex: Exception) {
                message = when (e.response.status.value) {
                    401 -> "Unauthorized. Please check your credentials."
                    403 -> "Access denied."
                    404 -> "Resource not found."
                    408 -> "Request timed out."
                    429 -> "Too many requests. Please try again later."
                    else -> "Request failed with status ${e.response.status.value}"
                }
            }
            Result.Error(message, e.response.status.value, errorCode, temporaryToken, activeSessions)
        } catch (e: ServerResponseException) {
            Result.Error("Server error. Please try again later.", 500)
        } catch (e: Exception) {
            Napier.e("API Error: ${e.message}", e, "ApiClient")
            val friendlyMessage = when (e) {
                is ConnectTimeoutException,
                is SocketTimeoutException,
                is HttpRequestTimeoutException -> "Request timed out. Please check your internet connection."
                is IOException -> "Network error. Please check your connection."
                is CancellationException -> "Request was cancelled."
                else -> "An unexpected error occurred. Please try again."
            }
            Result.Error(friendlyMessage)
        }
    }

    /*
     * Loads the customers with outstanding balances. Non-2xx responses are turned into
     * ClientRequestException so their error body (message, errorCode, temporaryToken,
     * activeSessions) is parsed into Result.Error.
     */
    suspend fun listOutstandingCustomers(): Result<List<OutstandingCustomerModel>> =
        try {
            // Loads the customers with outstanding balances in a single unpaged request.
            val response = client.get("${Constants.API_V1}/business/customers/outstanding")
            // Dispatches on the status value: the 2xx range decodes the body, and every other
            // status throws.
            when (response.status.value) {
                in 200..299 -> {
                    val text = response.bodyAsText()
                    val parsed = appJson.decodeFromString(
                        ApiResponse.serializer(ListSerializer(OutstandingCustomerModel.serializer())),
                        text
                    )
                    if (parsed.isSuccess) {
                        // A successful envelope with no data gives an empty list.
                        Result.Success(parsed.data ?: emptyList())
                    } else {
                        Result.Error(parsed.message.ifBlank { "Something went wrong" }, errorCode = parsed.errorCode)
                    }
                }
                else -> {
                    val responseText = try {
                        response.bodyAsText()
                    } catch (_: Exception) {
                        ""
                    }
                    // Sends every non-2xx status into the client-error branch.
                    throw ClientRequestException(response, responseText)
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ClientRequestException) {
            var msg = "Request failed"
            var errorCode: String? = null
            var tempToken: String? = null
            var activeSessions: List<ActiveSession>? = null
            try {
                // Cuts the body out of the exception text, e.g. Text: "{"message":"No access"}"
                // gives {"message":"No access"}.
                val raw = e.message.substringAfter("Text: \"").substringBeforeLast("\"")
                val bodyText = if (raw.isNotEmpty()) raw else e.response.bodyAsText()
                val root = appJson.decodeFromString(JsonObject.serializer(), bodyText)
                msg = (root["message"] as? JsonPrimitive)?.content ?: msg
                errorCode = (root["errorCode"] as? JsonPrimitive)?.content
                val dataObj = root["data"] as? JsonObject
                tempToken = (dataObj?.get("temporaryToken") as? JsonPrimitive)?.content
                // Read as a plain element first, so a non-array value gives null instead of a
                // failure.
                val activeSessionsEl = dataObj?.get("activeSessions")
                activeSessions = if (activeSessionsEl is JsonArray) {
                    appJson.decodeFromJsonElement(ListSerializer(ActiveSession.serializer()), activeSessionsEl)
                } else {
                    null
                }
            } catch (_: Exception) {
                // The status-based message for an unreadable body, e.g. 401 gives "Unauthorized.
                // Please check your credentials.".
                msg = when (e.response.status.value) {
                    401 -> "Unauthorized. Please check your credentials."
                    403 -> "Access denied."
                    404 -> "Resource not found."
                    408 -> "Request timed out."
                    429 -> "Too many requests. Please try again later."
                    else -> "Request failed with status ${e.response.status.value}"
                }
            }
            Result.Error(
                message = msg,
                code = e.response.status.value,
                errorCode = errorCode,
                temporaryToken = tempToken,
                activeSessions = activeSessions,
            )
        } catch (e: ServerResponseException) {
            Result.Error(
                message = "Server error. Please try again later.",
                code = 500
            )
        } catch (e: Exception) {
            Napier.e("API Error: ${e.message}", e, tag = "ApiClient")
            val msg = when (e) {
                is ConnectTimeoutException,
                is SocketTimeoutException,
                is HttpRequestTimeoutException -> "Request timed out. Please check your internet connection."
                is IOException -> "Network error. Please check your connection."
                is CancellationException -> "Request was cancelled."
                else -> "An unexpected error occurred. Please try again."
            }
            Result.Error(message = msg)
        }

    // Fetches a customer's ledger and maps every outcome (success, API error,
    // HTTP error, timeout, network failure) onto a Result.
    suspend fun getCustomerLedger(customerId: String): Result<CustomerLedgerModel> {
        return try {
            val response = client.get("${Constants.API_V1}/business/customers/$customerId/ledger")
            // Ktor's isSuccess covers the same 200..299 range that the other methods test by hand.
            if (response.status.isSuccess()) {
                val body = response.bodyAsText()
                val apiResponse = appJson.decodeFromString<ApiResponse<CustomerLedgerModel>>(body)
                if (apiResponse.isSuccess) {
                    Result.Success(apiResponse.data ?: Unit as CustomerLedgerModel)
                } else {
                    Result.Error(
                        message = apiResponse.message.ifBlank { "Something went wrong" },
                        errorCode = apiResponse.errorCode,
                    )
                }
            } else {
                val errorBody = try {
                    response.bodyAsText()
                } catch (e: Exception) {
                    ""
                }
                throw ClientRequestException(response, errorBody)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ClientRequestException) {
            val statusCode = e.response.status.value
            var message = "Request failed"
            var errorCode: String? = null
            var temporaryToken: String? = null
            var activeSessions: List<ActiveSession>? = null
            try {
                // The exception message embeds the response body as: Text: "<body>"
                val messageBody = e.message.orEmpty()
                // Example: for an empty error body the message ends in Text: "", so the extraction
                // is empty and the body is read from the response instead.
                val bodyMatch = messageBody.substringAfter("Text: \"").substringBeforeLast("\"")
                val bodyText = if (bodyMatch.isNotEmpty()) bodyMatch else e.response.bodyAsText()
                val errJson = appJson.decodeFromString<JsonObject>(bodyText)
                message = (errJson["message"] as? JsonPrimitive)?.content ?: message
                errorCode = (errJson["errorCode"] as? JsonPrimitive)?.content
                val data = errJson["data"] as? JsonObject
                temporaryToken = (data?.get("temporaryToken") as? JsonPrimitive)?.content
                // Decoded as a MutableList and stored in the List variable; a non-array value
                // gives null.
                activeSessions = data?.get("activeSessions")?.let { element ->
                    when (element) {
                        is JsonArray -> appJson.decodeFromJsonElement<MutableList<ActiveSession>>(element)
                        else -> null
                    }
                }
            } catch (ex: Exception) {
                message = when (statusCode) {
                    401 -> "Unauthorized. Please check your credentials."
                    403 -> "Access denied."
                    404 -> "Resource not found."
                    408 -> "Request timed out."
                    429 -> "Too many requests. Please try again later."
                    else -> "Request failed with status $statusCode"
                }
            }
            Result.Error(
                message = message,
                code = statusCode,
                errorCode = errorCode,
                temporaryToken = temporaryToken,
                activeSessions = activeSessions,
            )
        } catch (e: ServerResponseException) {
            Result.Error("Server error. Please try again later.", 500)
        } catch (e: Exception) {
            Napier.e("API Error: ${e.message}", e, tag = "ApiClient")
            val message = when (e) {
                is ConnectTimeoutException, is HttpRequestTimeoutException, is SocketTimeoutException -> {
                    "Request timed out. Please check your internet connection."
                }
                is IOException -> "Network error. Please check your connection."
                is CancellationException -> "Request was cancelled."
                else -> "An unexpected error occurred. Please try again."
            }
            Result.Error(message)
        }
    }

    /**
     * Adds a ledger entry for a customer. The shape of the request depends on the photos: with
     * none, the body is JSON; with any, it is a multipart form with the text fields and one part
     * per photo.
     */
    suspend fun createLedgerEntry(
        customerId: String,
        request: LedgerEntryRequest
    ): Result<CustomerLedgerEntryModel> {
        return try {
            val response = client.post("${Constants.API_V1}/business/customers/$customerId/ledger") {
                // Text-only entries are sent as JSON.
                if (request.photos.isEmpty()) {
                    // With no photos the whole LedgerEntryRequest is the JSON body.
                    contentType(ContentType.Application.Json)
                    setBody(request)
                } else {
                    // Only construct a MultiPartFormDataContent boundary if photos are actually attached.
                    setBody(MultiPartFormDataContent(formData {
                        // note and date are appended only when they are not null, so absent values
                        // never reach the form.
                        request.note?.let { append("note", it) }
                        request.date?.let { append("date", it) }
                        // amount and type are always sent, amount as its string form.
                        append("amount", request.amount.toString())
                        append("type", request.type)
                        // Each photo is appended under the same key "photos" with its bytes and a
                        // filename header, so the server gets repeated parts under one name.
                        request.photos.forEachIndexed { index, filePart ->
                            append(
                                key = "photos",
                                value = filePart.bytes,
                                headers = Headers.build {
                                    // The file name is inserted between quotes as given.
                                    append(HttpHeaders.ContentDisposition, "filename=\"${filePart.fileName}\"")
                                }
                            )
                        }
                    }))
                }
            }

            // A 2xx status leads to decoding of the envelope; any other status throws.
            if (response.status.value in 200..299) {
                // Decode the wrapped response body from its raw text
                val responseText = response.bodyAsText()
                val apiResponse = appJson.decodeFromString<ApiResponse<CustomerLedgerEntryModel>>(responseText)

                if (apiResponse.isSuccess) {
                    Result.Success(apiResponse.data ?: Unit as CustomerLedgerEntryModel)
                } else {
                    Result.Error(
                        message = apiResponse.message.ifBlank { "Something went wrong" },
                        errorCode = apiResponse.errorCode
                    )
                }
            } else {
                 val errorText = try { response.bodyAsText() } catch (e: Exception) { "" }
                 throw ClientRequestException(response, errorText)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ClientRequestException) {
            var customMessage = "Request failed"
            var errorCode: String? = null
            var temporaryToken: String? = null
            var activeSessions: List<ActiveSession>? = null

            try {
                // The text after Text: " up to the last quote is the response body the exception
                // was built with.
                val exceptionJsonResponse = e.message.substringAfter("Text: \"")
                    .substringBeforeLast("\"")

                // Empty text falls back to reading the response body again.
                val text = exceptionJsonResponse.ifEmpty { e.response.bodyAsText() }
                val jsonObj = appJson.decodeFromString<JsonObject>(text)

                customMessage = (jsonObj["message"] as? JsonPrimitive)?.content ?: customMessage
                errorCode = (jsonObj["errorCode"] as? JsonPrimitive)?.content

                val dataObj = jsonObj["data"] as? JsonObject
                temporaryToken = (dataObj?.get("temporaryToken") as? JsonPrimitive)?.content
                
                val sessionsJson = dataObj?.get("activeSessions")
                if (sessionsJson is JsonArray) {
                    // Sessions are decoded straight from the raw JSON array
                    activeSessions = appJson.decodeFromJsonElement<List<ActiveSession>>(sessionsJson)
                }
            } catch (parseError: Exception) {
                customMessage = when (e.response.status.value) {
                    401 -> "Unauthorized. Please check your credentials."
                    403 -> "Access denied."
                    404 -> "Resource not found."
                    408 -> "Request timed out."
                    429 -> "Too many requests. Please try again later."
                    else -> "Request failed with status ${e.response.status.value}"
                }
            }
            
            Result.Error(
                message = customMessage,
                code = e.response.status.value,
                errorCode = errorCode,
                temporaryToken = temporaryToken,
                activeSessions = activeSessions
            )
            
        } catch (e: ServerResponseException) {
            Result.Error(message = "Server error. Please try again later.", code = 500)
        } catch (e: Exception) {
            Napier.e("API Error: ${e.message}", e, "ApiClient")
            val customMessage = when (e) {
                is ConnectTimeoutException,
                is SocketTimeoutException,
                is HttpRequestTimeoutException -> {
                    "Request timed out. Please check your internet connection."
                }

                is IOException -> {
                    "Network error. Please check your connection."
                }
                is CancellationException -> {
                    "Request was cancelled."
                }
                else -> {
                    "An unexpected error occurred. Please try again."
                }
            }
            Result.Error(message = customMessage)
        }
    }

    // Downloads a ledger entry's photo as raw bytes.
    suspend fun getLedgerPhoto(customerId: String, entryId: String, photoId: String): Result<ByteArray> {
        // Downloads a ledger photo as raw bytes. Unlike the envelope-based methods, a non-2xx
        // status returns an Error with that status and a fixed message. Every other exception
        // except cancellation becomes a single connection message, with no logging.
        return try {
            // The path nests the customer, entry and photo ids, each inserted as given.
            val response = client.get("${Constants.API_V1}/business/customers/$customerId/ledger/$entryId/photos/$photoId")
            // Returns early; the error body is not read.
            if (response.status.value !in 200..299) return Result.Error("Unable to load photo. Please retry.", response.status.value)
            // The body is read directly as bytes, without decoding an envelope.
            Result.Success(response.body<ByteArray>())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any failure, including an I/O error or a failed body read, gives this message with
            // no code.
            Result.Error("Unable to load photo. Check your connection and retry.")
        }
    }

    /**
     * Loads up to 50 demand items in one request.
     */
    suspend fun listDemand(): Result<List<DemandItemModel>> {
        return try {
            val response = client.get("${Constants.API_V1}/business/demand") {
                parameter("limit", 50)
            }
            if (response.status.value in 200..299) {
                // A reified decode of the list envelope from the body text.
                val apiResponse = appJson.decodeFromString<ApiResponse<List<DemandItemModel>>>(response.bodyAsText())
                if (apiResponse.isSuccess) {
                    // Missing data falls back to an empty list
                    Result.Success(apiResponse.data ?: emptyList())
                } else {
                    Result.Error(apiResponse.message.ifBlank { "Something went wrong" }, errorCode = apiResponse.errorCode)
                }
            } else {
                val responseText = try {
                    response.bodyAsText()
                } catch (err: Exception) {
                    ""
                }
                throw ClientRequestException(response, responseText)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ClientRequestException) {
            var errMsg = "Request failed"
            var errCode: String? = null
            var token: String? = null
            var sessions: List<ActiveSession>? = null
            try {
                // The exception message embeds the response body after `Text: "`
                val bodyText = e.message.substringAfter("Text: \"").substringBeforeLast("\"").ifEmpty { e.response.bodyAsText() }
                // Invalid JSON throws to the status fallback.
                val errorJson = appJson.decodeFromString<JsonObject>(bodyText)

                errMsg = (errorJson["message"] as? JsonPrimitive)?.content ?: errMsg
                errCode = (errorJson["errorCode"] as? JsonPrimitive)?.content

                val errData = errorJson["data"] as? JsonObject
                token = (errData?.get("temporaryToken") as? JsonPrimitive)?.content
                sessions = (errData?.get("activeSessions") as? JsonArray)?.let {
                    appJson.decodeFromJsonElement<List<ActiveSession>>(it)
                }
            } catch (err: Exception) {
                // Body unreadable or not JSON: describe the failure by status code
                errMsg = when (e.response.status.value) {
                    401 -> "Unauthorized. Please check your credentials."
                    403 -> "Access denied."
                    404 -> "Resource not found."
                    408 -> "Request timed out."
                    429 -> "Too many requests. Please try again later."
                    else -> "Request failed with status ${e.response.status.value}"
                }
            }
            // Positional order: message, status code, errorCode, token, sessions.
            Result.Error(errMsg, e.response.status.value, errCode, token, sessions)
        } catch (e: ServerResponseException) {
            Result.Error("Server error. Please try again later.", 500)
        } catch (e: Exception) {
            Napier.e("API Error: ${e.message}", e, tag = "ApiClient")
            val unknownErrorMsg = when {
                e is ConnectTimeoutException || e is SocketTimeoutException || e is HttpRequestTimeoutException -> "Request timed out. Please check your internet connection."
                e is IOException -> "Network error. Please check your connection."
                e is CancellationException -> "Request was cancelled."
                else -> "An unexpected error occurred. Please try again."
            }
            Result.Error(unknownErrorMsg)
        }
    }

    /**
     * Creates a demand entry by posting the request as JSON.
     */
    suspend fun createDemand(request: DemandRequest): Result<DemandItemModel> {
        return try {
            val httpResponse = client.post("${Constants.API_V1}/business/demand") {
                contentType(ContentType.Application.Json)
                setBody(request)
            }

            if (httpResponse.status.value !in 200..299) {
                val errorBody = try {
                    httpResponse.bodyAsText()
                } catch (bodyEx: Exception) {
                    ""
                }
                throw ClientRequestException(httpResponse, errorBody)
            }

            val responseText = httpResponse.bodyAsText()
            // A reified decode of ApiResponse<DemandItemModel>.
            val apiResponse = appJson.decodeFromString<ApiResponse<DemandItemModel>>(responseText)

            if (apiResponse.isSuccess) {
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
            // Declared without a value; the try and the catch both assign it.
            var message: String
            var errorCode: String? = null
            var temporaryToken: String? = null
            var activeSessions: List<ActiveSession>? = null

            try {
                // The exception message embeds the response text; fall back to reading the body
                val errorBodyText = e.message.substringAfter("Text: \"").substringBeforeLast("\"").ifEmpty { e.response.bodyAsText() }

                val errorBodyJson = appJson.decodeFromString<JsonObject>(errorBodyText)
                // The elvis supplies "Request failed" when the message is missing or not a
                // primitive.
                message = (errorBodyJson["message"] as? JsonPrimitive)?.content ?: "Request failed"
                errorCode = (errorBodyJson["errorCode"] as? JsonPrimitive)?.content

                val dataObj = errorBodyJson["data"] as? JsonObject
                temporaryToken = (dataObj?.get("temporaryToken") as? JsonPrimitive)?.content

                // Read as an element so that only an array is decoded; other values give null.
                val sessionsArray = dataObj?.get("activeSessions")
                activeSessions = if (sessionsArray is JsonArray) {
                    appJson.decodeFromJsonElement<List<ActiveSession>>(sessionsArray)
                } else null
            } catch (jsonEx: Exception) {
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

    // ===============================
    // STAFF
    // ===============================

    suspend fun listStaff(): Result<List<StaffMemberModel>> {
        // Loads up to 50 staff members in one request.
        return try {
            val response = client.get("${Constants.API_V1}/business/staff") {
                parameter("limit", 50)
            }
            // Any status outside 2xx is handled as a client request failure
            if (response.status.value !in 200..299) {
                val responseText = try {
                    response.bodyAsText()
                } catch (e: Exception) {
                    ""
                }
                throw ClientRequestException(response, responseText)
            }
            val responseText = response.bodyAsText()
            val apiResponse = appJson.decodeFromString(
                ApiResponse.serializer(ListSerializer(StaffMemberModel.serializer())),
                responseText
            )
            if (apiResponse.isSuccess) {
                val data = apiResponse.data
                // A null data list becomes an empty one.
                if (data != null) Result.Success(data) else Result.Success(emptyList())
            } else {
                Result.Error(
                    apiResponse.message.ifBlank { "Something went wrong" },
                    errorCode = apiResponse.errorCode
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ClientRequestException) {
            var message = "Request failed"
            var errorCode: String? = null
            var temporaryToken: String? = null
            var activeSessions: List<ActiveSession>? = null
            try {
                // Prefer the body text embedded in the exception message, else read the response
                val responseText = e.message.substringAfter("Text: \"").substringBeforeLast("\"")
                    .takeIf { it.isNotEmpty() }
                    ?: e.response.bodyAsText()
                val errorResponse = appJson.decodeFromString(JsonObject.serializer(), responseText)
                message = (errorResponse["message"] as? JsonPrimitive)?.content ?: message
                errorCode = (errorResponse["errorCode"] as? JsonPrimitive)?.content
                val dataObj = errorResponse["data"] as? JsonObject
                temporaryToken = (dataObj?.get("temporaryToken") as? JsonPrimitive)?.content
                activeSessions = dataObj?.get("activeSessions")?.let {
                    if (it is JsonArray) {
                        appJson.decodeFromJsonElement(ListSerializer(ActiveSession.serializer()), it)
                    } else {
                        null
                    }
                }
            } catch (ex: Exception) {
                message = when (e.response.status.value) {
                    401 -> "Unauthorized. Please check your credentials."
                    403 -> "Access denied."
                    404 -> "Resource not found."
                    408 -> "Request timed out."
                    429 -> "Too many requests. Please try again later."
                    else -> "Request failed with status " + e.response.status.value
                }
            }
            Result.Error(message, e.response.status.value, errorCode, temporaryToken, activeSessions)
        } catch (e: ServerResponseException) {
            Result.Error("Server error. Please try again later.", 500)
        } catch (e: Exception) {
            Napier.e("API Error: " + e.message, e, "ApiClient")
            val friendlyMessage = when {
                e is ConnectTimeoutException || e is SocketTimeoutException || e is HttpRequestTimeoutException ->
                    "Request timed out. Please check your internet connection."
                e is IOException -> "Network error. Please check your connection."
                e is CancellationException -> "Request was cancelled."
                else -> "An unexpected error occurred. Please try again."
            }
            Result.Error(friendlyMessage)
        }
    }

    /**
     * Create a staff for the current business.
     */
    suspend fun createStaff(request: StaffRequest): Result<StaffMemberModel> {
        // Posts the StaffRequest as JSON and returns the created member from the envelope.
        return try {
            val response = client.post("${Constants.API_V1}/business/staff") {
                contentType(ContentType.Application.Json)
                setBody(request)
            }

            if (response.status.value !in 200..299) {
                val errJson = try {
                    response.bodyAsText()
                } catch (e: Exception) {
                    ""
                }
                throw ClientRequestException(response, errJson)
            }

            val responseText = response.bodyAsText()
            val apiResponse = appJson.decodeFromString<ApiResponse<StaffMemberModel>>(responseText)
            if (apiResponse.isSuccess) {
                Result.Success(apiResponse.data ?: Unit as StaffMemberModel)
            } else {
                Result.Error(
                    message = apiResponse.message.ifBlank { "Something went wrong" },
                    errorCode = apiResponse.errorCode
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ClientRequestException) {
            var errorMessage = "Request failed"
            var errorCode: String? = null
            var temporaryToken: String? = null
            var activeSessions: List<ActiveSession>? = null
            try {
                // The exception message embeds the response body as: Text: "<body>"
                val errorText = e.message.orEmpty().substringAfter("Text: \"")
                    .substringBeforeLast("\"")
                // ifEmpty turns empty text into null, so the elvis reads the response instead.
                val responseText = errorText.ifEmpty { null } ?: e.response.bodyAsText()
                val errorResponse = appJson.decodeFromString<JsonObject>(responseText)
                errorMessage = (errorResponse["message"] as? JsonPrimitive)?.content ?: errorMessage
                errorCode = (errorResponse["errorCode"] as? JsonPrimitive)?.content
                val data = errorResponse["data"] as? JsonObject
                temporaryToken = (data?.get("temporaryToken") as? JsonPrimitive)?.content
                activeSessions = (data?.get("activeSessions") as? JsonArray)?.let {
                    appJson.decodeFromJsonElement<List<ActiveSession>>(it)
                }
            } catch (jsonException: Exception) {
                // On a parse failure this branch returns at once, with the status message and any
                // fields already read. The Error after the try is reached only when parsing
                // succeeded.
                val status = e.response.status.value
                val message = when {
                    status == 401 -> "Unauthorized. Please check your credentials."
                    status == 403 -> "Access denied."
                    status == 404 -> "Resource not found."
                    status == 408 -> "Request timed out."
                    status == 429 -> "Too many requests. Please try again later."
                    else -> "Request failed with status $status"
                }
                return Result.Error(
                    message = message,
                    code = status,
                    errorCode = errorCode,
                    temporaryToken = temporaryToken,
                    activeSessions = activeSessions
                )
            }
            Result.Error(
                message = errorMessage,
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
                e is ConnectTimeoutException ||
                    e is SocketTimeoutException ||
                    e is HttpRequestTimeoutException ->
                    "Request timed out. Please check your internet connection."
                e is IOException -> "Network error. Please check your connection."
                e is CancellationException -> "Request was cancelled."
                else -> "An unexpected error occurred. Please try again."
            }
            Result.Error(errorMessage)
        }
    }

    /**
     * Business data API (customers).
     */
    // ─── Customers ────────────────────────────────────────────────────────────

    suspend fun listCustomers(): Result<List<CustomerModel>> = try {
        // Loads up to 100 customers in one request. Client errors are parsed by the clientError
        // helper; other failures are handled here.
        val response = client.get("${Constants.API_V1}/business/customers") {
            parameter("limit", 100)
        }
        when (response.status.value) {
            in 200..299 -> {
                val env = appJson.decodeFromString(
                    ApiResponse.serializer(ListSerializer(CustomerModel.serializer())),
                    response.bodyAsText()
                )
                if (env.isSuccess) {
                    // A missing payload falls back to an empty list.
                    val payload = env.data ?: emptyList()
                    Result.Success(payload)
                } else {
                    val error = env.message.ifBlank { "Something went wrong" }
                    Result.Error(message = error, errorCode = env.errorCode)
                }
            }

            else -> throw ClientRequestException(
                response,
                try {
                    // The body text is read inline as the exception's second argument, and is
                    // empty if it cannot be read.
                    response.bodyAsText()
                } catch (_: Exception) {
                    ""
                }
            )
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: ClientRequestException) {
        // Hands parsing of the error body to clientError, whose Error becomes the result.
        clientError(e)
    } catch (e: ServerResponseException) {
        Result.Error(message = "Server error. Please try again later.", code = 500)
    } catch (e: Exception) {
        Napier.e("API Error: ${e.message}", e, "ApiClient")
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

    /**
     * Builds the Error for a client failure of listCustomers. A parsed flag replaces the
     * catch-and-assign pattern: the status message is used only when the body could not be fully
     * parsed. Fields read before a failure are kept.
     */
    private suspend fun clientError(e: ClientRequestException): Result<List<CustomerModel>> {
        var message = "Request failed"
        var errorCode: String? = null
        var temporaryToken: String? = null
        var activeSessions: List<ActiveSession>? = null
        // Set only after every parse step has succeeded.
        var parsed = false
        try {
            // Example: Text: "{"message":"Token expired","errorCode":"AUTH"}" gives the message
            // "Token expired" and errorCode "AUTH".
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
            // Reached only if the decode and every field read above completed.
            parsed = true
        } catch (_: Exception) {
        }
        // If parsing failed at any step, the status text replaces the message, even one already
        // read from the body.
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

    /**
     * Posts the customer as multipart form data and maps the reply, or any failure,
     * to a [Result].
     */
    suspend fun createCustomer(request: CustomerRequest): Result<CustomerModel> = try {
        // Creates a customer with a multipart POST; the URL is set inside the request builder.
        val response = client.post {
            url("${Constants.API_V1}/business/customers")
            onUpload { sent, total -> }
            setBody(
                MultiPartFormDataContent(
                    formData {
                        // name is always sent; mobileNo and group are sent whenever they are not
                        // null.
                        append("name", request.name)
                        request.mobileNo?.let { append("mobileNo", it) }
                        request.group?.let { append("group", it) }
                        // Blank optional fields are left out of the form, while name, mobile
                        // number and group are sent whenever they are non-null, even if blank.
                        request.gstNo
                            ?.takeIf { it.isNotBlank() }
                            ?.let { append("gstNo", it) }
                        request.adharNo
                            ?.takeIf { it.isNotBlank() }
                            ?.let { append("adharNo", it) }
                        request.address
                            ?.takeIf { it.isNotBlank() }
                            ?.let { append("address", it) }
                        request.state
                            ?.takeIf { it.isNotBlank() }
                            ?.let { append("state", it) }
                        // openingBalance is always sent, as its string form.
                        append("openingBalance", request.openingBalance.toString())

                        // The photo part is added only when a photo file is present; a blank
                        // filename falls back to "photo".
                        request.photoFile?.let { photoFile ->
                            val headers = Headers.build {
                                // The Content-Disposition names the part photo and carries the
                                // file name explicitly.
                                append(
                                    HttpHeaders.ContentDisposition,
                                    "form-data; name=\"photo\"; filename=\"${photoFile.fileName.ifBlank { "photo" }}\""
                                )
                                // The part's Content-Type is the file's mimeType as given.
                                append(HttpHeaders.ContentType, photoFile.mimeType)
                            }
                            append("photo", photoFile.bytes, headers)
                        }
                    }
                )
            )
        }

        val status = response.status.value
        if (status !in 200..299) {
            // Non-2xx replies go to the client-error branch with their text.
            throw ClientRequestException(
                response,
                try {
                    response.bodyAsText()
                } catch (e: Exception) {
                    ""
                }
            )
        }

        val responseText = response.bodyAsText()
        val apiResponse = appJson.decodeFromString(
            ApiResponse.serializer(CustomerModel.serializer()),
            responseText
        )
        if (apiResponse.isSuccess) {
            Result.Success(apiResponse.data ?: Unit as CustomerModel)
        } else {
            Result.Error(
                apiResponse.message.ifBlank { "Something went wrong" },
                errorCode = apiResponse.errorCode
            )
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: ClientRequestException) {
        var message = "Request failed"
        var errorCode: String? = null
        var temporaryToken: String? = null
        var activeSessions: List<ActiveSession>? = null
        try {
            // The error body is embedded in the exception message; fall back to reading the response
            val responseText = e.message
                .substringAfter("Text: \"")
                .substringBeforeLast("\"")
                .takeIf { it.isNotEmpty() }
                ?: e.response.bodyAsText()
            val errorResponse = appJson.decodeFromString(JsonObject.serializer(), responseText)
            // A non-primitive message keeps the default through the inner elvis, and a missing key
            // through the outer one.
            message = errorResponse["message"]?.let { (it as? JsonPrimitive)?.content ?: message } ?: message
            errorCode = errorResponse["errorCode"]?.let { (it as? JsonPrimitive)?.content }
            val dataObj = errorResponse["data"] as? JsonObject
            temporaryToken = dataObj?.get("temporaryToken")?.let { (it as? JsonPrimitive)?.content }
            activeSessions = dataObj?.get("activeSessions")?.let {
                if (it is JsonArray) appJson.decodeFromJsonElement<List<ActiveSession>>(it) else null
            }
        } catch (ex: Exception) {
            message = when (e.response.status.value) {
                401 -> "Unauthorized. Please check your credentials."
                403 -> "Access denied."
                404 -> "Resource not found."
                408 -> "Request timed out."
                429 -> "Too many requests. Please try again later."
                else -> "Request failed with status ${e.response.status.value}"
            }
        }
        Result.Error(message, e.response.status.value, errorCode, temporaryToken, activeSessions)
    } catch (e: ServerResponseException) {
        Result.Error("Server error. Please try again later.", 500)
    } catch (e: Exception) {
        Napier.e("API Error: ${e.message}", e, "ApiClient")
        val friendlyMessage = when (e) {
            is ConnectTimeoutException,
            is SocketTimeoutException,
            is HttpRequestTimeoutException -> "Request timed out. Please check your internet connection."
            is IOException -> "Network error. Please check your connection."
            is CancellationException -> "Request was cancelled."
            else -> "An unexpected error occurred. Please try again."
        }
        Result.Error(friendlyMessage)
    }

    // Lists expenses: sends the request, reads the response and maps success,
    // API errors and transport failures onto a Result.
    suspend fun listExpenses(): Result<List<ExpenseModel>> {
        // Loads up to 50 expenses in one request.
        return try {
            val response = client.get("${Constants.API_V1}/business/expenses") {
                parameter("limit", 50)
            }
            if (response.status.value in 200..299) {
                val body = response.bodyAsText()
                val parsed = appJson.decodeFromString(
                    ApiResponse.serializer(ListSerializer(ExpenseModel.serializer())),
                    body
                )
                if (parsed.isSuccess) {
                    Result.Success(parsed.data ?: emptyList())
                } else {
                    Result.Error(
                        message = parsed.message.ifBlank { "Something went wrong" },
                        errorCode = parsed.errorCode
                    )
                }
            } else {
                val responseText = try {
                    response.bodyAsText()
                } catch (bodyException: Exception) {
                    ""
                }
                throw ClientRequestException(response, responseText)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ClientRequestException) {
            var errorMessage = "Request failed"
            var errorCode: String? = null
            var temporaryToken: String? = null
            var activeSessionsList: List<ActiveSession>? = null

            try {
                // The exception message embeds the response body after `Text: "`
                val startTag = "Text: \""
                // The marker is held in startTag. Exception text without the marker is returned
                // whole by substringAfter and then fails the JSON decode.
                val jsonText = e.message.orEmpty().substringAfter(startTag)
                    .substringBeforeLast("\"")
                val bodyText = if (jsonText.isNotEmpty()) jsonText else e.response.bodyAsText()

                val jsonObj = appJson.decodeFromString(JsonObject.serializer(), bodyText)

                errorMessage = (jsonObj["message"] as? JsonPrimitive)?.content ?: errorMessage
                errorCode = (jsonObj["errorCode"] as? JsonPrimitive)?.content

                val dataObj = jsonObj["data"] as? JsonObject
                temporaryToken = (dataObj?.get("temporaryToken") as? JsonPrimitive)?.content

                val sessionsJsonArray = dataObj?.get("activeSessions")
                // Sessions are assigned only for an array; otherwise the list stays null.
                if (sessionsJsonArray is JsonArray) {
                    activeSessionsList = appJson.decodeFromJsonElement(
                        ListSerializer(ActiveSession.serializer()),
                        sessionsJsonArray
                    )
                }

            } catch (parseException: Exception) {
                errorMessage = when (e.response.status.value) {
                    401 -> "Unauthorized. Please check your credentials."
                    403 -> "Access denied."
                    404 -> "Resource not found."
                    408 -> "Request timed out."
                    429 -> "Too many requests. Please try again later."
                    else -> "Request failed with status ${e.response.status.value}"
                }
            }

            // Named arguments put code after errorCode here; the meaning is the same as elsewhere.
            Result.Error(
                message = errorMessage,
                errorCode = errorCode,
                code = e.response.status.value,
                temporaryToken = temporaryToken,
                activeSessions = activeSessionsList
            )
        } catch (e: ServerResponseException) {
            Result.Error("Server error. Please try again later.", code = 500)
        } catch (e: Exception) {
            Napier.e("API Error: ${e.message}", e, "ApiClient")
            val errorMessage = when {
                e is ConnectTimeoutException ||
                        e is SocketTimeoutException ||
                        e is HttpRequestTimeoutException -> "Request timed out. Please check your internet connection."
                e is IOException -> "Network error. Please check your connection."
                e is CancellationException -> "Request was cancelled."
                else -> "An unexpected error occurred. Please try again."
            }
            Result.Error(errorMessage)
        }
    }

    /**
     * Creates an expense by posting the request as JSON.
     */
    suspend fun createExpense(request: ExpenseRequest): Result<ExpenseModel> {
        return try {
            val response: HttpResponse = client.post("${Constants.API_V1}/business/expenses") {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            
            // A 2xx body can still report failure through isSuccess.
            if (response.status.value in 200..299) {
                val responseText = response.bodyAsText()
                val apiResponse = appJson.decodeFromString<ApiResponse<ExpenseModel>>(responseText)
                
                if (apiResponse.isSuccess) {
                    Result.Success(apiResponse.data ?: (Unit as ExpenseModel))
                } else {
                    Result.Error(
                        message = apiResponse.message.ifBlank { "Something went wrong" },
                        errorCode = apiResponse.errorCode
                    )
                }
            } else {
                 val errorText = try { response.bodyAsText() } catch (e: Exception) { "" }
                 throw ClientRequestException(response, errorText)
            }
        } catch (e: kotlin.coroutines.cancellation.CancellationException) {
            // kotlin.coroutines.cancellation.CancellationException is the same type as the
            // imported one on the JVM, so cancellation is still rethrown.
            throw e
        } catch (e: ClientRequestException) {
             var message = "Request failed"
            var errorCode: String? = null
            var temporaryToken: String? = null
            // The fully qualified ActiveSession is the imported model type.
            var activeSessions: List<com.welsalia.rensaren.data.model.ActiveSession>? = null
            
            try {
                // Parse error body from exception message
                val errorMsg = e.message
                // substringAfter returns the whole text if the marker is missing.
                val jsonStart = errorMsg.substringAfter("Text: \"")
                // Drops the closing quote and anything after it.
                val jsonEnd = jsonStart.substringBeforeLast("\"")
                val errorBody = if (jsonEnd.isNotEmpty()) jsonEnd else e.response.bodyAsText()
                
                val errorResponse = appJson.decodeFromString<JsonObject>(errorBody)
                message = (errorResponse["message"] as? JsonPrimitive)?.content ?: message
                errorCode = (errorResponse["errorCode"] as? JsonPrimitive)?.content
                
                val data = errorResponse["data"] as? JsonObject
                temporaryToken = (data?.get("temporaryToken") as? JsonPrimitive)?.content
                
                // Using standard generic deserialization
                activeSessions = data?.get("activeSessions")?.let { element ->
                     if (element is JsonArray) {
                          appJson.decodeFromJsonElement(
                              ListSerializer(com.welsalia.rensaren.data.model.ActiveSession.serializer()), 
                              element
                          )
                     } else null
                }
                
            } catch (parseError: Exception) {
                // Each branch assigns message; the mapping matches the tables elsewhere.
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
                e is ConnectTimeoutException || e is java.net.SocketTimeoutException || e is HttpRequestTimeoutException -> 
                    "Request timed out. Please check your internet connection."
                e is java.io.IOException -> "Network error. Please check your connection."
                e is kotlin.coroutines.cancellation.CancellationException -> "Request was cancelled."
                else -> "An unexpected error occurred. Please try again."
            }
            Result.Error(errorMessage)
        }
    }

    // Fetches the day book for a date range and maps success, server and client failures onto a Result.
    suspend fun getDayBook(start: String, end: String): Result<DayBookModel> = try {
        // Fetches the day book for a range; start and end are sent as query parameters exactly as
        // given, with no parsing or checks here.
        val httpResponse = client.get {
            url("${Constants.API_V1}/business/day-book")
            parameter("start", start)
            parameter("end", end)
        }
        if (httpResponse.status.value in 200..299) {
            val responseText = httpResponse.bodyAsText()
            val response = appJson.decodeFromString<ApiResponse<DayBookModel>>(responseText)
            // A success without data falls back to Unit; that cast fails and ends in the generic error branch.
            if (response.isSuccess) Result.Success(response.data ?: Unit as DayBookModel)
            else Result.Error(response.message.ifBlank { "Something went wrong" }, errorCode = response.errorCode)
        } else {
            val text = try { httpResponse.bodyAsText() } catch (e: Exception) { "" }
            throw ClientRequestException(httpResponse, text)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: ClientRequestException) {
        // All four defaults are declared on one line, with the same meanings as elsewhere.
        var errorMessage = "Request failed"; var errorCode: String? = null; var tempToken: String? = null; var sessions: List<ActiveSession>? = null
        try {
            // Embedded body text is used if present; otherwise the response is read again.
            val responseText = e.message.orEmpty().substringAfter("Text: \"").substringBeforeLast("\"").ifEmpty { e.response.bodyAsText() }
            val json = appJson.decodeFromString<JsonObject>(responseText)
            errorMessage = (json["message"] as? JsonPrimitive)?.content ?: errorMessage
            errorCode = (json["errorCode"] as? JsonPrimitive)?.content
            val dataObj = json["data"] as? JsonObject
            tempToken = (dataObj?.get("temporaryToken") as? JsonPrimitive)?.content
            sessions = (dataObj?.get("activeSessions") as? JsonArray)?.let { appJson.decodeFromJsonElement(ListSerializer(ActiveSession.serializer()), it) }
        } catch (ex: Exception) {
            // 429 is listed before 408 here, with the same result, because the branches test
            // distinct values.
            errorMessage = when (e.response.status.value) { 401 -> "Unauthorized. Please check your credentials."; 403 -> "Access denied."; 404 -> "Resource not found."; 429 -> "Too many requests. Please try again later."; 408 -> "Request timed out."; else -> "Request failed with status ${e.response.status.value}" }
        }
        Result.Error(errorMessage, e.response.status.value, errorCode, tempToken, sessions)
    } catch (e: ServerResponseException) {
        Result.Error("Server error. Please try again later.", 500)
    } catch (e: Exception) {
        Napier.e("API Error: ${e.message}", e, tag = "ApiClient")
        val errorMessage = when (e) {
            is ConnectTimeoutException, is SocketTimeoutException, is HttpRequestTimeoutException ->
                "Request timed out. Please check your internet connection."

            is IOException ->
                "Network error. Please check your connection."

            is CancellationException ->
                "Request was cancelled."

            else ->
                "An unexpected error occurred. Please try again."
        }
        Result.Error(errorMessage)
    }

    // Fetches the report summary, maps a successful body to a Result, and turns
    // HTTP and network failures into Result errors.
    suspend fun getReport(): Result<BusinessReportModel> {
        // The endpoint path is kept in a local; the summary request has no parameters.
        val url = "${Constants.API_V1}/business/reports/summary"

        return try {
            val response = client.get(url)
            if (response.status.value in 200..299) {
                val wrapper = appJson.decodeFromString(
                    ApiResponse.serializer(BusinessReportModel.serializer()),
                    response.bodyAsText()
                )
                if (wrapper.isSuccess) {
                    Result.Success(wrapper.data ?: Unit as BusinessReportModel)
                } else {
                    Result.Error(wrapper.message.ifBlank { "Something went wrong" }, errorCode = wrapper.errorCode)
                }
            } else {
                val errorBody = try {
                    response.bodyAsText()
                } catch (_: Exception) {
                    ""
                }
                // The fully qualified ClientRequestException is the imported type; this throw
                // feeds the branch below.
                throw io.ktor.client.plugins.ClientRequestException(response, errorBody)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: io.ktor.client.plugins.ClientRequestException) {
            var userMessage = "Request failed"
            var errorCode: String? = null
            var temporaryToken: String? = null
            var activeSessions: List<ActiveSession>? = null
            try {
                // Embedded body text is used if present, else the response is read a second time.
                val errorJson = e.message.orEmpty().substringAfter("Text: \"").substringBeforeLast("\"").takeIf { it.isNotEmpty() }
                    ?: e.response.bodyAsText()
                val parsed = appJson.decodeFromString<JsonObject>(errorJson)
                userMessage = (parsed["message"] as? JsonPrimitive)?.content ?: userMessage
                errorCode = (parsed["errorCode"] as? JsonPrimitive)?.content
                val dataObj = parsed["data"] as? JsonObject
                temporaryToken = (dataObj?.get("temporaryToken") as? JsonPrimitive)?.content
                activeSessions = dataObj?.get("activeSessions")?.let { sessionsEl ->
                    if (sessionsEl is JsonArray) appJson.decodeFromJsonElement(
                        kotlinx.serialization.builtins.ListSerializer(ActiveSession.serializer()),
                        sessionsEl
                    ) else null
                }
            } catch (parseErr: Exception) {
                userMessage = when (e.response.status.value) {
                    401 -> "Unauthorized. Please check your credentials."
                    403 -> "Access denied."
                    404 -> "Resource not found."
                    408 -> "Request timed out."
                    429 -> "Too many requests. Please try again later."
                    else -> "Request failed with status ${e.response.status.value}"
                }
            }
            Result.Error(userMessage, e.response.status.value, errorCode, temporaryToken, activeSessions)
        } catch (e: io.ktor.client.plugins.ServerResponseException) {
            Result.Error("Server error. Please try again later.", 500)
        } catch (e: Exception) {
            Napier.e("API Error: ${e.message}", e, "ApiClient")
            val message = when (e) {
                is ConnectTimeoutException, is SocketTimeoutException, is HttpRequestTimeoutException -> "Request timed out. Please check your internet connection."
                is IOException -> "Network error. Please check your connection."
                is CancellationException -> "Request was cancelled."
                else -> "An unexpected error occurred. Please try again."
            }
            Result.Error(message)
        }
    }

    /**
     * Uploads a customer photo as multipart form data and maps the outcome to a [Result].
     */
    suspend fun uploadCustomerImage(photoFile: AttachmentFile): Result<ImageUploadResponse> {
        // Uploads one file to the business upload endpoint as a single multipart part named file.
        return try {
            val resp = client.post("${Constants.API_V1}/business/upload") {
                onUpload { _, _ -> }
                setBody(
                    MultiPartFormDataContent(
                        formData {
                            // The part carries the raw bytes, a Content-Disposition that names it
                            // file with the given file name, and the file's mimeType as
                            // Content-Type.
                            append("file", photoFile.bytes, Headers.build {
                                append(HttpHeaders.ContentDisposition, "form-data; name=\"file\"; filename=\"${photoFile.fileName}\"")
                                append(HttpHeaders.ContentType, photoFile.mimeType)
                            })
                        },
                    ),
                )
            }
            if (resp.status.value in 200..299) {
                val text = resp.bodyAsText()
                val api = appJson.decodeFromString<ApiResponse<ImageUploadResponse>>(text)
                if (api.isSuccess) {
                    // Unlike most methods, a successful envelope with no data becomes an Error,
                    // with a fixed message and the envelope's errorCode, not a Success.
                    api.data?.let { Result.Success(it) }
                        ?: Result.Error("Upload completed but no image data was returned.", errorCode = api.errorCode)
                } else {
                    Result.Error(
                        message = api.message.ifBlank { "Something went wrong" },
                        errorCode = api.errorCode
                    )
                }
            } else {
                val t = try { resp.bodyAsText() } catch (_: Exception) { "" }
                throw ClientRequestException(resp, t)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ClientRequestException) {
            var message = "Request failed"
            var errorCode: String? = null
            var temporaryToken: String? = null
            var activeSessions: List<ActiveSession>? = null
            try {
                // Prefer the body text embedded in the exception message; fall back to reading the response.
                val raw = e.message.substringAfter("Text: \"").substringBeforeLast("\"")
                val responseBody = if (raw.isNotEmpty()) raw else e.response.bodyAsText()
                val errorJson = appJson.decodeFromString<JsonObject>(responseBody)
                message = (errorJson["message"] as? JsonPrimitive)?.content ?: message
                errorCode = (errorJson["errorCode"] as? JsonPrimitive)?.content
                val dataObj = errorJson["data"] as? JsonObject
                temporaryToken = (dataObj?.get("temporaryToken") as? JsonPrimitive)?.content
                val sessionsArray = dataObj?.get("activeSessions") as? JsonArray
                activeSessions = sessionsArray?.let { appJson.decodeFromJsonElement<List<ActiveSession>>(it) }
            } catch (parseEx: Exception) {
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
            Result.Error(message = "Server error. Please try again later.", code = 500)
        } catch (e: Exception) {
            Napier.e("API Error: ${e.message}", e, tag = "ApiClient")
            val message = when (e) {
                is SocketTimeoutException, is HttpRequestTimeoutException, is ConnectTimeoutException -> "Request timed out. Please check your internet connection."
                is IOException -> "Network error. Please check your connection."
                is CancellationException -> "Request was cancelled."
                else -> "An unexpected error occurred. Please try again."
            }
            Result.Error(message = message)
        }
    }
}

/**
 * Safe API call wrapper with consistent error handling
 */
private suspend inline fun <reified T> safeCall(
    crossinline block: suspend () -> HttpResponse
): Result<T> = try {
    // Runs the request block and, for a 2xx reply, decodes the body as ApiResponse<T>; reified T
    // lets the decoder find the serializer for the caller's payload type. Non-2xx replies are
    // rethrown as ClientRequestException and mapped by the same ladder the methods above use.
    // crossinline stops the block from returning out of safeCall.
    val response = block()
    if (response.status.value in 200..299) {
        val responseText = response.bodyAsText()
        val apiResponse = appJson.decodeFromString<ApiResponse<T>>(responseText)
        // Inside a 2xx reply, the envelope flag decides between Success and Error.
        if (apiResponse.isSuccess) {
            // A successful reply without data is reported as Unit
            @Suppress("UNCHECKED_CAST")
            apiResponse.data?.let { Result.Success(it) } ?: Result.Success(Unit) as Result<T>
        } else {
            val msg = apiResponse.message
                .ifBlank { "Something went wrong" }

            Result.Error(
                message = msg,
                errorCode = apiResponse.errorCode
            )
        }
    } else {
        // Non-2xx replies are handled like client errors, with the body text when it can be read
        val responseText = try {
            response.bodyAsText()
        } catch (e: Exception) {
            ""
        }
        // Thrown into the client-error branch of this same try.
        throw ClientRequestException(response, responseText)
    }
} catch (e: CancellationException) {
    throw e
} catch (e: ClientRequestException) {
    val status = e.response.status.value
    var errorMessage = "Request failed"
    var errorCode: String? = null
    var temporaryToken: String? = null
    var activeSessions: List<ActiveSession>? = null
    try {
        val raw = e.message
        val textPart = raw
            .substringAfter("Text: \"")
            .substringBeforeLast("\"")
        // Embedded body text is used if it is not empty; otherwise the response is read again.
        val bodyText = textPart.takeIf { it.isNotEmpty() }
            ?: e.response.bodyAsText()

        val errorObj = appJson.decodeFromString<JsonObject>(bodyText)
        errorMessage = (errorObj["message"] as? JsonPrimitive)?.content ?: errorMessage
        errorCode = (errorObj["errorCode"] as? JsonPrimitive)?.content
        val data = errorObj["data"] as? JsonObject
        temporaryToken = (data?.get("temporaryToken") as? JsonPrimitive)?.content
        activeSessions = (data?.get("activeSessions") as? JsonArray)?.let { arr ->
            appJson.decodeFromJsonElement(
                ListSerializer(ActiveSession.serializer()),
                arr
            )
        }
    } catch (parseError: Exception) {
        // Example: a 401 whose body is plain text gives "Unauthorized. Please check your
        // credentials." with code 401.
        errorMessage = when (status) {
            401 -> "Unauthorized. Please check your credentials."
            403 -> "Access denied."
            404 -> "Resource not found."
            408 -> "Request timed out."
            429 -> "Too many requests. Please try again later."
            else -> "Request failed with status $status"
        }
    }

    Result.Error(
        message = errorMessage,
        code = status,
        errorCode = errorCode,
        temporaryToken = temporaryToken,
        activeSessions = activeSessions
    )
} catch (e: ServerResponseException) {
    Result.Error(
        message = "Server error. Please try again later.",
        code = 500
    )
} catch (e: Exception) {
    Napier.e("API Error: ${e.message}", e, tag = "ApiClient")
    val message = when (e) {
        is ConnectTimeoutException,
        is SocketTimeoutException,
        is HttpRequestTimeoutException -> "Request timed out. Please check your internet connection."
        is IOException -> "Network error. Please check your connection."
        is CancellationException -> "Request was cancelled."
        else -> "An unexpected error occurred. Please try again."
    }
    // An Error without a code for failures that produced no usable status.
    Result.Error(
        message = message
    )
}
