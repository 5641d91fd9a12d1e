/*
 * Drives the defaulter features through Koin graphs built from businessModule over one Session.
 * The features covered are the tab list with paging, paged search, the add form's checks and
 * upload, a pending shop being refused, the detail view, and the settlement fee flow. Tests log in
 * through AuthRepository and then work with a graph built after that login. View model state is
 * read by suspending on uiState until a predicate holds, with a 10 second limit. Names and phones
 * carry nanoTime suffixes so records left by other runs do not change the counts.
 */
package com.welsalia.rensaren.defaulter

import com.welsalia.rensaren.Session
import com.welsalia.rensaren.StandIn
import com.welsalia.rensaren.data.model.AddDefaulterRequest
import com.welsalia.rensaren.data.model.AttachmentFile
import com.welsalia.rensaren.data.model.DefaulterModel
import com.welsalia.rensaren.data.model.DefaulterStatus
import com.welsalia.rensaren.data.model.LoginRequest
import com.welsalia.rensaren.data.repository.AuthRepository
import com.welsalia.rensaren.data.repository.DefaulterRepository
import com.welsalia.rensaren.di.businessModule
import com.welsalia.rensaren.presentation.screens.defaulter.AddDefaulterViewModel
import com.welsalia.rensaren.presentation.screens.defaulter.DefaulterDetailViewModel
import com.welsalia.rensaren.presentation.screens.defaulter.SettlementRazorpayCallback
import com.welsalia.rensaren.presentation.screens.home.HomeViewModel
import com.welsalia.rensaren.presentation.screens.search.SearchViewModel
import com.welsalia.rensaren.util.BusinessViewModels
import com.welsalia.rensaren.util.Result
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.koin.core.Koin
import org.koin.core.parameter.parametersOf
import org.koin.dsl.koinApplication
import stubs.Consent

class DefaultersTest {
    private val session = Session()

    @AfterTest
    fun endSession() { session.end() }

    /**
     * Each call builds a separate Koin application from businessModule over this test's prefs,
     * context and sessions.
     */
    private fun graph(): Koin = koinApplication {
        modules(businessModule(session.prefs, session.context, session.sessions, BusinessViewModels()))
    }.koin

    private fun login(phone: String = StandIn.PHONE, password: String = StandIn.PASSWORD): Koin {
        val koin = graph()
        assertIs<Result.Success<*>>(runBlocking { koin.get<AuthRepository>().login(LoginRequest(phone, password)) })
        // The graph used to log in is dropped and a new one is built, so everything taken from it
        // is created after the login has updated prefs and revision.
        return graph()
    }

    /**
     * Suspends until the flow holds a value matching predicate and returns it, failing with a
     * timeout after 10 seconds instead of hanging the test.
     */
    private fun <T> StateFlow<T>.await(predicate: (T) -> Boolean): T =
        runBlocking { withTimeout(10_000) { first(predicate) } }

    /**
     * "9" plus nine digits from nanoTime modulo 1e9, left-padded with zeros; a remainder of 1234
     * gives "9000001234", always 10 digits starting with 9.
     */
    private fun uniquePhone() = "9" + (System.nanoTime() % 1_000_000_000).toString().padStart(9, '0')

    private fun Koin.add(name: String, phone: String = uniquePhone(), defaulted: Double = 100.0): DefaulterModel {
        val result = runBlocking {
            // The total sent is the defaulted amount plus 20, so defaulted 2500.0 gives 2520.0, as
            // detailShowsPublisherAndAmounts expects.
            get<DefaulterRepository>().addDefaulter(AddDefaulterRequest(name, null, phone, null, null, "", defaulted, defaulted + 20))
        }
        // assertIs both checks and casts, so a failed add stops the test here with the error
        // result shown.
        return assertIs<Result.Success<DefaulterModel>>(result).data
    }

