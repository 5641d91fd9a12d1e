/*
 * Every test logs the seed owner in, creates its own product and credit sale through
 * BusinessRepository on StandIn.server, and then checks one stage of the bill's life. The stages
 * are loading the detail, saving an edit against the bill's version, deleting, opening the editor,
 * and laying out the PDF. stock and balance read the server's figures back after each change, and
 * the repository property needs login to have run first. Product and customer names get a time
 * suffix, so tests never collide with records made by earlier ones.
 */
package com.welsalia.rensaren.billing

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.runComposeUiTest
import cafe.adriel.voyager.core.annotation.InternalVoyagerApi
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.NavigatorDisposeBehavior
import com.welsalia.rensaren.Session
import com.welsalia.rensaren.StandIn
import com.welsalia.rensaren.data.model.BillItemRequest
import com.welsalia.rensaren.data.model.BillModel
import com.welsalia.rensaren.data.model.BillRequest
import com.welsalia.rensaren.data.model.CustomerRequest
import com.welsalia.rensaren.data.model.LoginRequest
import com.welsalia.rensaren.data.model.ProductModel
import com.welsalia.rensaren.data.model.ProductRequest
import com.welsalia.rensaren.data.repository.AuthRepository
import com.welsalia.rensaren.data.repository.BusinessRepository
import com.welsalia.rensaren.di.businessModule
import com.welsalia.rensaren.presentation.screens.business.BillDetailScreen
import com.welsalia.rensaren.presentation.screens.business.BillDetailViewModel
import com.welsalia.rensaren.presentation.screens.business.BillEditScreen
import com.welsalia.rensaren.presentation.screens.business.DraftBillRow
import com.welsalia.rensaren.presentation.screens.business.editableBillRequest
import com.welsalia.rensaren.presentation.screens.business.saveBill
import com.welsalia.rensaren.presentation.screens.business.toBillItemModel
import com.welsalia.rensaren.presentation.screens.business.toDocumentPayload
import com.welsalia.rensaren.presentation.util.BillDocumentLine
import com.welsalia.rensaren.presentation.util.BillDocumentManager
import com.welsalia.rensaren.presentation.util.BillMark
import com.welsalia.rensaren.presentation.util.BillPageLayout
import com.welsalia.rensaren.util.BusinessViewModels
import com.welsalia.rensaren.util.Result
import com.welsalia.rensaren.util.TransactionChanges
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.apache.pdfbox.Loader
import org.koin.core.Koin
import org.koin.compose.KoinIsolatedContext
import org.koin.dsl.koinApplication

/**
 * A saved bill viewed (BillDetailViewModel), edited (SaveBill with the bill's version), deleted,
 * and printed to PDF (BillDocumentManager, BillPageLayout).
 */
class BillDetailTest {
    private val session = Session()

    @AfterTest
    fun endSession() { session.end() }

    /**
     * Set only by login, so any helper that reaches repository before login throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var graph: Koin
    private val repository get() = graph.get<BusinessRepository>()

    private fun newGraph(): Koin =
        koinApplication { modules(businessModule(session.prefs, session.context, session.sessions, BusinessViewModels())) }.koin

    /**
     * Logs in on a throwaway graph, then builds the graph the test uses, so that graph's objects
     * are created only after the session holds the login.
     */
    private fun login() {
        assertIs<Result.Success<*>>(runBlocking { newGraph().get<AuthRepository>().login(LoginRequest(StandIn.PHONE, StandIn.PASSWORD)) })
        graph = newGraph()
    }

    /**
     * The nanoTime suffix keeps names distinct, because products and customers pile up on the one
     * shared server.
     */
    private fun unique(prefix: String) = "$prefix ${System.nanoTime()}"

    /**
     * Unwraps a success, or fails the test with the whole Result in the message.
     */
    private fun <T> Result<T>.data(): T = (this as? Result.Success<T>)?.data ?: error("request failed: $this")

    private fun product(stock: Int = 10) = runBlocking {
        // Price and sale price are both 100 at 5% GST, and previousStock sets the starting stock,
        // 10 by default.
        repository.createProduct(ProductRequest(unique("Tablet"), price = 100.0, salePrice = 100.0, gstPercent = 5.0, previousStock = stock))
    }.data()

    /**
     * Searches by the product's name and picks the entry with its id, because the search can match
     * other products too.
     */
    private fun stock(product: ProductModel) = runBlocking { repository.searchBillingProducts(product.name, 1) }.data().items.first { it.id == product.id }.stock

    private fun balance(customerId: String) = runBlocking { repository.getCustomerLedger(customerId) }.data().balance

    /** A credit sale of [quantity] units at 100 to a new customer. */
    private fun sale(product: ProductModel, quantity: Int, billType: String = "sale"): BillModel {
        // Each sale gets a new customer, so that customer's ledger balance reflects this bill
        // alone.
        val customer = runBlocking { repository.createCustomer(CustomerRequest(unique("Buyer"), mobileNo = "9000022222")) }.data()
        return runBlocking {
            repository.createBill(BillRequest(customer.id, billType, "credit", null, listOf(BillItemRequest(product.id, quantity, 100.0)), notes = "Deliver today"))
        }.data()
    }

