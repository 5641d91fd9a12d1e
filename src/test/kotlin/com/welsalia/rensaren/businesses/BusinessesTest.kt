/*
 * Tests the business switcher: adding and editing through openForm and saveBusiness, switching by
 * loading a profile and activating it, uploading and removing the shop logo, and ignoring a
 * profile that belongs to another business. Form holds the same MutableState fields as the
 * switcher dialog and passes them to those functions. That lets the tests read validation, busy,
 * error and dismissal afterwards. Every test logs in first through AuthRepository, and
 * BusinessesApi and AuthRepository are rebuilt on every call from session.client(). Results are
 * checked on session.prefs and on the context's revision and profileRevision counters.
 */
package com.welsalia.rensaren.businesses

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.welsalia.rensaren.Session
import com.welsalia.rensaren.StandIn
import com.welsalia.rensaren.data.model.BusinessSummary
import com.welsalia.rensaren.data.model.LoginRequest
import com.welsalia.rensaren.data.remote.AuthApi
import com.welsalia.rensaren.data.remote.BusinessesApi
import com.welsalia.rensaren.data.repository.AuthRepository
import com.welsalia.rensaren.presentation.screens.businesses.openForm
import com.welsalia.rensaren.presentation.screens.businesses.saveBusiness
import com.welsalia.rensaren.presentation.screens.businesses.uploadShopLogo
import com.welsalia.rensaren.util.Result
import java.net.URI
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class BusinessesTest {
    private val session = Session()

    @AfterTest
    fun endSession() { session.end() }

    /**
     * A new repository per call, built over a fresh client from the session.
     */
    private fun auth() = AuthRepository(AuthApi(session.client()), session.prefs, session.context)

    // Each business graph builds its own client from the prefs as they stand.
    private fun api() = BusinessesApi(session.client())

    /**
     * The login must succeed, or the test fails here before touching any business.
     */
    private fun login() {
        assertIs<Result.Success<*>>(runBlocking { auth().login(LoginRequest(StandIn.PHONE, StandIn.PASSWORD)) })
    }

    /** The switcher's form state, as BusinessSwitcherDialog holds it. */
    private class Form {
        val showForm = mutableStateOf(false)
        val editing = mutableStateOf<BusinessSummary?>(null)
        val busy = mutableStateOf(false)
        val error = mutableStateOf<String?>(null)
        val name = mutableStateOf("")
        val shopName = mutableStateOf("")
        val address = mutableStateOf("")
        val state = mutableStateOf("")
        val gst = mutableStateOf("")
        val requestId = mutableStateOf("")
        /**
         * Set by saveBusiness when required fields are missing; the blank-field test checks it.
         */
        val validationShown = mutableStateOf(false)
        /**
         * Set only by saveBusiness's success callback.
         */
        var dismissed = false

        /**
         * A null business opens an empty add form; a business fills the fields from it, as the
         * edit test shows with the state field.
         */
        fun open(business: BusinessSummary?) =
            openForm(editing, name, shopName, address, state, gst, requestId, validationShown, error, showForm, business)

        /**
         * The runBlocking scope is passed as the coroutine scope saveBusiness uses, so save
         * returns only after that scope's work has finished.
         */
        fun save(api: BusinessesApi, session: Session) = runBlocking {
            saveBusiness(this, validationShown, gst, name, shopName, address, state, error, busy, editing, requestId, api, session.context) { dismissed = true }
        }
    }

    /** Adds a business through the switcher's form, which makes it the active one. */
    private fun addBusiness(shop: String): Form = Form().apply {
        open(null)
        name.value = "Ravi Kumar"
        shopName.value = shop
        address.value = "4 Station Road, Pune"
        state.value = "Maharashtra"
        save(api(), session)
    }

    /**
     * The cast throws ClassCastException if the list call fails.
     */
    private fun list(): List<BusinessSummary> = (runBlocking { api().list() } as Result.Success).data

    @Test
    fun addBusinessCreatesAndActivatesIt() {
        login()
        val revision = session.context.revision.value
        val shop = "Added Store ${System.nanoTime()}"
        val form = addBusiness(shop)
        assertNull(form.error.value)
        assertTrue(form.dismissed)
        assertFalse(form.busy.value)
        assertEquals(shop, session.prefs.shopName)
        assertEquals("owner", session.prefs.accessRole)
        assertTrue(session.context.revision.value > revision)
        // single finds the new business by its unique shop name and fails if the name is missing
        // or listed twice.
        val added = list().single { it.shop.name == shop }
        assertEquals(added.id, session.prefs.businessId)
    }

    @Test
    fun formRefusesBlankRequiredFields() {
        login()
        val before = list().size
        val form = Form().apply {
            open(null)
            shopName.value = "Half Filled ${System.nanoTime()}"
            address.value = "   "
            save(api(), session)
        }
        assertTrue(form.validationShown.value)
        assertFalse(form.dismissed)
        assertFalse(form.busy.value)
        // The list size is unchanged and the active business id still holds its expected value, so
        // a refused save changed nothing.
        assertEquals(before, list().size)
        assertEquals("665f00000000000000000101", session.prefs.businessId)
    }

    @Test
    fun switchLoadsProfileOfChosenBusiness() {
        login()
        val seedId = session.prefs.businessId
        val other = "Switch Target ${System.nanoTime()}"
        addBusiness(other)
        val otherId = session.prefs.businessId
        // Back to the seed business, then switch to the other one as the switcher does.
        val seed = list().single { it.id == seedId }
        val seedProfile = runBlocking { api().profile(seed.id) }
        assertIs<Result.Success<*>>(seedProfile)
        session.context.activate((seedProfile as Result.Success).data)
        assertEquals("Ravi General Store", session.prefs.shopName)

        val revision = session.context.revision.value
        val target = list().single { it.id == otherId }
        val profile = runBlocking { api().profile(target.id) }
        assertIs<Result.Success<*>>(profile)
        session.context.activate((profile as Result.Success).data)
        assertEquals(otherId, session.prefs.businessId)
        assertEquals(other, session.prefs.shopName)
        assertEquals(revision + 1, session.context.revision.value)
        // The rebuilt workspace's client now works in the chosen business.
        val fresh = runBlocking { auth().getProfile() }
        assertEquals(otherId, (fresh as Result.Success).data.businessId)
    }

    @Test
    fun editUpdatesActiveBusiness() {
        login()
        addBusiness("To Edit ${System.nanoTime()}")
        val id = session.prefs.businessId
        val renamed = "Edited Store ${System.nanoTime()}"
        val form = Form().apply {
            open(list().single { it.id == id })
            assertEquals("Maharashtra", state.value)
            shopName.value = renamed
            gst.value = "27ABCDE1234F1Z5"
            save(api(), session)
        }
        assertNull(form.error.value)
        assertTrue(form.dismissed)
        assertEquals(id, session.prefs.businessId)
        assertEquals(renamed, session.prefs.shopName)
        assertEquals("27ABCDE1234F1Z5", session.prefs.shopGstNumber)
        assertEquals(renamed, list().single { it.id == id }.shop.name)
    }

    @Test
    fun shopLogoUploadsAndRemoves() {
        login()
        addBusiness("Logo Store ${System.nanoTime()}")
        val id = session.prefs.businessId!!
        val bytes = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 1, 2, 3)
        val message: MutableState<String?> = mutableStateOf(null)
        val error: MutableState<String?> = mutableStateOf(null)
        val busy = mutableStateOf(true)
        val profileRevision = session.context.profileRevision.value
        runBlocking { uploadShopLogo(api(), id, bytes, "image/png", "logo.png", session.context, message, error, busy) }
        assertNull(error.value)
        assertEquals("Shop logo updated.", message.value)
        assertFalse(busy.value)
        assertTrue(session.context.profileRevision.value > profileRevision)
        val logoUrl = assertNotNull(session.prefs.shopLogoUrl)
        // The logo is served back at its URL under the server address.
        assertTrue(logoUrl.startsWith(StandIn.server.baseUrl.substringBefore("/api")), logoUrl)
        // Fetched with plain JDK URL reading rather than the app's client, then compared with the
        // uploaded bytes.
        assertContentEquals(bytes, URI(logoUrl).toURL().readBytes())

        val removed = runBlocking { api().removeLogo(id) }
        assertIs<Result.Success<*>>(removed)
        // The removal result is applied through refreshProfile, since the active business here is
        // the one being changed.
        session.context.refreshProfile((removed as Result.Success).data)
        assertNull(session.prefs.shopLogoUrl)
    }

    @Test
    fun profileOfAnotherBusinessIsIgnored() {
        login()
        val seedId = session.prefs.businessId!!
        addBusiness("Active Store ${System.nanoTime()}")
        val activeId = session.prefs.businessId
        val shopName = session.prefs.shopName
        val profileRevision = session.context.profileRevision.value
        val revision = session.context.revision.value
        val seedProfile = (runBlocking { api().profile(seedId) } as Result.Success).data
        session.context.refreshProfile(seedProfile)
        assertNotEquals(seedId, activeId)
        assertEquals(activeId, session.prefs.businessId)
        assertEquals(shopName, session.prefs.shopName)
        assertEquals(profileRevision, session.context.profileRevision.value)
        assertEquals(revision, session.context.revision.value)
    }
}
