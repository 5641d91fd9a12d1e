/*
 * Tests bills, notes and the bill editor's line rules against the server the Session reaches,
 * checking saved bills, stock counts and ledger balances. Every server-backed test starts with
 * ownerViewModel, which logs in, builds the business graph and waits for the view model's first
 * load, because the graph and repository exist only after that. Bills and notes are saved through
 * the view model's callbacks and mutable form state, and a save runs asynchronously. Because of
 * that, the helpers poll a value every 20 ms or wait on uiState, with a 10 second timeout. The
 * line-total test calls the editor's pure functions directly, switching prefs.canChargeExtraGst
 * between checks.
 */
package com.welsalia.rensaren.billing

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.SaveableStateHolder
import cafe.adriel.voyager.core.annotation.InternalVoyagerApi
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.NavigatorDisposeBehavior
import com.welsalia.rensaren.Session
import com.welsalia.rensaren.StandIn
import com.welsalia.rensaren.data.model.AttachmentFile
import com.welsalia.rensaren.data.model.BillItemRequest
import com.welsalia.rensaren.data.model.BillLineModel
import com.welsalia.rensaren.data.model.BillModel
import com.welsalia.rensaren.data.model.BillRequest
import com.welsalia.rensaren.data.model.CustomerModel
import com.welsalia.rensaren.data.model.CustomerRequest
import com.welsalia.rensaren.data.model.LoginRequest
import com.welsalia.rensaren.data.model.ProductModel
import com.welsalia.rensaren.data.model.ProductRequest
import com.welsalia.rensaren.data.repository.AuthRepository
import com.welsalia.rensaren.data.repository.BusinessRepository
import com.welsalia.rensaren.di.businessModule
import com.welsalia.rensaren.presentation.screens.business.BusinessUiState
import com.welsalia.rensaren.presentation.screens.business.BusinessViewModel
import com.welsalia.rensaren.presentation.screens.business.DraftBillRow
import com.welsalia.rensaren.presentation.screens.business.billingEditorChargesExtraGst
import com.welsalia.rensaren.presentation.screens.business.billingEditorLineTotal
import com.welsalia.rensaren.presentation.screens.business.decimalInput
import com.welsalia.rensaren.presentation.screens.home.HomeScreen
import com.welsalia.rensaren.presentation.screens.home.saveNote
import com.welsalia.rensaren.util.BusinessViewModels
import com.welsalia.rensaren.util.Result
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.readRawBytes
import java.time.LocalDate
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.koin.core.Koin
import org.koin.dsl.koinApplication

/**
 * Bills of every type saved as the bill editor saves them (BusinessViewModel.saveBill), the
 * customer photo uploaded first, credit and debit notes saved as NoteVoucherSaveAction does
 * (saveNote), and the editor's line rules.
 */
class BillingTest {
    /**
     * One Session per test instance supplies the prefs, context, sessions and HTTP client that
     * both the graph and the login use.
     */
    private val session = Session()

    /**
     * Runs after every test, whether it passed or failed, to end this instance's session.
     */
    @AfterTest
    fun endSession() { session.end() }

    /** The business graph, built (as the app builds it) once the session is logged in. */
    private lateinit var graph: Koin
    /**
     * A getter, so it always reads from the graph built by the latest ownerViewModel call; using
     * it before that throws UninitializedPropertyAccessException from the lateinit graph.
     */
    private val repository get() = graph.get<BusinessRepository>()

    /**
     * koinApplication builds a standalone Koin that is not started globally, so each call gets its
     * own graph and its own BusinessViewModels.
     */
    private fun newGraph(): Koin =
        koinApplication { modules(businessModule(session.prefs, session.context, session.sessions, BusinessViewModels())) }.koin

    /**
     * The login runs through a throwaway graph first, and it must succeed before the second graph
     * is built. The graph kept for the test is therefore created after the login has updated the
     * session.
     */
    private fun ownerViewModel(): BusinessViewModel {
        assertIs<Result.Success<*>>(runBlocking { newGraph().get<AuthRepository>().login(LoginRequest(StandIn.PHONE, StandIn.PASSWORD)) })
        graph = newGraph()
        // Waiting for isLoading to turn false means each test starts from the view model's loaded
        // state.
        return graph.get<BusinessViewModel>().also { it.awaitState { s -> !s.isLoading } }
    }