    /**
     * The detail screen sits under the edit screen, so a save that pops leaves exactly one item.
     * The holder just renders its content and keeps no saved state.
     */
    @OptIn(InternalVoyagerApi::class)
    private fun navigator(billId: String) = Navigator(listOf(BillDetailScreen(billId), BillEditScreen(billId)), "test", object : SaveableStateHolder {
        @Composable
        override fun SaveableStateProvider(key: Any, content: @Composable () -> Unit) = content()
        override fun removeState(key: Any) {}
    }, NavigatorDisposeBehavior())

    @Test
    fun billDetailLoadsTheBillWithPartiesLinesTotalsAndPayment() {
        login()
        val item = product()
        val bill = sale(item, 2)
        val viewModel = BillDetailViewModel(repository, bill.id)
        val state = runBlocking { withTimeout(10_000) { viewModel.uiState.first { !it.isLoading } } }
        assertNull(state.error)
        val shown = state.bill!!
        assertEquals(bill.billNumber, shown.billNumber)
        assertEquals(200.0, shown.total)
        // The 9.52 is the GST contained in a 200 total at 5%: 200 − 200 / 1.05 = 200 − 190.48 =
        // 9.52.
        assertEquals(9.52, shown.gstTotal)
        assertEquals(200.0, shown.creditAmount)
        assertEquals("unpaid", shown.status)
        assertEquals(listOf(item.name), shown.items.map { it.name })
        assertEquals("9876543210", shown.seller?.ownerPhone)
        // The document names the shop as seller and the customer as buyer; a purchase swaps them.
        val payload = shown.toDocumentPayload(session.prefs)
        assertEquals(shown.seller?.shopName, payload.shopName)
        assertEquals(shown.customerName, payload.customerName)
        assertEquals(listOf(item.name), payload.lines.map { it.name })
        val purchase = sale(item, 1, "purchase").toDocumentPayload(session.prefs)
        // On a purchase the shop's name appears in the customer slot.
        assertEquals(shown.seller?.shopName, purchase.customerName)
        // A missing bill is an error, not an empty screen.
        val missing = BillDetailViewModel(repository, "000000000000000000000000")
        // An id that matches no bill ends loading with this error rather than with an empty bill.
        assertEquals("Bill not found.", runBlocking { withTimeout(10_000) { missing.uiState.first { !it.isLoading } } }.error)
    }