    @Test
    fun ownerListsDefaultersByTabAndPagesToThe2ndPage() {
        val koin = login()
        // 21 open entries are more than one page of 20, so a second page must exist.
        repeat(21) { koin.add("List person $it") }
        val closed = koin.add("Closed person ${System.nanoTime()}")
        // Closed through the repository so it should show only under the CLOSED tab.
        assertIs<Result.Success<*>>(runBlocking { koin.get<DefaulterRepository>().closeDefaulter(closed.id) })

        val viewModel = koin.get<HomeViewModel>()
        // Waits for the first non-empty load rather than the initial empty state.
        val first = viewModel.uiState.await { !it.isLoading && it.defaulters.isNotEmpty() }
        assertEquals(20, first.defaulters.size)
        assertTrue(first.hasNextPage)

        viewModel.loadMore()
        // Waits until page 2 has been appended past the first 20.
        val second = viewModel.uiState.await { !it.isLoadingMore && it.currentPage == 2 && it.defaulters.size > 20 }
        assertNull(second.error)
        // The ids must stay unique after page 2 is appended to page 1.
        assertEquals(second.defaulters.map { it.id }.distinct().size, second.defaulters.size)

        viewModel.selectTab(DefaulterStatus.CLOSED)
        val closedTab = viewModel.uiState.await { it.selectedTab == DefaulterStatus.CLOSED && !it.isLoading }
        assertTrue(closed.id in closedTab.defaulters.map { it.id })
        // Every entry on the CLOSED tab must report itself closed.
        assertTrue(closedTab.defaulters.all { it.isClosed() })
    }

    @Test
    fun searchFindsByNameOrPhoneAndStopsAtTheLastPage() {
        val koin = login()
        val token = "Srch${System.nanoTime()}"
        val phone = uniquePhone()
        koin.add("$token first", phone)
        // 1 + 20 gives 21 matches for the token: 20 on page 1 and 1 on page 2.
        repeat(20) { koin.add("$token $it") }

        val viewModel = koin.get<SearchViewModel>()
        viewModel.onQueryChange(token)
        val page1 = viewModel.uiState.await { it.hasSearched && !it.isLoading && it.query == token }
        assertEquals(20, page1.results.size)
        assertTrue(page1.hasNextPage)

        viewModel.loadMore()
        val page2 = viewModel.uiState.await { !it.isLoadingMore && it.results.size > 20 }
        assertEquals(21, page2.results.size)
        assertFalse(page2.hasNextPage)
        // With no next page this call changes nothing, so currentPage stays at 2.
        viewModel.loadMore()
        assertEquals(2, viewModel.uiState.value.currentPage)

        // Clearing first makes the phone search start again from an empty result on page 1.
        viewModel.clearQuery()
        viewModel.onQueryChange(phone)
        val byPhone = viewModel.uiState.await { it.hasSearched && !it.isLoading && it.query == phone }
        // Only the first entry carries this phone, so the phone search returns just that one.
        assertEquals(listOf("$token first"), byPhone.results.map { it.name })
        viewModel.clearQuery()
    }

    @Test
    fun addDefaulterSendsFieldsPhotoAndAttachments() {
        val koin = login()
        val viewModel = koin.get<AddDefaulterViewModel>()
        viewModel.onNameChange("Added Person")
        viewModel.onAddressChange("4 Lake Road")
        viewModel.onPhoneChange("9123456780")
        viewModel.onAadharChange("123412341234")
        viewModel.onPanChange("abcde1234f")
        viewModel.onNoteChange("Took goods on credit")
        viewModel.onDefaultedAmountChange("2500")
        viewModel.onTotalAmountChange("3000")
        viewModel.setProfileImage(AttachmentFile(byteArrayOf(1, 2, 3), "image/png", "face.png"))
        // Six files are offered, but the view model keeps only 5.
        repeat(6) { viewModel.addAttachment(AttachmentFile(byteArrayOf(it.toByte()), "application/pdf", "doc$it.pdf")) }
        assertEquals(5, viewModel.uiState.value.attachments.size)

        viewModel.submit()
        // Waits for either outcome, so a failed submit shows its error instead of timing out.
        val done = viewModel.uiState.await { it.isSuccess || it.error != null }
        assertNull(done.error)
        val added = assertNotNull(done.addedDefaulter)
        // A PAN typed in lower case comes back upper-cased.
        assertEquals("ABCDE1234F", added.panNumber)
        assertEquals(5, added.attachments.size)
        assertNotNull(added.profileImage)
        assertEquals("Ravi General Store", added.publisherInfo?.shopName)
    }

