/*
 * Runs the auth and business repositories end to end against a live Session and checks what each
 * outcome leaves in session.prefs and session.context. The outcomes covered are a login, a refused
 * login, a server-side logout and a paged product search. Each test builds its repositories from
 * session.client(), so they all share the same prefs and context. endSession closes the session
 * after every test so state does not carry over.
 */
package com.welsalia.rensaren.data

import com.welsalia.rensaren.Session
import com.welsalia.rensaren.StandIn
import com.welsalia.rensaren.data.model.LoginRequest
import com.welsalia.rensaren.data.model.ProductRequest
import com.welsalia.rensaren.data.remote.AuthApi
import com.welsalia.rensaren.data.remote.BusinessApi
import com.welsalia.rensaren.data.repository.AuthRepository
import com.welsalia.rensaren.data.repository.BusinessRepository
import com.welsalia.rensaren.util.Result
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class SessionFlowTest {
    private val session = Session()

    @AfterTest
    fun endSession() { session.end() }
    /**
     * Built anew on each call from the same session, so the client, prefs and context it uses are
     * those the assertions later read.
     */
    private fun auth() = AuthRepository(AuthApi(session.client()), session.prefs, session.context)

    private fun login() = runBlocking { auth().login(LoginRequest(StandIn.PHONE, StandIn.PASSWORD)) }

    @Test
    fun loginStoresTokenAndActivatesBusiness() {
        val result = login()
        assertIs<Result.Success<*>>(result)
        assertTrue(session.prefs.isLoggedIn)
        assertEquals("665f00000000000000000101", session.prefs.businessId)
        assertEquals("Ravi General Store", session.prefs.shopName)
        // A successful login moves the context revision once, from 0 to 1.
        assertEquals(1L, session.context.revision.value)
    }

    @Test
    fun wrongPasswordComesBackWithServerMessage() {
        val result = runBlocking { auth().login(LoginRequest(StandIn.PHONE, "not-it")) }
        assertIs<Result.Error>(result)
        // The text must come from the server's answer, not the generic "Request failed" fallback.
        assertTrue(result.message.isNotBlank() && result.message != "Request failed", result.message)
        assertEquals(401, result.code)
        // A refused login stores no token and leaves the revision at 0.
        assertNull(session.prefs.token)
        assertEquals(0L, session.context.revision.value)
    }

    @Test
    fun unauthorizedLaterCallExpiresSession() {
        login()
        // The server ends this session while the app still holds its token.
        runBlocking { AuthApi(session.client()).logout() }
        // The token is still held locally; only the next call learns that the server dropped it.
        assertTrue(session.prefs.isLoggedIn)
        val result = runBlocking { auth().getProfile() }
        assertIs<Result.Error>(result)
        assertEquals(401, result.code)
        // The 401 from getProfile both raises loginRequired and clears the stored login.
        assertTrue(session.sessions.loginRequired.value)
        assertFalse(session.prefs.isLoggedIn)
    }

    @Test
    fun pagedListKeepsMeta() {
        login()
        val repository = BusinessRepository(BusinessApi(session.client()))
        // The nanoTime suffix keeps the search term unique, so products left by earlier runs never
        // match and the count stays exactly 3.
        val tag = "Paged${System.nanoTime()}"
        runBlocking {
            repeat(3) { repository.createProduct(ProductRequest(name = "$tag item $it", price = 10.0, salePrice = 12.0)) }
        }
        val page = runBlocking { repository.searchBillingProducts(tag, 1) }
        assertIs<Result.Success<*>>(page)
        val data = (page as Result.Success).data
        assertEquals(3, data.items.size)
        // Three matches fit on page 1, so meta reports total 3 over a single page.
        assertEquals(3, data.meta?.total)
        assertEquals(1, data.meta?.totalPages)
    }
}
