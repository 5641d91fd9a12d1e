package com.welsalia.rensaren

import com.russhwolf.settings.PropertiesSettings
import com.welsalia.rensaren.data.remote.AuthApi
import com.welsalia.rensaren.data.remote.createHttpClient
import com.welsalia.rensaren.util.BusinessContext
import com.welsalia.rensaren.util.SessionManager
import com.welsalia.rensaren.util.SharedPrefs
import java.io.File
import java.util.Properties
import kotlinx.coroutines.runBlocking
import stubs.startStubServer

/** The stand-in server, started once on a free loopback port; the app's base URL points at it. */
object StandIn {
    val server = startStubServer(0, File("stubs/seed.json")).also {
        System.setProperty("rensaren.api", it.baseUrl)
    }
    const val PHONE = "9876543210"
    const val PASSWORD = "secret123"
}

/** The outer objects App() shares with every business graph, over in-memory settings. */
class Session {
    init { StandIn.server }
    val prefs = SharedPrefs(PropertiesSettings(Properties()))
    val context = BusinessContext(prefs)
    val sessions = SessionManager(prefs, context)

    /** A client for the session as it stands now, as each business graph builds one. */
    fun client() = createHttpClient(prefs, sessions, context)

    /** Ends this session on the server, so the seed account stays under its device limit. */
    fun end() = runBlocking { if (prefs.isLoggedIn) AuthApi(client()).logout() }
}