    @Test
    fun invalidPhoneAadharAndPanAreRefusedBeforeSending() {
        val koin = login()
        val viewModel = koin.get<AddDefaulterViewModel>()
        viewModel.onNameChange("Bad Ids")
        // Each field is given a value the form rejects, with the expected texts checked below.
        viewModel.onPhoneChange("5123456789")
        viewModel.onAadharChange("12345")
        viewModel.onPanChange("ABCDE12345")
        viewModel.onDefaultedAmountChange("0")
        viewModel.onTotalAmountChange("10")

        viewModel.submit()
        // submit checks the fields before any request, so the errors are read at once without
        // waiting.
        val state = viewModel.uiState.value
        assertEquals("Enter valid 10-digit phone number", state.phoneError)
        assertEquals("Aadhar must be 12 digits", state.aadharError)
        assertEquals("Invalid PAN number format (e.g. ABCDE1234F)", state.panError)
        assertEquals("Enter valid amount", state.defaultedAmountError)
        // Nothing was sent, so loading never started and no defaulter exists.
        assertFalse(state.isLoading)
        assertNull(state.addedDefaulter)
    }

    @Test
    fun unverifiedShopCannotAddDefaulters() {
        // "8" plus nine digits from nanoTime gives a fresh phone for an account written straight
        // into the server store.
        val phone = "8" + (System.nanoTime() % 1_000_000_000).toString().padStart(9, '0')
        StandIn.server.store.tx {
            val owner = createAccount("Pending Owner", phone, null, "pending123", Consent(true, now(), null))
            // The business is stored with status "pending", so the shop this account logs into is
            // not verified.
            createBusiness(owner, "Pending Owner", stubs.Shop("Pending Shop", "1 New Street"), "pending")
        }
        val koin = login(phone, "pending123")
        assertFalse(session.prefs.isUserVerified)
        val viewModel = koin.get<AddDefaulterViewModel>()
        viewModel.onNameChange("Someone")
        viewModel.onPhoneChange("9000000001")
        viewModel.onDefaultedAmountChange("100")
        viewModel.onTotalAmountChange("100")

        viewModel.submit()
        // Waits for the submit to finish either way, so the refusal text can be compared.
        val state = viewModel.uiState.await { !it.isLoading && (it.error != null || it.isSuccess) }
        assertEquals("Your shop verification is pending. Please wait for approval before adding new defaulters.", state.error)
    }

    @Test
    fun detailShowsPublisherAndAmounts() {
        val koin = login()
        val added = koin.add("Detail Person", defaulted = 2500.0)
        // The defaulter id reaches the view model as a Koin parameter.
        val viewModel = koin.get<DefaulterDetailViewModel> { parametersOf(added.id) }
        val state = viewModel.uiState.await { !it.isLoading }
        val defaulter = assertNotNull(state.defaulter)
        assertEquals(2500.0, defaulter.defaultedAmount)
        // 2500 defaulted plus the 20 added by add gives 2520 due.
        assertEquals(2520.0, defaulter.totalAmountDue)
        // A defaulter added by the verified seed owner shows status "approved".
        assertEquals("approved", defaulter.status)
        assertEquals("Ravi Kumar", defaulter.publisherInfo?.name)
    }

    @Test
    fun settlementCreatesTheFeeOrderButVerificationIsRefused() {
        val koin = login()
        val added = koin.add("Settle Person", defaulted = 2500.0)
        val viewModel = koin.get<DefaulterDetailViewModel> { parametersOf(added.id) }
        viewModel.uiState.await { !it.isLoading }

        viewModel.initiateSettlement()
        // Waits for either an order or an error, so a failed order shows as a failed assertion
        // rather than a timeout.
        val ordered = viewModel.uiState.await { !it.isCreatingOrder && (it.settlementOrder != null || it.settlementError != null) }
        val order = assertNotNull(ordered.settlementOrder)
        // 10% of 2500 in paise.
        assertEquals(25_000, order.amount)
        assertTrue(ordered.showSettlementDialog)

        // The checkout's cancel page reports code 0.
        SettlementRazorpayCallback(viewModel::onPaymentSuccess, viewModel::onPaymentFailed).onPaymentError(0, "Payment cancelled by user")
        // The callback turns code 0 into the cancel message in the view model's state.
        assertEquals("Payment was cancelled.", viewModel.uiState.value.settlementError)

        // The made-up payment id and signature do not pass the server's check, so verification
        // ends with the error awaited below.
        viewModel.onPaymentSuccess(order.orderId, "pay_fake", "sig_fake")
        val verified = viewModel.uiState.await { !it.isVerifyingPayment && it.settlementError == "Payment could not be verified." }
        assertFalse(verified.settlementSuccess)
        // A refused verification leaves the defaulter's status unchanged.
        assertEquals("approved", verified.defaulter?.status)
    }
}
