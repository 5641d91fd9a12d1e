package com.welsalia.rensaren.data.remote

import com.welsalia.rensaren.data.model.ReportExport
import com.welsalia.rensaren.util.Result
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import java.util.concurrent.CancellationException

class ReportsApi(
    private val client: HttpClient,
    private val base: String
) {
    // ---- Exports ---------------------------------------------------------

    /** Download an export's bytes. */
    suspend fun download(id: String, export: ReportExport): Result<ByteArray> {
        return try {
            val url = "$base/$id/exports/${export.id}/download"
            val response = client.get(url) {
                // Allows up to 180 seconds for this request only.
                timeout { requestTimeoutMillis = 180_000L }
            }
            // Any non-2xx status becomes an error carrying the status code, so callers can tell
            // 401 from 410.
            if (response.status.value !in 200..299) {
                return Result.Error(
                    when (response.status.value) {
                        401 -> "Session expired. Please log in again."
                        410 -> "Report expired. Generate a new preview."
                        else -> "Unable to download report (${response.status.value}). Please retry."
                    },
                    response.status.value
                )
            }
            Result.Success(response.body<ByteArray>())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.Error("Download failed. Check your connection and retry.")
        }
    }
}
