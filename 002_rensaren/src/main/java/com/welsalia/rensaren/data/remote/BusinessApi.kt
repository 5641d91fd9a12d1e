/*
 * Declares BusinessApi, which privately keeps the Ktor HttpClient its caller constructs it with.
 */
package com.welsalia.rensaren.data.remote

import io.ktor.client.HttpClient

class BusinessApi(private val client: HttpClient)
