package com.welsalia.rensaren.data.remote

import com.welsalia.rensaren.util.Result
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import java.util.concurrent.CancellationException

class BusinessApi(private val client: HttpClient) {

    // Downloads a ledger entry's photo as raw bytes.
    suspend fun getLedgerPhoto(customerId: String, entryId: String, photoId: String): Result<ByteArray> {
        return try {
            val response = client.get("https://api.example/api/v1/business/customers/$customerId/ledger/$entryId/photos/$photoId")
            // Any non-2xx status returns an Error carrying that code, without reading the body.
            if (response.status.value !in 200..299) return Result.Error("Unable to load photo. Please retry.", response.status.value)
            Result.Success(response.body<ByteArray>())
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of becoming a failed load in
            // the catch below.
            throw e
        } catch (e: Exception) {
            Result.Error("Unable to load photo. Check your connection and retry.")
        }
    }

}
