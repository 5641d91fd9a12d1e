/*
 * Tests customers and the outstanding-customer features against the server, over a Koin business
 * graph built after a login. The customer list, editor and profile go through ManagementApi and
 * saveCustomerEdits, the same calls the screens make. Ledger entries, statements, defaulters and
 * view model state go through BusinessRepository and BusinessViewModel. statementRange,
 * buildDocumentPayload and OutstandingLedgerDocumentManager are called directly to check statement
 * ranges and the generated PDF. Every test calls login first, because api, repository and
 * viewModel all read the graph that login assigns.
 */
package com.welsalia.rensaren.customers

import androidx.compose.runtime.mutableStateOf
import com.welsalia.rensaren.Session
import com.welsalia.rensaren.StandIn
import com.welsalia.rensaren.data.model.AttachmentFile
import com.welsalia.rensaren.data.model.CustomerModel
import com.welsalia.rensaren.data.model.LedgerEntryRequest
import com.welsalia.rensaren.data.model.LoginRequest
import com.welsalia.rensaren.data.remote.ManagementApi
import com.welsalia.rensaren.data.repository.AuthRepository
import com.welsalia.rensaren.data.repository.BusinessRepository
import com.welsalia.rensaren.data.repository.DefaulterRepository
import com.welsalia.rensaren.di.businessModule
import com.welsalia.rensaren.presentation.components.customerPhotoUrl
import com.welsalia.rensaren.presentation.screens.business.BusinessUiState
import com.welsalia.rensaren.presentation.screens.business.BusinessViewModel
import com.welsalia.rensaren.presentation.screens.business.customerEditorFields
import com.welsalia.rensaren.presentation.screens.business.saveCustomerEdits
import com.welsalia.rensaren.presentation.screens.home.buildDocumentPayload
import com.welsalia.rensaren.presentation.util.OutstandingLedgerDocumentManager
import com.welsalia.rensaren.presentation.util.statementRange
import com.welsalia.rensaren.util.BusinessViewModels
import com.welsalia.rensaren.util.Result
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.readRawBytes
import java.io.File
import java.nio.file.Files
import java.time.LocalDate
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.koin.core.Koin
import org.koin.dsl.koinApplication

/**
 * Customers (list, editor, profile) through ManagementApi and saveCustomerEdits as the screens
 * call them, and the Outstanding Customer module (balances, statement, entries, PDF, defaulter)
 * through the BusinessViewModel the home screen holds.
 */
class CustomersTest {
    private val session = Session()

    @AfterTest
    fun endSession() { session.end() }

    /**
     * Assigned only by login; the api and repository getters throw if read before it.
     */
    private lateinit var graph: Koin

    private fun newGraph(): Koin =
        koinApplication { modules(businessModule(session.prefs, session.context, session.sessions, BusinessViewModels())) }.koin

    /** Logs the seed owner in and builds the business graph as the app does after a login. */
    private fun login() {
        assertIs<Result.Success<*>>(runBlocking { newGraph().get<AuthRepository>().login(LoginRequest(StandIn.PHONE, StandIn.PASSWORD)) })
        // Built after the login succeeds, so its components are created from the logged-in
        // session.
        graph = newGraph()
    }

    /**
     * A new ManagementApi on every access, over the current graph's HttpClient.
     */
    private val api get() = ManagementApi(graph.get<HttpClient>())
    private val repository get() = graph.get<BusinessRepository>()

    /**
     * Waits for the first load to end so uiState already holds the loaded lists.
     */
    private fun viewModel(): BusinessViewModel = graph.get<BusinessViewModel>().also { it.awaitState { s -> !s.isLoading } }

    private fun BusinessViewModel.awaitState(until: (BusinessUiState) -> Boolean): BusinessUiState =
        runBlocking { withTimeout(10_000) { uiState.first(until) } }

    private fun unique(prefix: String) = "$prefix ${System.nanoTime()}"

    private fun <T> Result<T>.data(): T = (this as? Result.Success<T>)?.data ?: error("request failed: $this")

