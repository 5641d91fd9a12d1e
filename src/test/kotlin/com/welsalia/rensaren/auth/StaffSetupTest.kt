/*
 * Covers staff who set up their own login. A number that an owner has listed gets a registration
 * OTP. StaffAccessApi.register then returns a token and a user, which the test stores, and prefs
 * end up showing a staff role in the owner's business with only some permissions granted. A number
 * that no owner has listed is refused before any OTP is sent.
 */
package com.welsalia.rensaren.auth

import com.welsalia.rensaren.Session
import com.welsalia.rensaren.StandIn
import com.welsalia.rensaren.data.remote.AuthApi
import com.welsalia.rensaren.data.remote.StaffAccessApi
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class StaffSetupTest {
    private val session = Session()

    @AfterTest
    fun endSession() { session.end() }

    @Test
    fun staffWhoseNumberOwnerAddedSetsUpLoginAndOpensTheShop() {
        // The seed owner added this number as staff.
        val phone = "9876500011"
        val sent = runBlocking { AuthApi(session.client()).sendRegistrationOtp(phone) }
        // A positive retry delay is the sign that an OTP was sent.
        assertTrue(sent.retryAfterSeconds > 0)

        val auth = runBlocking { StaffAccessApi(session.client()).register("Sunita Devi", phone, "sunita123", StandIn.server.lastOtp(phone)!!) }
        // What StaffRegistrationForm does with the reply.
        session.prefs.token = auth.token
        session.context.activate(auth.user)

        assertTrue(session.prefs.isLoggedIn)
        assertEquals("staff", session.prefs.accessRole)
        assertEquals("665f00000000000000000101", session.prefs.businessId)
        // The staff role may create bills but not delete them.
        assertTrue(session.prefs.can("bills.create"))
        assertTrue(!session.prefs.can("bills.delete"))
    }

    @Test
    fun numberNoOwnerAddedIsRefused() {
        // The refusal arrives as a thrown IllegalStateException carrying the server's message, not
        // as a Result.
        val error = assertFailsWith<IllegalStateException> {
            runBlocking { AuthApi(session.client()).sendRegistrationOtp(freshPhone()) }
        }
        assertTrue(error.message!!.startsWith("No shop has added this number"), error.message)
    }
}
