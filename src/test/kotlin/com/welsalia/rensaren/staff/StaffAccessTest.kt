/*
 * Tests an owner's staff management and what it does to a staff login, using two sessions: the
 * owner logs in with the seed account, and the staff member registers by OTP for a phone the owner
 * added. Editor keeps the editor dialog's states. A save runs validateStaffAccessEditor first and
 * calls saveStaffAccess only if that passes; remove calls removeStaffAccess. Success is seen only
 * through the saved callback. Results are checked in the owner's list and in the staff prefs after
 * a profile refresh: role, permissions and visible home modules.
 */
package com.welsalia.rensaren.staff

import androidx.compose.runtime.mutableStateOf
import com.welsalia.rensaren.Session
import com.welsalia.rensaren.StandIn
import com.welsalia.rensaren.auth.freshPhone
import com.welsalia.rensaren.data.model.LoginRequest
import com.welsalia.rensaren.data.model.StaffAccess
import com.welsalia.rensaren.data.remote.ApiException
import com.welsalia.rensaren.data.remote.AuthApi
import com.welsalia.rensaren.data.remote.StaffAccessApi
import com.welsalia.rensaren.data.repository.AuthRepository
import com.welsalia.rensaren.presentation.screens.home.HomeModule
import com.welsalia.rensaren.presentation.screens.home.moduleAllowed
import com.welsalia.rensaren.presentation.screens.staff.removeStaffAccess
import com.welsalia.rensaren.presentation.screens.staff.saveStaffAccess
import com.welsalia.rensaren.presentation.screens.staff.validateStaffAccessEditor
import com.welsalia.rensaren.util.Result
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class StaffAccessTest {
    private val owner = Session()
    private val staff = Session()

    @AfterTest
    fun endSessions() {
        owner.end()
        staff.end()
    }

    /**
     * Always uses the owner's client, so loginOwner must run before any call through it.
     */
    private fun api() = StaffAccessApi(owner.client())

    private fun loginOwner() {
        val auth = AuthRepository(AuthApi(owner.client()), owner.prefs, owner.context)
        assertIs<Result.Success<*>>(runBlocking { auth.login(LoginRequest(StandIn.PHONE, StandIn.PASSWORD)) })
    }

    /** The editor's state, as StaffAccessEditorDialog holds it for [original] (null: new staff). */
    private inner class Editor(val original: StaffAccess?) {
        val name = mutableStateOf(original?.name.orEmpty())
        val phone = mutableStateOf(original?.phone.orEmpty())
        val enabled = mutableStateOf(original?.accessEnabled ?: true)
        val permissions = mutableStateOf(original?.permissions.orEmpty().toSet())
        val error = mutableStateOf<String?>(null)
        val conflict = mutableStateOf(false)
        val busy = mutableStateOf(false)
        var saved: String? = null

        /** The Save press of the permissions step. */
        fun save(): Boolean {
            // A validation failure returns before busy is set or any request is sent, leaving the
            // message in error.
            if (!validateStaffAccessEditor(name, phone, error)) return false
            busy.value = true
            runBlocking {
                // saved is written only by the callback, so if it is still null after this call,
                // the save failed and the message is in error or conflict.
                saveStaffAccess(api(), original, { saved = it }, name, phone, enabled, permissions, error, conflict, busy)
            }
            return saved != null
        }

        fun remove(): Boolean {
            // Removal needs an existing record, so the Editor must have been built with one.
            runBlocking { removeStaffAccess(api(), original!!, { saved = it }, error, conflict) }
            return saved != null
        }
    }

    /**
     * Looks the staff member up by phone in the owner's list; returns null once they are removed.
     */
    private fun entry(phone: String): StaffAccess? = runBlocking { api().list() }.firstOrNull { it.phone == phone }

    /** The staff member sets up the login the owner added, as StaffRegistrationForm does. */
    private fun setUpStaffLogin(phone: String) {
        // The OTP sent here is read back from the test server and used to register the staff
        // login.
        runBlocking { AuthApi(staff.client()).sendRegistrationOtp(phone) }
        val auth = runBlocking {
            StaffAccessApi(staff.client()).register("Asha", phone, "asha1234", StandIn.server.lastOtp(phone)!!)
        }
        // Storing the token and activating the returned user makes the staff prefs reflect that
        // user's role and permissions.
        staff.prefs.token = auth.token
        staff.context.activate(auth.user)
    }

    /**
     * Refetches the staff profile so the prefs pick up any change the owner has made since.
     */
    private fun refreshStaffProfile() =
        assertIs<Result.Success<*>>(runBlocking { AuthRepository(AuthApi(staff.client()), staff.prefs, staff.context).getProfile() })

    @Test
    fun ownerListsTheShopsStaff() {
        loginOwner()
        // A staff member already present in the seed data, with bill creation allowed.
        val sunita = assertNotNull(entry("9876500011"))
        assertEquals("Sunita Devi", sunita.name)
        assertTrue(sunita.accessEnabled)
        assertTrue("bills.create" in sunita.permissions)
    }

    @Test
    fun addedStaffLogsInWithExactlyThosePermissions() {
        loginOwner()
        val editor = Editor(null)
        // An empty name fails first. "12345" is then refused by the 10-digit mobile check.
        assertFalse(editor.save())
        assertEquals("Enter the staff member's name.", editor.error.value)
        editor.name.value = "Asha"
        editor.phone.value = "12345"
        assertFalse(editor.save())
        assertEquals("Enter a valid 10-digit mobile number.", editor.error.value)

        val phone = freshPhone()
        editor.phone.value = phone
        editor.permissions.value = setOf("bills.create")
        // Passes the editor's error as the message, so a failed save shows why.
        assertTrue(editor.save(), editor.error.value)
        // Adding bills brings the views it depends on.
        assertEquals(
            setOf("bills.create", "bills.view", "parties.view", "inventory.view"),
            entry(phone)!!.permissions.toSet(),
        )

        setUpStaffLogin(phone)
        assertEquals("staff", staff.prefs.accessRole)
        val visible = HomeModule.entries.filter { moduleAllowed(it, staff.prefs) }
        assertEquals(
            listOf(HomeModule.BILLING, HomeModule.PURCHASE_BILL, HomeModule.SALE_RETURN, HomeModule.PURCHASE_RETURN,
                HomeModule.VOUCHERS, HomeModule.PRODUCTS, HomeModule.CUSTOMERS, HomeModule.DASHBOARD, HomeModule.PROFILE).sorted(),
            visible.sorted(),
        )
        // Staff access stays owner-only on the server too.
        val refused = assertFailsWith<ApiException> { runBlocking { StaffAccessApi(staff.client()).list() } }
        assertEquals(403, refused.code)
    }

    @Test
    fun serverRefusesAMalformedPhone() {
        loginOwner()
        // The phone has ten digits, yet the server refuses it with 400.
        val refused = assertFailsWith<ApiException> { runBlocking { api().create("Asha", "5123456789", true, emptyList()) } }
        assertEquals(400, refused.code)
    }

    @Test
    fun staleEditIsRefusedAndMarkedAsConflict() {
        loginOwner()
        val phone = freshPhone()
        val added = runBlocking { api().create("Asha", phone, true, listOf("reports.view")) }

        val editor = Editor(added)
        editor.permissions.value = setOf("reports.view", "reports.export")
        assertTrue(editor.save(), editor.error.value)
        val latest = entry(phone)!!
        // Each accepted save raises the record's version by one.
        assertEquals(added.version + 1, latest.version)
        assertEquals(setOf("reports.view", "reports.export"), latest.permissions.toSet())

        // A second editor opened on the old record.
        val stale = Editor(added)
        stale.name.value = "Asha K"
        assertFalse(stale.save())
        assertTrue(stale.conflict.value)
        assertNotNull(stale.error.value)
        assertEquals("Asha", entry(phone)!!.name)
    }

    @Test
    fun pauseResumeAndRemoveApplyToTheStaffLogin() {
        loginOwner()
        val phone = freshPhone()
        runBlocking { api().create("Asha", phone, true, listOf("inventory.view")) }
        setUpStaffLogin(phone)

        val pause = Editor(entry(phone))
        // Pausing access leaves the staff login with role "none" after a refresh. Resuming on the
        // next lines restores "staff" with its permissions, and removal deletes the entry and sets
        // the role back to "none".
        pause.enabled.value = false
        assertTrue(pause.save(), pause.error.value)
        refreshStaffProfile()
        assertEquals("none", staff.prefs.accessRole)

        val resume = Editor(entry(phone))
        resume.enabled.value = true
        assertTrue(resume.save(), resume.error.value)
        refreshStaffProfile()
        assertEquals("staff", staff.prefs.accessRole)
        assertTrue(staff.prefs.can("inventory.view"))

        assertTrue(Editor(entry(phone)).remove())
        assertNull(entry(phone))
        refreshStaffProfile()
        assertEquals("none", staff.prefs.accessRole)
    }
}
