// Stand-in for the app's API server: the response envelope, errors, paging and request reading.
package stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveMultipart
import io.ktor.server.response.respondText
import io.ktor.utils.io.toByteArray
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

val stubJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
    coerceInputValues = true
}

/** A failure answered as `{"success": false, "message", "errorCode", "data"?}` with [status]. */
class ApiError(
    val status: HttpStatusCode,
    override val message: String,
    val errorCode: String,
    val data: JsonElement? = null,
) : RuntimeException(message) {
    companion object {
        fun badRequest(message: String, code: String = "VALIDATION_ERROR") = ApiError(HttpStatusCode.BadRequest, message, code)
        fun unauthorized(message: String = "Please log in again.") = ApiError(HttpStatusCode.Unauthorized, message, "UNAUTHORIZED")
        fun forbidden(message: String, code: String = "FORBIDDEN") = ApiError(HttpStatusCode.Forbidden, message, code)
        fun notFound(message: String) = ApiError(HttpStatusCode.NotFound, message, "NOT_FOUND")
    }
}

suspend fun ApplicationCall.ok(
    data: JsonElement = JsonNull,
    message: String = "",
    status: HttpStatusCode = HttpStatusCode.OK,
    meta: JsonObject? = null,
) {
    val body = buildJsonObject {
        put("success", true)
        put("message", message)
        put("data", data)
        if (meta != null) put("meta", meta)
    }
    respondText(body.toString(), ContentType.Application.Json, status)
}

suspend fun ApplicationCall.fail(error: ApiError) {
    val body = buildJsonObject {
        put("success", false)
        put("message", error.message)
        put("errorCode", error.errorCode)
        if (error.data != null) put("data", error.data)
    }
    respondText(body.toString(), ContentType.Application.Json, error.status)
}

/** One page of [items] by the `page` and `limit` query parameters, with the meta the client reads. */
fun ApplicationCall.page(items: List<JsonElement>): Pair<JsonArray, JsonObject> {
    val page = request.queryParameters["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
    val limit = request.queryParameters["limit"]?.toIntOrNull()?.coerceIn(1, 1000) ?: 50
    val from = ((page - 1).toLong() * limit).coerceAtMost(items.size.toLong()).toInt()
    val slice = items.subList(from, minOf(items.size, from + limit))
    val meta = buildJsonObject {
        put("page", page)
        put("limit", limit)
        put("total", items.size)
        put("totalPages", (items.size + limit - 1) / limit)
    }
    return JsonArray(slice) to meta
}

/**
 * A multipart request: its text fields and its files, by part name (the last part of a name wins);
 * [fileLists] keeps every file of a repeated name in order.
 */
class Form(val fields: Map<String, String>, val files: Map<String, Upload>, val fileLists: Map<String, List<Upload>> = emptyMap()) {
    fun text(vararg names: String): String? = names.firstNotNullOfOrNull { fields[it]?.trim()?.takeIf(String::isNotEmpty) }
}

suspend fun ApplicationCall.form(): Form {
    if (request.headers[HttpHeaders.ContentType]?.startsWith("multipart/", ignoreCase = true) != true) {
        throw ApiError.badRequest("Expected multipart/form-data")
    }
    val fields = HashMap<String, String>()
    val files = HashMap<String, Upload>()
    val fileLists = HashMap<String, MutableList<Upload>>()
    receiveMultipart().forEachPart { part ->
        val name = part.name
        if (name != null) when (part) {
            is PartData.FormItem -> fields[name] = part.value
            is PartData.FileItem -> Upload(part.originalFileName, part.contentType?.toString(), part.provider().toByteArray())
                .also { files[name] = it; fileLists.getOrPut(name) { mutableListOf() } += it }
            else -> {}
        }
        part.release()
    }
    return Form(fields, files, fileLists)
}

fun String?.required(field: String): String =
    this?.trim()?.takeIf(String::isNotEmpty) ?: throw ApiError.badRequest("$field is required")

fun String?.blankToNull(): String? = this?.trim()?.takeIf(String::isNotEmpty)
