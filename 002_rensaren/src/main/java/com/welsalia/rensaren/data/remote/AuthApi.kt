package com.welsalia.rensaren.data.remote

import io.ktor.client.HttpClient

/**
 * Receives the HttpClient from the caller and never closes it itself.
 */
class AuthApi(private val client: HttpClient) {

}