    /**
     * Bytes uploaded as image content and compared exactly when fetched back.
     */
    private val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A, 1, 2, 3, 4)

    /** Saves the editor's fields as CustomerEditor does (a null id adds the customer); the error, if any. */
    private fun save(id: String?, fields: Map<String, String>, original: Map<String, String>, photo: AttachmentFile? = null, removePhoto: Boolean = false): String? {
        val error = mutableStateOf<String?>(null)
        val saving = mutableStateOf(true)
        runBlocking {
            // Passes a no-op callback and new MutableState holders for remove-photo, the photo and
            // its file name. It also passes error and saving, which start as null and true and are
            // read afterwards.
            saveCustomerEdits(fields, id, api, {}, original, mutableStateOf(removePhoto), mutableStateOf(photo), mutableStateOf(photo?.fileName), error, saving)
        }
        assertEquals(false, saving.value, "saving ends whatever the outcome")
        return error.value
    }

    private fun addCustomer(name: String, openingBalance: String = "", mobile: String = "9000022222"): CustomerModel {
        // customerEditorFields(null) is the empty editor form; name, mobile and opening balance
        // replace its entries, and the opening balance defaults to blank.
        val fields = customerEditorFields(null) + mapOf("name" to name, "mobileNo" to mobile, "openingBalance" to openingBalance)
        assertNull(save(null, fields, customerEditorFields(null)))
        // Finds the customer by its unique name; single fails unless exactly one matches.
        return runBlocking { api.customers(name, 1) }.data().items.single()
    }

    @Test
    fun customersListPagesAndSearchesByNameAndMobile() {
        login()
        val tag = unique("Listed")
        addCustomer("$tag one", mobile = "9111100001")
        addCustomer("$tag two", mobile = "9111100002")

        val page = runBlocking { api.customers(tag, 1) }.data()
        assertEquals(listOf("$tag one", "$tag two"), page.items.map { it.name })
        assertEquals(2, page.meta?.total)
        // Search by mobile is filtered to this test's tag, so other customers matching the number
        // do not affect the check.
        assertEquals(listOf("$tag two"), runBlocking { api.customers("9111100002", 1) }.data().items.filter { it.name.startsWith(tag) }.map { it.name })
        assertTrue(runBlocking { api.customers(tag, 2) }.data().items.isEmpty())
    }

    @Test
    fun editorAddsAndEditsACustomerWithAPhotoAndRefusesABlankName() {
        login()
        // A name of only a space counts as blank, and the error comes back from the save.
        assertEquals("name is required", save(null, customerEditorFields(null) + ("name" to " "), customerEditorFields(null)))

        val name = unique("Edited")
        val fields = customerEditorFields(null) + mapOf(
            "name" to name, "mobileNo" to "9222200001", "address" to "1 Main Road", "state" to "Kerala",
            "group" to "Wholesale", "gstNo" to "32ABCDE1234F1Z5", "adharNo" to "123412341234", "openingBalance" to "150",
        )
        assertNull(save(null, fields, customerEditorFields(null), AttachmentFile(png, "image/png", "face.png")))
        val created = runBlocking { api.customers(name, 1) }.data().items.single()
        assertEquals(listOf("9222200001", "1 Main Road", "Kerala", "Wholesale", "32ABCDE1234F1Z5", "123412341234"),
            listOf(created.mobileNo, created.address, created.state, created.group, created.gstNo, created.adharNo))
        assertEquals(150.0, created.openingBalance)
        assertNotNull(created.photo)

        // An edit sends only what changed, never the opening balance; the photo can be removed.
        val original = customerEditorFields(created)
        // Trace: the mobile changes, gstNo is cleared to null on the server and the photo is
        // removed. The opening balance stays 150 even though the form sends 999.
        assertNull(save(created.id, original + mapOf("mobileNo" to "9222200009", "gstNo" to "", "openingBalance" to "999"), original, removePhoto = true))
        val edited = runBlocking { api.customer(created.id) }.data()
        assertEquals("9222200009", edited.mobileNo)
        assertNull(edited.gstNo)
        assertNull(edited.photo)
        assertEquals(150.0, edited.openingBalance)
    }

    @Test
    fun profileShowsTheCustomerWithThePhotoServedByTheStandIn() {
        login()
        val name = unique("Profile")
        assertNull(save(null, customerEditorFields(null) + ("name" to name), customerEditorFields(null), AttachmentFile(png, "image/png", "p.png")))
        val id = runBlocking { api.customers(name, 1) }.data().items.single().id
        val customer = runBlocking { api.customer(id) }.data()
        assertEquals(name, customer.name)
        // customerPhotoUrl turns the stored photo value into a URL, which is fetched with the
        // graph's client.
        val url = assertNotNull(customerPhotoUrl(customer.photo))
        assertContentEquals(png, runBlocking { graph.get<HttpClient>().get(url).readRawBytes() })
    }

    @Test
    fun outstandingCustomersCarryTheLedgerBalanceWithItsSign() {
        login()
        val owes = addCustomer(unique("Owes"), openingBalance = "100")
        val owed = addCustomer(unique("Owed"))
        val settled = addCustomer(unique("Settled"))
        runBlocking {
            repository.createLedgerEntry(owes.id, LedgerEntryRequest("you_gave", 50.0)).data()
            repository.createLedgerEntry(owed.id, LedgerEntryRequest("you_got", 80.0)).data()
        }
        // The view model is created after the entries, so its first load already includes them.
        val state = viewModel().uiState.value
        val balances = state.outstandingCustomers.associate { it.customerId to it.balance }
        // Opening balance and "you gave" raise what the customer owes; "you got" lowers it.
        assertEquals(150.0, balances[owes.id])
        assertEquals(-80.0, balances[owed.id])
        // Settled accounts are listed too ("All customer accounts, including settled balances").
        assertEquals(0.0, balances[settled.id])
    }

    @Test
    fun statementLoadsTheLedgerWithRunningBalancesAndARangeOpeningAndClosing() {
        login()
        val customer = addCustomer(unique("Statement"), openingBalance = "100")
        val today = LocalDate.now()
        runBlocking {
            repository.createLedgerEntry(customer.id, LedgerEntryRequest("you_gave", 40.0, date = today.minusDays(10).toString())).data()
            repository.createLedgerEntry(customer.id, LedgerEntryRequest("you_got", 30.0, date = today.minusDays(5).toString())).data()
            repository.createLedgerEntry(customer.id, LedgerEntryRequest("you_gave", 25.0, date = today.minusDays(1).toString())).data()
        }
        val viewModel = viewModel()
        viewModel.loadCustomerLedger(customer.id)
        val ledger = viewModel.awaitState { it.selectedLedger?.customer?.id == customer.id && !it.isLedgerLoading }.selectedLedger!!
        assertEquals(135.0, ledger.balance)
        // Newest first, each with the balance after it.
        assertEquals(listOf(135.0, 110.0, 140.0, 100.0), ledger.entries.map { it.runningBalance })
        assertEquals("opening_balance", ledger.entries.last().type)

        val range = statementRange(ledger.entries, today.minusDays(6).toString(), today.minusDays(2).toString())
        assertEquals(140.0, range.opening)
        assertEquals(0.0, range.debit)
        assertEquals(30.0, range.credit)
        assertEquals(110.0, range.closing)
        assertEquals(30.0, range.cashIn)
        assertEquals(135.0, statementRange(ledger.entries, "", "").closing)
    }

    @Test
    fun youGaveWithTwoPhotosChangesTheBalanceAndAZeroAmountIsRefused() {
        login()
        val customer = addCustomer(unique("Entry"))
        val viewModel = viewModel()
        viewModel.loadCustomerLedger(customer.id)
        viewModel.awaitState { it.selectedLedger?.customer?.id == customer.id }
        val photos = listOf(AttachmentFile(png, "image/png", "a.png"), AttachmentFile(png, "image/png", "b.png"))
        var cleared = false
        // Passes type, amount, note, today's date, a reference string and both photos; the
        // trailing lambda runs once the entry is saved.
        viewModel.createLedgerEntryAndReload(customer.id, LedgerEntryRequest("you_gave", 75.0, "Advance", LocalDate.now().toString(), "payment-1", photos)) { cleared = true }
        val ledger = viewModel.awaitState { !it.isSaving && it.selectedLedger?.entries?.isNotEmpty() == true }.selectedLedger!!
        assertTrue(cleared)
        assertEquals(75.0, ledger.balance)
        val entry = ledger.entries.single()
        assertEquals(2, entry.photos.size)
        // The second photo is fetched by its own id and must match the uploaded bytes.
        assertContentEquals(png, runBlocking { repository.getLedgerPhoto(customer.id, entry.id, entry.photos[1].id) }.data())

        viewModel.createLedgerEntryAndReload(customer.id, LedgerEntryRequest("you_got", 0.0))
        assertEquals("amount must be greater than 0", viewModel.awaitState { !it.isSaving && it.error != null }.error)
        assertEquals(75.0, runBlocking { repository.getCustomerLedger(customer.id) }.data().balance)
    }

    @Test
    fun statementPdfLandsInDownloadsWithTheCustomerAndEntries() {
        login()
        val name = unique("Pdf Customer")
        val customer = addCustomer(name, openingBalance = "20")
        runBlocking { repository.createLedgerEntry(customer.id, LedgerEntryRequest("you_got", 12.0, "Paid at counter")).data() }
        val ledger = runBlocking { repository.getCustomerLedger(customer.id) }.data()
        val range = statementRange(ledger.entries, "", "")
        // The net change passed is closing minus opening over the full range; the two empty
        // MutableState arguments stay blank.
        val payload = buildDocumentPayload(ledger, session.prefs, range.debit, range.credit, range.closing - range.opening, range.entries, mutableStateOf(""), mutableStateOf(""))

        val home = Files.createTempDirectory("i7-home").toFile()
        val previous = System.getProperty("user.home")
        System.setProperty("user.home", home.path)
        try {
            val result = OutstandingLedgerDocumentManager().downloadPdf(payload)
            assertNull(result.error)
            // The file name is Outstanding_ followed by the customer name with spaces turned into
            // underscores, placed in the Downloads folder.
            val file = File(home, "Downloads/Outstanding_${name.replace(" ", "_")}.pdf")
            assertEquals("Statement downloaded to ${file.absolutePath}", result.message)
            // PDFBox extracts the text, which must hold the name, the entry note, the payment
            // label and the opening balance row.
            val text = Loader.loadPDF(file).use { PDFTextStripper().getText(it) }
            assertTrue(name in text, text)
            assertTrue("Paid at" in text && "Payment received" in text, text)
            assertTrue("Opening balance" in text, text)
        } finally {
            System.setProperty("user.home", previous)
            home.deleteRecursively()
        }
    }

    @Test
    fun markingADefaulterFromTheStatementAddsTheDefaulterForTheBalanceDue() {
        login()
        val customer = addCustomer(unique("Defaulter"), openingBalance = "340", mobile = "9333300001")
        val viewModel = viewModel()
        viewModel.loadCustomerLedger(customer.id)
        val ledger = viewModel.awaitState { it.selectedLedger?.customer?.id == customer.id }.selectedLedger!!
        viewModel.markDefaulter(ledger)
        val marked = viewModel.awaitState { it.markingDefaulterCustomerId == null && customer.id in it.customerDefaulters }
        assertNull(marked.defaulterActionError)
        val defaulter = marked.customerDefaulters.getValue(customer.id)
        val listed = runBlocking { graph.get<DefaulterRepository>().listDefaulters("all", 1) }.data()
        assertTrue(listed.any { it.id == defaulter.id && it.name == customer.name })
    }
}