    /**
     * Returns the first uiState value matching until, which may be the current one; withTimeout
     * throws after 10 seconds if none matches.
     */
    private fun BusinessViewModel.awaitState(until: (BusinessUiState) -> Boolean): BusinessUiState =
        runBlocking { withTimeout(10_000) { uiState.first(until) } }

    /**
     * The nanoTime suffix keeps names distinct across tests and runs on the same server, so a
     * search by name finds only this test's record.
     */
    private fun unique(prefix: String) = "$prefix ${System.nanoTime()}"

    /**
     * Unwraps a Result.Success; any other result, or a Success whose data is null, throws
     * IllegalStateException showing the result.
     */
    private fun <T> Result<T>.data(): T = (this as? Result.Success<T>)?.data ?: error("request failed: $this")

    /**
     * Sale price equals price and cost price is half of it, so price 112 gives cost 56; stock
     * becomes the product's previousStock.
     */
    private fun product(price: Double, gst: Double, stock: Int, gstMode: String = "included") = runBlocking {
        repository.createProduct(ProductRequest(unique("Item"), price = price, salePrice = price, costPrice = price / 2, gstPercent = gst, gstMode = gstMode, previousStock = stock))
    }.data()

    private fun customer() = runBlocking { repository.createCustomer(CustomerRequest(unique("Party"), mobileNo = "9000011111")) }.data()

    /**
     * Searches billing products by the product's name, page 1, and keeps the entry with the same
     * id; first throws if it is not on that page.
     */
    private fun stock(product: ProductModel) = runBlocking { repository.searchBillingProducts(product.name, 1) }.data().items.first { it.id == product.id }

    private fun balance(customerId: String) = runBlocking { repository.getCustomerLedger(customerId) }.data().balance

    /** Saves a bill from the editor's cart through the view model and returns it once saved. */
    private fun BusinessViewModel.saveFromCart(
        customer: CustomerModel,
        rows: List<DraftBillRow>,
        billType: String,
        paymentMode: String,
        paid: Double?,
        photo: String? = null,
    ): BillModel {
        // Set by saveBill's callback, which may run on another thread; stays null until the save
        // finishes.
        var savedId: String? = null
        // A mutable copy is passed because saveBill is expected to empty the cart it is given,
        // which the assertion below checks.
        val cart = rows.toMutableList()
        // Passes the photo URL, two empty strings, today's ISO date and the paid amount; the
        // callback receives the saved bill's id.
        saveBill(customer, cart, billType, paymentMode, photo, "", "", LocalDate.now().toString(), paid) { savedId = it }
        // Polls every 20 ms; if no id arrives within 10 seconds the timeout throws and the test
        // fails.
        runBlocking { withTimeout(10_000) { while (savedId == null) kotlinx.coroutines.delay(20) } }
        assertTrue(cart.isEmpty(), "the cart empties once the bill is saved")
        // Reloads the bill from the repository, so the assertions check what the server stored
        // rather than view model state.
        return runBlocking { repository.getBill(savedId!!) }.data()
    }

    @Test
    fun saleBillWithPhotoIsNumberedTotalledAndMovesStockAndBalance() {
        val viewModel = ownerViewModel()
        val syrup = product(price = 112.0, gst = 12.0, stock = 10)
        val buyer = customer()
        var photoUrl: String? = null
        val photoBytes = byteArrayOf(1, 2, 3, 4)
        // The photo is uploaded before the bill because saveBill takes the uploaded URL; the
        // callback hands that URL back.
        viewModel.uploadCustomerImage(AttachmentFile(photoBytes, "image/jpeg", "face.jpg")) { photoUrl = it }
        runBlocking { withTimeout(10_000) { while (photoUrl == null) kotlinx.coroutines.delay(20) } }

        // Trace: 3 × 112 = 336 with 12% GST included gives 336 / 1.12 = 300 subtotal and 36 GST.
        // Paying 100 leaves 236 on credit, so the bill is partial.
        val bill = viewModel.saveFromCart(buyer, listOf(DraftBillRow(syrup, quantity = "3", rate = "112")), "sale", "mixed", 100.0, photoUrl)

        assertTrue(bill.billNumber.startsWith("INV-"))
        assertEquals(336.0, bill.total)
        assertEquals(36.0, bill.gstTotal)
        assertEquals(300.0, bill.subtotal)
        assertEquals(100.0, bill.paidAmount)
        assertEquals(236.0, bill.creditAmount)
        assertEquals("partial", bill.status)
        assertEquals(photoUrl, bill.customerImage)
        // Fetches the stored image with the graph's HttpClient and compares it byte for byte with
        // what was uploaded.
        assertContentEquals(photoBytes, runBlocking { graph.get<HttpClient>().get(photoUrl!!).readRawBytes() })
        // Stock started at 10 and 3 were sold, so 7 remain.
        assertEquals(7, stock(syrup).stock)
        assertEquals(3, stock(syrup).soldQuantity)
        // The customer owes what was not paid.
        assertEquals(236.0, balance(buyer.id))
        // The new bill must also reach the view model's bill list.
        viewModel.awaitState { s -> s.bills.any { it.id == bill.id } }
    }

