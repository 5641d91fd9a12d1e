/*
 * Starts the desktop app: one 1280 by 860 dp window titled Rensaren with the app icon, Koin's
 * appModule installed around App(), and closing the window ending the application.
 */
package com.welsalia.rensaren

import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState

import com.welsalia.rensaren.di.appModule

import org.jetbrains.compose.resources.painterResource
import org.koin.compose.KoinApplication

import rensaren.composeapp.generated.resources.Res
import rensaren.composeapp.generated.resources.app_icon

fun main() = application {
    // rememberWindowState sets only the opening size; the user can resize the window afterwards.
    Window(
        onCloseRequest = ::exitApplication,
        title = "Rensaren",
        state = rememberWindowState(width = 1280.dp, height = 860.dp),
        icon = painterResource(Res.drawable.app_icon),
    ) {
        // The outer context App() injects SharedPrefs, BusinessContext and SessionManager from.
        KoinApplication(application = { modules(appModule) }) {
            App()
        }
    }
}