    @Test
    fun editSavesWithTheBillsVersionAndAStaleVersionIsAConflict() {
        login()
        val item = product(stock = 10)
        val bill = sale(item, 2)
        val changes = TransactionChanges()
        val navigator = navigator(bill.id)
        val dirty = mutableStateOf(true)
        val error = mutableStateOf<String?>(null)
        val conflict = mutableStateOf(false)
        val saving = mutableStateOf(true)
        val rows = listOf(DraftBillRow(item, quantity = "5", rate = "100"))
        // Both date arguments take the first ten characters of createdAt, its date part. The
        // amount stays at the 200 that the sale charged.
        val request = editableBillRequest(bill, "mixed", 200.0, rows.map { it.toBillItemModel() }, bill.createdAt!!.take(10), bill.createdAt!!.take(10))
        // The original bill is passed in, and its version is the one this save is made against.
        runBlocking { saveBill(repository, bill, request, changes, navigator, dirty, error, conflict, saving) }

        assertNull(error.value)
        assertFalse(saving.value)
        assertFalse(dirty.value)
        // The save popped the edit screen, left the draft clean and bumped the revision once.
        assertEquals(1, navigator.items.size, "the edit screen closes")
        assertEquals(1L, changes.revision.value)
        val edited = runBlocking { repository.getBill(bill.id) }.data()
        assertEquals(1, edited.version)
        assertEquals(bill.billNumber, edited.billNumber)
        // Five units at 100 make 500, with 200 still counted as paid. Stock goes 10 − 5 = 5,
        // because the 2 first sold are given back, and the balance is 500 − 200 = 300.
        assertEquals(500.0, edited.total)
        assertEquals(200.0, edited.paidAmount)
        assertEquals(5, stock(item))
        assertEquals(300.0, balance(edited.customerId!!))

        // The old version no longer saves: the conflict shows and nothing changes.
        val staleNavigator = navigator(bill.id)
        // Sending the original bill again means its old version, while the server is now one
        // version ahead. The save is refused as a conflict, both screens stay open, and the
        // revision and stock are unchanged.
        runBlocking { saveBill(repository, bill, request.copy(items = listOf(BillItemRequest(item.id, 1))), changes, staleNavigator, dirty, error, conflict, saving) }
        assertTrue(conflict.value)
        assertEquals(2, staleNavigator.items.size)
        assertEquals(1L, changes.revision.value)
        assertEquals(5, stock(item))
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun editorOpensASavedLineAtARateThatCanBeTyped() {
        login()
        val item = product()
        val customer = runBlocking { repository.createCustomer(CustomerRequest(unique("Buyer"), mobileNo = "9000022222")) }.data()
        // 3 at 1.10 saves a line total of 3.30, which divides back to 1.0999999999999999.
        val bill = runBlocking { repository.createBill(BillRequest(customer.id, "sale", "credit", null, listOf(BillItemRequest(item.id, 3, 1.1)))) }.data()
        runComposeUiTest {
            setContent { KoinIsolatedContext(koinApplication { modules(businessModule(session.prefs, session.context, session.sessions, BusinessViewModels())) }) { Navigator(BillEditScreen(bill.id)) } }
            // waitUntil fails the test if no node shows exactly "1.1" within 10 seconds.
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("1.1").fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun deleteNeedsTheCurrentVersionAndGivesBackStockAndBalance() {
        login()
        val item = product(stock = 10)
        val bill = sale(item, 4)
        assertEquals(6, stock(item))
        // Recording the payment moves the bill one version past what sale returned, so that
        // version is now stale.
        runBlocking { repository.updateBillPayment(bill.id, 100.0, "mixed", bill.version) }.data()
        val stale = runBlocking { repository.deleteBill(bill.id, bill.version) }
        assertIs<Result.Error>(stale)
        // A stale version is refused with HTTP 409 Conflict.
        assertEquals(409, stale.code)

        // bill.version + 1 is the version after the payment update.
        val deleted = runBlocking { repository.deleteBill(bill.id, bill.version + 1) }.data()
        assertEquals("cancelled", deleted.status)
        assertEquals(10, stock(item))
        // Stock is back to 10. The balance falls from 300 to 0, so both the 400 charge and the 100
        // payment are undone.
        assertEquals(0.0, balance(bill.customerId!!))
        // A deleted bill stays readable but cannot be edited again.
        assertEquals("cancelled", runBlocking { repository.getBill(bill.id) }.data().status)
        // Even with the deleted bill's own current version the update fails, so the refusal comes
        // from its cancelled state, not from a stale version.
        assertIs<Result.Error>(runBlocking { repository.updateBill(bill.id, BillRequest(bill.customerId!!, items = listOf(BillItemRequest(item.id, 1))), deleted.version) })
    }

    @Test
    fun downloadedPdfIsNamedByTheBillAndCarriesItsNumberLinesAndTotal() {
        login()
        val item = product()
        val payload = sale(item, 3).toDocumentPayload(session.prefs)
        val home = Files.createTempDirectory("bill-home").toFile()
        val realHome = System.getProperty("user.home")
        // user.home points at a temporary folder so the PDF lands in its Downloads folder. The
        // finally block puts the real home back even if the download throws.
        System.setProperty("user.home", home.path)
        val result = try {
            runBlocking { BillDocumentManager().downloadBillPdf(payload) }
        } finally {
            System.setProperty("user.home", realHome)
        }
        assertNull(result.error)
        val file = File(home, "Downloads/Bill_${payload.billNumber}.pdf")
        assertTrue(file.isFile, result.message)
        // The text is drawn as outlines, so what it says is read from the page layout it was drawn from.
        val pages = BillPageLayout { value, size, _ -> value.length * size * 0.5f }.pages(payload, hasImage = false)
        val texts = pages.flatMap { page -> page.marks.filterIsInstance<BillMark.Text>().map { it.value } }
        assertTrue(texts.any { payload.billNumber in it })
        assertTrue(texts.any { item.name in it })
        // Three units at 100 give the 300.00 total.
        assertTrue(texts.any { it == "Total (INR): 300.00" })
        Loader.loadPDF(file).use { assertTrue(it.numberOfPages >= 1) }
    }

    @Test
    fun manyLinesRunOverSeveralPagesWithEveryLineInEachCopy() {
        login()
        val payload = sale(product(), 1).toDocumentPayload(session.prefs)
        // 120 lines of one unit at 10 each, so the total is 1200.
        val lines = (1..120).map { BillDocumentLine("Line item $it", null, null, null, null, null, 1, "pcs", 10.0, 0.0, 10.0, 0.0, 10.0) }
        val layout = BillPageLayout { value, size, _ -> value.length * size * 0.5f }
        val short = layout.pages(payload, hasImage = false)
        val long = layout.pages(payload.copy(lines = lines, total = 1200.0), hasImage = false)
        assertTrue(long.size > short.size, "${long.size} pages for 120 lines, ${short.size} for one")
        val texts = long.flatMap { page -> page.marks.filterIsInstance<BillMark.Text>().map { it.value } }
        // Every line name, and the total, appears exactly twice: the layout holds two copies of
        // the bill, each carrying every line, across however many pages that takes.
        lines.forEach { line -> assertEquals(2, texts.count { it == line.name }, line.name) }
        assertEquals(2, texts.count { it == "Total (INR): 1200.00" })
    }
}