    @Test
    fun eachBillTypeMovesStockAndTheCustomersBalanceItsOwnWay() {
        val viewModel = ownerViewModel()
        // type to (stock change, balance change) for 2 units at 50 on credit
        val expected = mapOf(
            "sale" to (-2 to 100.0),
            "purchase" to (2 to -100.0),
            "sale_return" to (2 to -100.0),
            "purchase_return" to (-2 to 100.0),
        )
        val prefixes = mapOf("sale" to "INV-", "purchase" to "PUR-", "sale_return" to "SR-", "purchase_return" to "PR-")
        // A fresh product at stock 20 and a fresh customer at balance 0 per type make the baseline
        // for each check the same.
        expected.forEach { (type, change) ->
            val item = product(price = 50.0, gst = 0.0, stock = 20)
            val party = customer()
            val bill = viewModel.saveFromCart(party, listOf(DraftBillRow(item, quantity = "2", rate = "50")), type, "credit", 0.0)
            assertEquals(type, bill.billType)
            assertTrue(bill.billNumber.startsWith(prefixes.getValue(type)), bill.billNumber)
            assertEquals(20 + change.first, stock(item).stock, type)
            assertEquals(change.second, balance(party.id), type)
        }
        // A new return is settled in full (the editor sends cash and the total): nothing stays owed.
        val item = product(price = 50.0, gst = 0.0, stock = 20)
        val party = customer()
        // A return of 1 × 50 paid 50 in cash leaves a balance of 0.
        viewModel.saveFromCart(party, listOf(DraftBillRow(item, quantity = "1", rate = "50")), "sale_return", "cash", 50.0)
        assertEquals(0.0, balance(party.id))
    }

    @Test
    fun anEmptyBillOrAPaymentAboveTheTotalIsRefused() {
        val viewModel = ownerViewModel()
        val item = product(price = 10.0, gst = 0.0, stock = 5)
        val party = customer()
        // The bill total is 1 × 10 at 0% GST, so a payment of 11 exceeds it.
        val tooMuch = runBlocking { repository.createBill(BillRequest(party.id, "sale", "mixed", 11.0, listOf(BillItemRequest(item.id, 1)))) }
        assertIs<Result.Error>(tooMuch)
        assertEquals("Paid amount cannot be more than the bill total.", tooMuch.message)
        // Relies on BillRequest's defaults for everything but the customer and the empty item
        // list.
        assertIs<Result.Error>(runBlocking { repository.createBill(BillRequest(party.id, items = emptyList())) })
        // Selling more than the stock is refused too, and nothing moved.
        assertIs<Result.Error>(runBlocking { repository.createBill(BillRequest(party.id, items = listOf(BillItemRequest(item.id, 6)))) })
        assertEquals(5, stock(item).stock)
        assertEquals(0.0, balance(party.id))
        // The view model reports the refusal.
        viewModel.createBill(BillRequest(party.id, "sale", "mixed", 11.0, listOf(BillItemRequest(item.id, 1))))
        assertEquals("Paid amount cannot be more than the bill total.", viewModel.awaitState { it.error != null }.error)
    }

