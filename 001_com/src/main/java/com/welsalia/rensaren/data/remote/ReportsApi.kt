package com.welsalia.rensaren.data.remote

import io.ktor.client.HttpClient

/**
 * The client is passed in, so the caller owns its lifetime.
 */
class ReportsApi(private val client: HttpClient) {
    // Endpoint for business report runs
    private val base = "https://backend.example/api/v1/business/reports/runs"

}
