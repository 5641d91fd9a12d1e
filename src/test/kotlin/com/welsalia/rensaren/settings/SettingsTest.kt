/*
 * Covers two settings paths. Every PolicyType must give a config with the expected title, at least
 * one section and items in every section, and the contact page must list the support address.
 * Logging out through an AuthRepository taken from a business graph must clear the local login and
 * move the context revision by exactly one. The server must also reject the old token afterwards.
 */
package com.welsalia.rensaren.settings

import com.welsalia.rensaren.Session
import com.welsalia.rensaren.StandIn
import com.welsalia.rensaren.data.model.LoginRequest
import com.welsalia.rensaren.data.remote.AuthApi
import com.welsalia.rensaren.data.repository.AuthRepository
import com.welsalia.rensaren.di.businessModule
import com.welsalia.rensaren.presentation.screens.settings.PolicyItem
import com.welsalia.rensaren.presentation.screens.settings.PolicyScreen
import com.welsalia.rensaren.presentation.screens.settings.PolicyType
import com.welsalia.rensaren.util.BusinessViewModels
import com.welsalia.rensaren.util.Result
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.koin.dsl.koinApplication

class SettingsTest {

    @Test
    fun eachPolicyTypeYieldsItsPage() {
        // The page title each PolicyType is expected to show.
        val titles = mapOf(
            PolicyType.TERMS to "Terms & Conditions",
            PolicyType.PRIVACY to "Privacy Policy",
            PolicyType.DISCLAIMER to "Disclaimer",
            PolicyType.ABOUT to "About RensaRen",
            PolicyType.CONTACT to "Contact & Support",
        )
        for (type in PolicyType.entries) {
            // PolicyScreen.Content renders type.config().
            val config = PolicyScreen(type).type.config()
            assertEquals(titles[type], config.title)
            // The message "$type" names the failing type when a page has no sections or an empty
            // section.
            assertTrue(config.sections.isNotEmpty() && config.sections.all { it.items.isNotEmpty() }, "$type")
        }
        val contact = PolicyType.CONTACT.config().sections.flatMap { it.items }
        // The support address must appear as an InfoRow value on the contact page.
        assertTrue(contact.any { it is PolicyItem.InfoRow && it.value == "support@app.example" })
    }

    @Test
    fun logoutFromSettingsClearsTheSession() {
        val session = Session()
        // App() builds a business graph per revision; SettingsScreen injects AuthRepository from it.
        fun auth() = koinApplication {
            modules(businessModule(session.prefs, session.context, session.sessions, BusinessViewModels()))
        }.koin.get<AuthRepository>()
        assertIs<Result.Success<*>>(runBlocking { auth().login(LoginRequest(StandIn.PHONE, StandIn.PASSWORD)) })
        // The token and revision are read before logout, so the checks below can compare against
        // them.
        val token = session.prefs.token
        val revision = session.context.revision.value

        assertIs<Result.Success<*>>(runBlocking { auth().logout() })

        // App() picks LoginScreen when the revision moves and nobody is logged in.
        assertFalse(session.prefs.isLoggedIn)
        // Logout moves the revision by exactly one.
        assertEquals(revision + 1, session.context.revision.value)
        // The server ended that session too.
        val stale = Session().apply { prefs.token = token }
        // A fresh session carrying the old token asks for the profile and must get 401.
        val profile = runBlocking { AuthApi(stale.client()).getProfile() }
        assertIs<Result.Error>(profile)
        assertEquals(401, profile.code)
    }
}