    @Test
    fun lineTotalsKeepGstInsideTheRateUnlessTheBusinessChargesItExtra() {
        val excluded = ProductModel(id = "p1", name = "Soap", mrp = 100.0, gstPercent = 18.0, gstMode = "excluded")
        val row = DraftBillRow(excluded, quantity = "2", rate = "100")
        session.prefs.canChargeExtraGst = false
        assertFalse(billingEditorChargesExtraGst(emptyList(), null, session.prefs, row))
        assertEquals(200.0, billingEditorLineTotal(emptyList(), null, session.prefs, row))
        session.prefs.canChargeExtraGst = true
        assertEquals(236.0, billingEditorLineTotal(emptyList(), null, session.prefs, row))
        // A product priced with GST inside stays so.
        assertEquals(200.0, billingEditorLineTotal(emptyList(), null, session.prefs, row.copy(product = excluded.copy(gstMode = "included"))))
        // A line of a saved bill keeps the mode it was saved with, whatever the setting now.
        val saved = BillModel(id = "b1", billNumber = "INV-1", items = listOf(BillLineModel(product = "p1", name = "Soap", quantity = 2, gstMode = "included", lineTotal = 200.0)))
        val original = listOf(row.copy(product = excluded.copy(gstMode = "included")))
        assertEquals(200.0, billingEditorLineTotal(original, saved, session.prefs, row))
        // Unparsable quantity counts as zero; the rate field takes only decimals with two places.
        assertEquals(0.0, billingEditorLineTotal(emptyList(), null, session.prefs, row.copy(quantity = "")))
        // Accepts at most two decimal places and no letters, so 12.5 passes while 12.345 and 1a
        // fail.
        assertTrue(decimalInput("12.5"))
        assertFalse(decimalInput("12.345"))
        assertFalse(decimalInput("1a"))
    }

    /**
     * The opt-in is needed for Navigator's internal constructor. Its SaveableStateHolder renders
     * content directly, stores nothing and ignores removeState, which is enough to pass a
     * navigator to saveNote.
     */
    @OptIn(InternalVoyagerApi::class)
    private fun navigator() = Navigator(listOf(HomeScreen()), "test", object : SaveableStateHolder {
        @Composable
        override fun SaveableStateProvider(key: Any, content: @Composable () -> Unit) = content()
        override fun removeState(key: Any) {}
    }, NavigatorDisposeBehavior())

    @Test
    fun creditAndDebitNotesMoveTheBalanceAndBlankOnesAreRefused() {
        val viewModel = ownerViewModel()
        val party = customer()
        // These MutableState values are the note form's fields; saveNote reads them and clears
        // customerId once a save succeeds.
        val customerId = mutableStateOf(party.id)
        val search = mutableStateOf("")
        val amount = mutableStateOf("")
        val note = mutableStateOf("Damaged")
        val date = mutableStateOf(LocalDate.now().toString())
        // A blank amount saves nothing and keeps the form.
        saveNote(viewModel, "credit_note", customerId, amount, note, date, navigator(), HomeScreen(), search)
        assertEquals(party.id, customerId.value)
        assertEquals(0.0, balance(party.id))

        amount.value = "40"
        saveNote(viewModel, "debit_note", customerId, amount, note, date, navigator(), HomeScreen(), search)
        // Waits for the success message and for saving to end before checking that the form was
        // cleared.
        viewModel.awaitState { it.message == "Transaction added" && !it.isSaving }
        assertEquals("", customerId.value, "the form empties once saved")
        assertEquals(40.0, balance(party.id))

        // The previous save emptied customerId, so it is refilled before the next note.
        customerId.value = party.id
        amount.value = "15"
        saveNote(viewModel, "credit_note", customerId, amount, note, date, navigator(), HomeScreen(), search)
        // An emptied customerId is the sign that the credit note was saved.
        runBlocking { withTimeout(10_000) { while (customerId.value.isNotEmpty()) kotlinx.coroutines.delay(20) } }
        assertEquals(25.0, balance(party.id))
        val entries = runBlocking { repository.getCustomerLedger(party.id) }.data().entries
        assertEquals(setOf("debit_note", "credit_note"), entries.map { it.type }.toSet())
        assertTrue(entries.any { it.type == "debit_note" && it.note == "Damaged" })
        // A blank customer saves nothing.
        amount.value = "5"
        saveNote(viewModel, "credit_note", customerId, amount, note, date, navigator(), HomeScreen(), search)
        assertEquals("5", amount.value)
    }
}
