package com.welsalia.rensaren.ledger

import androidx.compose.runtime.mutableStateOf
import com.welsalia.rensaren.Session
import com.welsalia.rensaren.StandIn
import com.welsalia.rensaren.data.model.AttachmentFile
import com.welsalia.rensaren.data.model.BillItemRequest
import com.welsalia.rensaren.data.model.BillRequest
import com.welsalia.rensaren.data.model.CustomerLedgerModel
import com.welsalia.rensaren.data.model.CustomerModel
import com.welsalia.rensaren.data.model.CustomerRequest
import com.welsalia.rensaren.data.model.LedgerEntryEditRequest
import com.welsalia.rensaren.data.model.LedgerEntryRequest
import com.welsalia.rensaren.data.model.LoginRequest
import com.welsalia.rensaren.data.model.ProductRequest
import com.welsalia.rensaren.data.repository.AuthRepository
import com.welsalia.rensaren.data.repository.BusinessRepository
import com.welsalia.rensaren.di.businessModule
import com.welsalia.rensaren.presentation.screens.business.loadLedgerEntry
import com.welsalia.rensaren.presentation.util.BillMark
import com.welsalia.rensaren.presentation.util.PaymentReceiptLayout
import com.welsalia.rensaren.presentation.util.PaymentReceiptPayload
import com.welsalia.rensaren.presentation.util.renderPaymentReceiptPdf
import com.welsalia.rensaren.util.BusinessViewModels
import com.welsalia.rensaren.util.Result
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.Loader
import org.koin.core.Koin
import org.koin.dsl.koinApplication

/**
 * The ledger entry detail screen's calls against the stand-in: loading the entry and its photos,
 * editing and deleting it at its version, a bill payment changed or removed at the bill's version,
 * and the payment receipt PDF.
 */
class LedgerEntryDetailTest {
    /**
     * A new Session for each test instance; endSession closes it after every test, whether the
     * test passed or failed.
     */
    private val session = Session()

    @AfterTest
    fun endSession() { session.end() }

    /**
     * Only login assigns graph, so touching repository before login throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var graph: Koin
    /**
     * The getter resolves BusinessRepository from graph on every access rather than caching one
     * instance.
     */
    private val repository get() = graph.get<BusinessRepository>()

    /**
     * Each call builds a separate Koin application from the same session prefs, context and
     * sessions, so every graph shares those objects.
     */
    private fun newGraph(): Koin =
        koinApplication { modules(businessModule(session.prefs, session.context, session.sessions, BusinessViewModels())) }.koin

    /**
     * Logs in on one graph and then builds the graph the test uses; both come from the same
     * session objects, and the second graph is only built after the login succeeded.
     */
    private fun login() {
        assertIs<Result.Success<*>>(runBlocking { newGraph().get<AuthRepository>().login(LoginRequest(StandIn.PHONE, StandIn.PASSWORD)) })
        graph = newGraph()
    }

    private fun unique(prefix: String) = "$prefix ${System.nanoTime()}"

    /**
     * Unwraps a Success; an Error, Loading, or a Success whose data is null fails with the result
     * in the message.
     */
    private fun <T> Result<T>.data(): T = (this as? Result.Success<T>)?.data ?: error("request failed: $this")

