/*
 * Tests subscription plans, orders, read-only businesses and promotions against the server, all
 * with one session. ScreenState keeps the screen's states. load runs loadSubscriptions and
 * requires it to finish with an overview and no error. Orders are created with a request key, then
 * passed to handleOrder or checkContent, and the test checks what those change in prepared,
 * message, reload and requestKey. The server never accepts a payment verification, so every order
 * stays pending.
 */
package com.welsalia.rensaren.subscriptions

import androidx.compose.runtime.mutableStateOf
import com.welsalia.rensaren.Session
import com.welsalia.rensaren.StandIn
import com.welsalia.rensaren.data.model.CustomerRequest
import com.welsalia.rensaren.data.model.LoginRequest
import com.welsalia.rensaren.data.model.SubscriptionItem
import com.welsalia.rensaren.data.model.SubscriptionOrder
import com.welsalia.rensaren.data.model.SubscriptionOverview
import com.welsalia.rensaren.data.remote.AuthApi
import com.welsalia.rensaren.data.remote.BusinessApi
import com.welsalia.rensaren.data.remote.BusinessesApi
import com.welsalia.rensaren.data.remote.PromotionsApi
import com.welsalia.rensaren.data.remote.SubscriptionsApi
import com.welsalia.rensaren.data.repository.AuthRepository
import com.welsalia.rensaren.presentation.components.customerPhotoUrl
import com.welsalia.rensaren.presentation.components.promotionLink
import com.welsalia.rensaren.presentation.screens.subscriptions.FocusBusinessComparator
import com.welsalia.rensaren.presentation.screens.subscriptions.SubscriptionsScreen
import com.welsalia.rensaren.presentation.screens.subscriptions.checkContent
import com.welsalia.rensaren.presentation.screens.subscriptions.handleOrder
import com.welsalia.rensaren.presentation.screens.subscriptions.loadSubscriptions
import com.welsalia.rensaren.util.Result
import io.ktor.client.request.get
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.util.UUID
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class SubscriptionsTest {
    private val session = Session()

    @AfterTest
    fun endSession() { session.end() }

    /**
     * The seed owner's credentials are the default; another owner's credentials can be given
     * instead.
     */
    private fun login(phone: String = StandIn.PHONE, password: String = StandIn.PASSWORD) {
        val auth = AuthRepository(AuthApi(session.client()), session.prefs, session.context)
        assertIs<Result.Success<*>>(runBlocking { auth.login(LoginRequest(phone, password)) })
    }

    private fun api() = SubscriptionsApi(session.client())

    /** The screen's state holders, as SubscriptionsScreen.Content keeps them. */
    private class ScreenState {
        // Starts true, so load can check that loadSubscriptions cleared it.
        val loading = mutableStateOf(true)
        val overview = mutableStateOf<SubscriptionOverview?>(null)
        val loadError = mutableStateOf<String?>(null)
        val busy = mutableStateOf(false)
        val error = mutableStateOf<String?>(null)
        val message = mutableStateOf<String?>(null)
        val prepared = mutableStateOf<SubscriptionOrder?>(null)
        // Empty until a test sets it, so the tests can check whether handleOrder and checkContent
        // keep or clear it.
        val requestKey = mutableStateOf("")
        val requestId = mutableStateOf("")
        val reload = mutableStateOf(0)
    }

    private fun load(state: ScreenState = ScreenState()): SubscriptionOverview {
        runBlocking { loadSubscriptions(api(), state.loading, state.overview, state.loadError) }
        assertNull(state.loadError.value)
        assertFalse(state.loading.value)
        return assertNotNull(state.overview.value)
    }

    /**
     * The first staff plan for that business id. first throws if there is none, which fails the
     * test.
     */
    private fun staffPlan(overview: SubscriptionOverview): SubscriptionItem =
        overview.items.first { it.kind == "staff" && it.businessId == "665f00000000000000000101" }

    @Test
    fun overviewListsBusinessAndStaffPlans() {
        login()
        val overview = load()
        assertTrue(overview.enabled)
        // The business plan whose target is that same business.
        val shop = overview.items.first { it.kind == "business" && it.targetId == "665f00000000000000000101" }
        // The owner's first business is the free one.
        assertEquals("free", shop.status)
        val staff = staffPlan(overview)
        assertEquals("active", staff.status)
        assertEquals("665f00000000000000000101", staff.businessId)
        // Both prices must be positive, and the yearly price must be higher than the monthly one.
        assertTrue(staff.monthlyPrice > 0 && staff.yearlyPrice > staff.monthlyPrice)
    }

    @Test
    fun buyingCreatesAPendingOrderThatVerifyLeavesUnpaid() {
        login()
        val state = ScreenState()
        val plan = staffPlan(load(state))
        val key = UUID.randomUUID().toString()
        // The random key is the request key that the repeat call two lines down reuses.
        val order = (runBlocking { api().create(plan.kind, plan.targetId, "yearly", key) } as Result.Success).data
        assertEquals("pending", order.status)
        assertEquals(plan.yearlyPrice, order.amount)
        assertNotNull(order.orderId)
        assertNotNull(order.keyId)
        // The same request key answers with the same order, so a retried purchase never doubles.
        assertEquals(order.id, (runBlocking { api().create(plan.kind, plan.targetId, "yearly", key) } as Result.Success).data.id)

        // A new pending order with gateway details opens the checkout.
        state.requestKey.value = key
        // A pending order with gateway details makes handleOrder put it in prepared to open the
        // checkout, and the request key is kept.
        handleOrder(order, true, session.context, state.prepared, state.message, state.requestKey, state.requestId, state.reload)
        assertEquals(order, state.prepared.value)
        assertEquals(key, state.requestKey.value)

        // Payment is billing: no payment is ever confirmed, and the order stays pending.
        val verified = runBlocking { api().verify(order.id, "pay_test", "signature") }
        // Verification is refused with PAYMENT_NOT_VERIFIED, and a reload shows the order is still
        // pending.
        assertIs<Result.Error>(verified)
        assertEquals("PAYMENT_NOT_VERIFIED", verified.errorCode)
        assertEquals("pending", load().orders.first { it.id == order.id }.status)
    }

    @Test
    fun checkingAPendingPaymentKeepsItPending() {
        login()
        val state = ScreenState()
        val plan = staffPlan(load(state))
        val order = (runBlocking { api().create(plan.kind, plan.targetId, "monthly", UUID.randomUUID().toString()) } as Result.Success).data
        state.requestKey.value = "key"

        // "Check payment": reconcile, and the pending status is reported without a checkout.
        runBlocking {
            // The first argument false means the screen is not locked, and this runBlocking scope
            // is passed in. The check reports "Payment is pending.", bumps reload from 0 to 1,
            // keeps the request key and opens no checkout.
            checkContent(false, this, state.busy, state.error, state.message, api(), session.context, state.prepared,
                state.requestKey, state.requestId, state.reload, order)
        }
        assertFalse(state.busy.value)
        assertNull(state.error.value)
        assertNull(state.prepared.value)
        assertTrue(state.message.value!!.startsWith("Payment is pending."))
        assertEquals(1, state.reload.value)
        assertEquals("key", state.requestKey.value)

        // "Continue payment" offers the checkout of the still pending order.
        runBlocking {
            // The extra true argument asks to continue paying, so the pending order is put in
            // prepared for checkout.
            checkContent(false, this, state.busy, state.error, state.message, api(), session.context, state.prepared,
                state.requestKey, state.requestId, state.reload, order, true)
        }
        assertEquals(order.id, state.prepared.value?.id)

        // While the screen is locked a check does nothing.
        state.message.value = null
        runBlocking {
            // With true as the first argument (locked), checkContent changes nothing, so the
            // cleared message stays null.
            checkContent(true, this, state.busy, state.error, state.message, api(), session.context, state.prepared,
                state.requestKey, state.requestId, state.reload, order)
        }
        assertNull(state.message.value)
    }

    @Test
    fun anExpiredPlanMakesTheBusinessReadOnly() {
        // A second seed owner, who has a free business and a business whose plan has expired.
        login("9876500022", "secret123")
        val annex = "665f00000000000000000202"
        val overview = load()
        // The plan that needs renewal is listed first; a focused business moves to the top.
        val screen = SubscriptionsScreen()
        // Sorted by statusRank, the expired plan needs renewal and comes first.
        val sorted = overview.items.sortedBy { screen.statusRank(it.status) }
        assertEquals(annex to "expired", sorted.first().targetId to sorted.first().status)
        val focused = SubscriptionsScreen("665f00000000000000000201")
        // A screen opened for a business puts that business's plans first, ahead of the status
        // order.
        assertEquals("665f00000000000000000201", sorted.sortedWith(FocusBusinessComparator<SubscriptionItem>(focused)).first().businessId)

        val user = (runBlocking { BusinessesApi(session.client()).profile(annex) } as Result.Success).data
        // Activating the expired business makes the prefs read-only with a message. Creating
        // parties is blocked, but viewing and export stay allowed, and the server refuses a new
        // customer with SUBSCRIPTION_READ_ONLY.
        session.context.activate(user)
        assertTrue(session.prefs.subscriptionReadOnly)
        assertNotNull(session.prefs.subscriptionMessage)
        assertFalse(session.prefs.can("parties.create"))
        assertTrue(session.prefs.can("parties.view"))
        assertTrue(session.prefs.can("reports.export"))
        val refused = runBlocking { BusinessApi(session.client()).createCustomer(CustomerRequest(name = "Asha")) }
        assertIs<Result.Error>(refused)
        assertEquals("SUBSCRIPTION_READ_ONLY", refused.errorCode)

        // The free business stays writable.
        val free = (runBlocking { BusinessesApi(session.client()).profile("665f00000000000000000201") } as Result.Success).data
        // Switching back to the free business lifts read-only, and parties can be created again.
        session.context.activate(free)
        assertFalse(session.prefs.subscriptionReadOnly)
        assertTrue(session.prefs.can("parties.create"))
    }

    @Test
    fun promotionsCarryTitleImageAndLink() {
        login()
        val promotions = (runBlocking { PromotionsApi(session.client()).list() } as Result.Success).data
        assertEquals(listOf("Festive offers on yearly renewals", "Give every shop its own staff accounts"), promotions.map { it.title })
        // promotionLink returns the link for the first promotion and null for the second.
        assertEquals("https://example.com/offers", promotionLink(promotions[0].linkUrl))
        assertNull(promotionLink(promotions[1].linkUrl))
        // The carousel loads each image from the server's uploads.
        val image = runBlocking { session.client().get(assertNotNull(customerPhotoUrl(promotions[0].imageUrl))) }
        assertEquals(200, image.status.value)
        assertEquals(ContentType.Image.PNG, image.contentType())
    }
}
