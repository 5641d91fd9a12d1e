package com.welsalia.rensaren.presentation.screens.business

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.welsalia.rensaren.data.remote.ManagementApi
import io.ktor.client.HttpClient
import org.koin.compose.koinInject

/** One ManagementApi per client, on the app's shared HttpClient. */
@Composable
fun rememberManagementApi(): ManagementApi {
    val client = koinInject<HttpClient>()
    return remember(client) { ManagementApi(client) }
}