    /**
     * Fixed bytes sent as a photo attachment; the tests only check that the same bytes come back.
     */
    private val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A, 9, 8, 7)

    /**
     * Each call creates a customer with a fresh unique name and the same fixed mobile number.
     */
    private fun customer(): CustomerModel = runBlocking { repository.createCustomer(CustomerRequest(unique("Ledger"), mobileNo = "9444400001")) }.data()

    /** The ledger as the screen loads it (loadLedgerEntry). */
    private fun load(customerId: String): CustomerLedgerModel {
        // The state starts as Loading, and loadLedgerEntry writes its outcome into it; if the
        // state is still Loading or holds an Error afterwards, data() fails.
        val state = mutableStateOf<Result<CustomerLedgerModel>>(Result.Loading)
        runBlocking { loadLedgerEntry(repository, customerId, state) }
        return state.value.data()
    }

    @Test
    fun anEntryLoadsWithItsPhotos() {
        login()
        val party = customer()
        val created = runBlocking {
            repository.createLedgerEntry(party.id, LedgerEntryRequest("you_got", 90.0, "UPI", photos = listOf(AttachmentFile(png, "image/png", "slip.png"))))
        }.data()
        // The entry is looked up by the created id so that other entries on the ledger don't
        // matter.
        val entry = load(party.id).entries.single { it.id == created.id }
        // A "you_got" entry of 90 reports amount 90, a balanceDelta of -90 and cashIn of 90.
        assertEquals(listOf(90.0, -90.0, 90.0), listOf(entry.amount, entry.balanceDelta, entry.cashIn))
        assertEquals("UPI", entry.note)
        // A newly created entry starts at version 0.
        assertEquals(0, entry.version)
        assertTrue(entry.addedBy.name.isNotBlank())
        // The photo is fetched by customer, entry and photo id, and must match the uploaded bytes
        // exactly.
        assertContentEquals(png, runBlocking { repository.getLedgerPhoto(party.id, entry.id, entry.photos.single().id) }.data())
    }

    @Test
    fun anEditNeedsTheEntrysVersionAndABlankOrZeroAmountIsRefused() {
        login()
        val party = customer()
        val entry = runBlocking { repository.createLedgerEntry(party.id, LedgerEntryRequest("you_gave", 100.0, "Cash")) }.data()
        // The edit sends version 0, which is the version it read, and the saved entry comes back
        // at version 1.
        val edited = runBlocking { repository.updateLedgerEntry(party.id, entry.id, LedgerEntryEditRequest(120.0, "Cash and UPI", "2026-01-05", entry.version)) }.data()
        assertEquals(1, edited.version)
        assertEquals(120.0, edited.amount)
        // The third edit field sets the entry's date, which shows up as the first ten characters
        // of createdAt.
        assertEquals("2026-01-05", edited.createdAt!!.take(10))
        // The ledger's only entry is a "you_gave" now at 120, so the balance is 120.
        assertEquals(120.0, load(party.id).balance)

        // The version the screen read before the edit is stale now.
        val stale = runBlocking { repository.updateLedgerEntry(party.id, entry.id, LedgerEntryEditRequest(130.0, "x", null, entry.version)) }
        assertIs<Result.Error>(stale)
        assertEquals(409, stale.code)
        assertEquals("This entry was changed elsewhere. Reload it and try again.", stale.message)
        // The amount is zero but the version is current, so this is refused with 400 for the
        // amount and not with 409.
        val zero = runBlocking { repository.updateLedgerEntry(party.id, entry.id, LedgerEntryEditRequest(0.0, "x", null, edited.version)) }
        assertIs<Result.Error>(zero)
        assertEquals(400, zero.code)
        // Neither refused edit changed anything, so the balance is still 120.
        assertEquals(120.0, load(party.id).balance)
    }

    @Test
    fun deletingAnEntryAtItsVersionRemovesItFromTheBalance() {
        login()
        val party = customer()
        val kept = runBlocking { repository.createLedgerEntry(party.id, LedgerEntryRequest("you_gave", 60.0)) }.data()
        val entry = runBlocking { repository.createLedgerEntry(party.id, LedgerEntryRequest("you_got", 25.0)) }.data()
        // 60 given minus 25 got leaves a balance of 35.
        assertEquals(35.0, load(party.id).balance)
        // A version one ahead of the entry's version is refused with 409 just as a stale one is.
        assertEquals(409, (runBlocking { repository.deleteLedgerEntry(party.id, entry.id, entry.version + 1) } as Result.Error).code)
        runBlocking { repository.deleteLedgerEntry(party.id, entry.id, entry.version) }.data()
        val ledger = load(party.id)
        assertEquals(listOf(kept.id), ledger.entries.map { it.id })
        // Only the 60 "you_gave" entry is left.
        assertEquals(60.0, ledger.balance)
    }

    @Test
    fun aBillPaymentChangesOrGoesAtTheBillsVersion() {
        login()
        val party = customer()
        // The product has price 100 and stock 10, enough for the 3 units sold below.
        val product = runBlocking { repository.createProduct(ProductRequest(unique("Ledger item"), price = 100.0, salePrice = 100.0, previousStock = 10)) }.data()
        val bill = runBlocking {
            repository.createBill(BillRequest(customerId = party.id, billType = "sale", paymentMode = "mixed", paidAmount = 120.0, items = listOf(BillItemRequest(product = product.id, quantity = 3, unitPrice = 100.0))))
        }.data()
        // A bill with a paid amount adds its own "bill_receipt" entry to the customer's ledger,
        // linked to the bill.
        val receipt = load(party.id).entries.single { it.type == "bill_receipt" }
        assertEquals(bill.id, receipt.bill?.id)
        // 3 × 100 = 300 sold, minus the 120 paid, gives a balance of 180.
        assertEquals(180.0, load(party.id).balance)

        // The screen saves with the bill's version, read from the bill.
        val version = runBlocking { repository.getBill(bill.id) }.data().version
        val paid = runBlocking { repository.updateBillPayment(bill.id, 200.0, "cash", version) }.data()
        assertEquals(200.0, paid.paidAmount)
        // The receipt entry follows the new payment of 200, and the balance becomes 300 − 200 =
        // 100.
        assertEquals(200.0, load(party.id).entries.single { it.type == "bill_receipt" }.amount)
        assertEquals(100.0, load(party.id).balance)
        // The version read before the payment update is rejected now, which shows that the payment
        // change raised the bill's version.
        assertEquals(409, (runBlocking { repository.updateBillPayment(bill.id, 10.0, "cash", version) } as Result.Error).code)

        // Deleting the payment uses the version returned by the update.
        runBlocking { repository.deleteBillPayment(bill.id, paid.version) }.data()
        assertTrue(load(party.id).entries.none { it.type == "bill_receipt" })
        // Once the receipt is gone the full 300 of the bill is owed.
        assertEquals(300.0, load(party.id).balance)
    }

    @Test
    fun paymentReceiptPdfHoldsTheShopCustomerAmountAndPhotos() {
        login()
        val party = customer()
        val created = runBlocking {
            repository.createLedgerEntry(party.id, LedgerEntryRequest("you_got", 450.0, "Settled in cash", photos = listOf(AttachmentFile(png, "image/png", "r.png"))))
        }.data()
        val entry = load(party.id).entries.single { it.id == created.id }
        // The shop's name, address, tax id and phone are passed in as plain strings next to the
        // customer and the entry.
        val payload = PaymentReceiptPayload(party, entry, "Ravi General Store", "12 Market Road", "27ABCDE1234F1Z5", "9876543210")
        assertEquals("Payment receipt", payload.title)
        assertEquals("Receipt_${entry.id}.pdf", payload.fileName)

        // The PDF draws exactly these lines (PaymentReceiptLayout); the photo adds a second page.
        val text = PaymentReceiptLayout { value, size, _ -> value.length * size * 0.5f }.pages(payload.copy(photos = listOf(ByteArray(0))))
            .flatMap { page -> page.marks.filterIsInstance<BillMark.Text>().map { it.value } }
        assertTrue("RECEIVED FROM" in text && party.name in text && "Ravi General Store" in text, text.toString())
        assertTrue(text.any { it.startsWith("Amount: ") && "450" in it }, text.toString())
        assertTrue("Settled in cash" in text && "Page 2 of 2" in text, text.toString())

        // A real 4×4 PNG written with ImageIO, so the PDF renderer has an image it can embed.
        val photo = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        val pdf = runBlocking { renderPaymentReceiptPdf(payload.copy(photos = listOf(photo))) }
        // PDFBox loads the rendered bytes, and the page count should be 2: the receipt plus the
        // photo page.
        assertEquals(2, Loader.loadPDF(pdf).use { it.numberOfPages })
        // Only "you gave" and "you got" entries have a receipt.
        assertTrue(runCatching { runBlocking { renderPaymentReceiptPdf(payload.copy(entry = entry.copy(type = "sale_credit"))) } }.isFailure)
    }
}
