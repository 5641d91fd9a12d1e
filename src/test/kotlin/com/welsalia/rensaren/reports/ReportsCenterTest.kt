/*
 * Drives the reports center against the server, calling the same functions the screen calls:
 * generateReport, cancelReportRun, exportReport and OpenReportRowAction. Each test logs the seed
 * owner in through one Koin business graph, builds a second graph for the rest of the test, and
 * seeds its own customers, ledger entries or expenses under a nanoTime tag. Generating a run has
 * two waits: generate blocks until the creating state drops, and settled polls the run's status
 * until it leaves queued and running. Only after that are rows, summaries or exports read. The
 * session is ended after each test, and the export test also ends it partway through to check the
 * logged-out download.
 */
package com.welsalia.rensaren.reports

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.mutableStateOf
import com.welsalia.rensaren.Session
import com.welsalia.rensaren.StandIn
import com.welsalia.rensaren.data.model.CustomerModel
import com.welsalia.rensaren.data.model.ExpenseRequest
import com.welsalia.rensaren.data.model.LedgerEntryRequest
import com.welsalia.rensaren.data.model.LoginRequest
import com.welsalia.rensaren.data.model.ReportExport
import com.welsalia.rensaren.data.model.ReportFilters
import com.welsalia.rensaren.data.model.ReportPage
import com.welsalia.rensaren.data.model.ReportRow
import com.welsalia.rensaren.data.model.ReportRun
import com.welsalia.rensaren.data.model.ReportSource
import com.welsalia.rensaren.data.model.applicable
import com.welsalia.rensaren.data.remote.ManagementApi
import com.welsalia.rensaren.data.remote.ReportsApi
import com.welsalia.rensaren.data.repository.AuthRepository
import com.welsalia.rensaren.data.repository.BusinessRepository
import com.welsalia.rensaren.di.businessModule
import com.welsalia.rensaren.presentation.screens.business.OpenReportRowAction
import com.welsalia.rensaren.presentation.screens.business.cancelReportRun
import com.welsalia.rensaren.presentation.screens.business.exportReport
import com.welsalia.rensaren.presentation.screens.business.generateReport
import com.welsalia.rensaren.presentation.screens.business.reportFilterDescription
import com.welsalia.rensaren.presentation.util.ReportFileManager
import com.welsalia.rensaren.util.BusinessViewModels
import com.welsalia.rensaren.util.Result
import io.ktor.client.HttpClient
import java.io.File
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.koin.core.Koin
import org.koin.dsl.koinApplication

class ReportsCenterTest {
    /**
     * Supplies prefs, context, sessions and the HTTP client that every graph is built from;
     * endSession closes it after each test.
     */
    private val session = Session()

    @AfterTest
    fun endSession() { session.end() }

    /**
     * Each call builds a brand-new Koin application over the same session objects, so no graph
     * state carries over between calls.
     */
    private fun newGraph(): Koin =
        koinApplication { modules(businessModule(session.prefs, session.context, session.sessions, BusinessViewModels())) }.koin

    /** The business graph of the logged-in session (its client carries the session's token). */
    private lateinit var graph: Koin

    /** Logs the seed owner in and gives the ReportsApi the reports center injects. */
    private fun login(): ReportsApi {
        // The login runs on a throwaway graph. The graph kept on the next line is built only once
        // login has succeeded, and customer, entry and generate all depend on it, so login must
        // come first in every test.
        assertIs<Result.Success<*>>(runBlocking { newGraph().get<AuthRepository>().login(LoginRequest(StandIn.PHONE, StandIn.PASSWORD)) })
        graph = newGraph()
        return graph.get()
    }

    /**
     * Unwraps a Success or fails the test with the whole Result in the message. A Success whose
     * data is null also fails, because of the elvis.
     */
    private fun <T> Result<T>.ok(): T = (this as? Result.Success<T>)?.data ?: error("expected success, got $this")

    /**
     * Creates a customer with the given name and group through the logged-in graph's client and
     * returns the saved model, whose id the filters use.
     */
    private fun customer(name: String, group: String): CustomerModel =
        runBlocking { ManagementApi(graph.get<HttpClient>()).saveCustomer(null, mapOf("name" to name, "group" to group), null) }.ok()

    /**
     * Records one ledger entry of the given type and amount for the customer, with the note
     * "report test".
     */
    private fun entry(customerId: String, type: String, amount: Double) =
        runBlocking { graph.get<BusinessRepository>().createLedgerEntry(customerId, LedgerEntryRequest(type, amount, "report test")) }.ok()

    /** The center's state holders, as ReportsCenterContent keeps them. */
    private class Center {
        // Each field is one of the states that generateReport reads or writes, and it is passed to
        // generateReport in the same order.
        val creating = mutableStateOf(false)
        val exporting = mutableStateOf(false)
        val revision = mutableStateOf(0L)
        val error = mutableStateOf<String?>(null)
        val message = mutableStateOf<String?>(null)
        val snapshot = mutableStateOf(0L)
        val run = mutableStateOf<ReportRun?>(null)
        val rows = mutableStateOf(ReportPage())
        // Starts at 3, not 1, so the assertion after generating proves that a new run resets the
        // center to the first page.
        val page = mutableStateOf(3)
        val runId = mutableStateOf<String?>(null)
        // Starts true so the test can see generateReport collapse the filters to false.
        val expanded = mutableStateOf(true)
    }

    /** Runs [filters] as the Preview button does and waits for the new run's id. */
    private fun Center.generate(api: ReportsApi, filters: ReportFilters): String = runBlocking {
        // The previous run id is kept so the last line can prove generateReport stored a new id
        // rather than leaving the old one.
        val before = runId.value
        // Filters go through applicable() as the Preview button sends them. The Default-dispatcher
        // scope runs the work off the runBlocking thread, which is what lets the loop below poll
        // the creating state.
        generateReport(null, CoroutineScope(Dispatchers.Default), creating, exporting, revision, api, filters.applicable(), LazyListState(), error, message, snapshot, run, rows, page, runId, expanded)
        // Checks every 20 ms for up to 10 s. A timeout throws and fails the test.
        withTimeout(10_000) { while (creating.value) delay(20) }
        // A start that failed would leave a message in error. The !! then fails the test if no run
        // id was stored.
        assertNull(error.value)
        runId.value!!.also { assertTrue(it != before) }
    }

    /** Polls the run's status until it settles, as the center does. */
    private fun ReportsApi.settled(id: String): ReportRun = runBlocking {
        withTimeout(10_000) {
            // Re-reads the status every 100 ms while it is queued or running, within a 10 s limit.
            // The first other status, such as ready or cancelled, is returned as is.
            var run = status(id).ok()
            while (run.status in listOf("queued", "running")) { delay(100); run = status(id).ok() }
            run
        }
    }

    @Test
    fun runsAReportPollsItAndPagesSortedRowsWithColumnsAndSummary() {
        val api = login()
        // The nanoTime tag keeps customer names unique on a server shared by repeated runs.
        val tag = "Report ${System.nanoTime()}"
        val a = customer("$tag A", "Food")
        // Two you_got entries, 200 + 75, give the 275.0 "received" total, and the one you_gave
        // entry gives the 50.0 "paid" total checked below.
        entry(a.id, "you_got", 200.0)
        entry(a.id, "you_gave", 50.0)
        entry(a.id, "you_got", 75.0)
        val center = Center()
        // statuses is set on purpose for a payments report, so the run's echoed filters can show
        // that it was dropped.
        val id = center.generate(api, ReportFilters(kind = "payments", customerIds = listOf(a.id), statuses = listOf("paid")))
        // A new run starts on the first page, closes the filters and waits for its status.
        assertEquals(1, center.page.value)
        assertEquals(false, center.expanded.value)
        // Right after generation the run is expected to be still running, before settled waits it
        // out.
        assertEquals("running", runBlocking { api.status(id) }.ok().status)

        val run = api.settled(id)
        assertEquals("ready", run.status)
        assertEquals(3, run.count)
        // The run echoes the filters it applied: statuses do not apply to payments.
        assertEquals(ReportFilters(kind = "payments", customerIds = listOf(a.id)), run.filters)
        assertEquals(listOf("date", "party", "type", "mode", "status", "amount", "reference", "note"), run.columns.map { it.key })
        assertEquals(mapOf("received" to 275.0, "paid" to 50.0), run.summary)

        // Page 1 sorted by amount, descending. Cells come back as two-decimal strings, so 200, 75
        // and 50 read "200.00", "75.00" and "50.00".
        val page = runBlocking { api.rows(id, 1, "amount", "desc") }.ok()
        assertEquals(listOf("200.00", "75.00", "50.00"), page.rows.map { it.cells["amount"] })
        // Only the kind "ledger" and the customer id are fixed; the entry id is taken from the row
        // itself.
        assertEquals(ReportSource("ledger", page.rows.first().source.id, a.id), page.rows.first().source)
        assertEquals(3, page.count)
        assertEquals(1, page.pages)
        // One customer id in the filters gives the text "1 parties".
        assertEquals("1 parties", reportFilterDescription(run.filters))
    }

    @Test
    fun aGroupFilterNarrowsTheOutstandingRows() {
        val api = login()
        val tag = "Narrow ${System.nanoTime()}"
        val food = customer("$tag food", "Food $tag")
        val tools = customer("$tag tools", "Tools")
        entry(food.id, "you_gave", 120.0)
        entry(tools.id, "you_gave", 80.0)
        // With no group filter, both customers' balances appear, so the count is 2.
        val all = Center().generate(api, ReportFilters(customerIds = listOf(food.id, tools.id)))
        assertEquals(2, api.settled(all).count)

        // The group is sent with surrounding spaces, and the run still keeps only the Food
        // customer.
        val narrowed = Center().generate(api, ReportFilters(customerIds = listOf(food.id, tools.id), group = " Food $tag "))
        val run = api.settled(narrowed)
        val rows = runBlocking { api.rows(narrowed, 1, "closing", "asc") }.ok().rows
        assertEquals(listOf("$tag food"), rows.map { it.cells["party"] })
        assertEquals("120.00", rows.single().cells["closing"])
        assertEquals(ReportSource("customer", food.id, food.id), rows.single().source)
        // The 120 given to the Food customer shows as receivable. The tools customer's 80 is
        // filtered out, so payable is 0.0.
        assertEquals(mapOf("receivable" to 120.0, "payable" to 0.0), run.summary)
    }

    @Test
    fun applicableKeepsOnlyTheFiltersOfEachKind() {
        // Every filter is set so that kept can report which of them survive applicable() for each
        // kind.
        val everything = ReportFilters(
            customerIds = listOf("c"), types = listOf("sale"), modes = listOf("cash"), statuses = listOf("paid"),
            registration = "registered", gstRates = listOf(5.0), state = "Kerala", search = "x", groups = listOf(" Food ", "food"),
            includeUngrouped = true, minAmount = 1.0, dateBasis = "updated",
        )
        // Lists the filters still set after applicable() for a kind. Groups count only if
        // includeUngrouped survives with them. For every kind checked, search must be cleared and
        // minAmount must stay 1.0.
        fun kept(kind: String) = everything.copy(kind = kind).applicable().let { f ->
            listOfNotNull(
                "customers".takeIf { f.customerIds.isNotEmpty() }, "types".takeIf { f.types.isNotEmpty() },
                "modes".takeIf { f.modes.isNotEmpty() }, "statuses".takeIf { f.statuses.isNotEmpty() },
                "registration".takeIf { f.registration != "all" }, "rates".takeIf { f.gstRates.isNotEmpty() },
                "state".takeIf { f.state.isNotEmpty() }, "groups".takeIf { f.groups.isNotEmpty() && f.includeUngrouped },
                "dateBasis".takeIf { f.dateBasis != "added" },
            ).also { assertEquals("", f.search); assertEquals(1.0, f.minAmount) }
        }
        // sales, purchase and all keep the same eight filters; only dateBasis is reset for them.
        assertEquals(listOf("customers", "types", "modes", "statuses", "registration", "rates", "state", "groups"), kept("sales"))
        assertEquals(kept("sales"), kept("purchase"))
        assertEquals(kept("sales"), kept("all"))
        assertEquals(listOf("customers", "types", "registration", "rates", "state", "groups"), kept("gst"))
        assertEquals(listOf("customers", "types", "modes", "state", "groups"), kept("payments"))
        assertEquals(listOf("modes"), kept("expenses"))
        // defaulters keep statuses and the dateBasis of "updated", and clear the rest.
        assertEquals(listOf("statuses", "dateBasis"), kept("defaulters"))
        assertEquals(listOf("customers", "state", "groups"), kept("outstanding"))
        // With the default kind, " Food " and "food" are trimmed and lower-cased into the single
        // group "food".
        assertEquals(listOf("food"), everything.applicable().groups)
    }

    @Test
    fun openingARowOpensItsSourceUnlessExportingAndShowsOtherRowsInPlace() {
        val opened = mutableListOf<ReportSource>()
        val exporting = mutableStateOf(false)
        val selected = mutableStateOf<ReportRow?>(null)
        val ledger = ReportRow("r1", mapOf("party" to "A"), ReportSource("ledger", "e1", "c1"))
        val expense = ReportRow("r2", mapOf("reference" to "Rent"), ReportSource("expense", "x1"))
        // A ledger row is passed to the open callback. The expense row on the next line is not
        // opened; it becomes the selected row shown in place.
        OpenReportRowAction(ledger, { opened += it }, exporting, selected)()
        OpenReportRowAction(expense, { opened += it }, exporting, selected)()
        assertEquals(listOf(ledger.source), opened)
        assertEquals(expense, selected.value)
        // While an export is in progress, opening a ledger row does nothing, so opened stays at
        // one entry.
        exporting.value = true
        OpenReportRowAction(ledger, { opened += it }, exporting, selected)()
        assertEquals(1, opened.size)
    }

    @Test
    fun cancellingARunInProgressAndANewRunCancelsThePreviousOne() {
        val api = login()
        val center = Center()
        val first = center.generate(api, ReportFilters(kind = "expenses"))
        val reload = mutableStateOf(0)
        // Cancelling bumps the reload counter once, from 0 to 1.
        runBlocking { cancelReportRun(api, first, reload) }
        assertEquals(1, reload.value)
        assertEquals("cancelled", api.settled(first).status)
        val rows = runBlocking { api.rows(first, 1, "date", "asc") }
        // Once a run is cancelled, asking for its rows answers 409.
        assertEquals(409, assertIs<Result.Error>(rows).code)

        val second = center.generate(api, ReportFilters(kind = "expenses"))
        // Starting a third run while the second is still going cancels the second, and the third
        // goes on to ready.
        val third = center.generate(api, ReportFilters(kind = "expenses", modes = listOf("upi")))
        assertEquals("cancelled", api.settled(second).status)
        assertEquals("ready", api.settled(third).status)
    }

    @Test
    fun exportsCsvAndPdfFromTheRunsRowsAndDownloadsTellExpiredFromLoggedOut() {
        val api = login()
        val repository = graph.get<BusinessRepository>()
        val title = "Export ${System.nanoTime()}"
        // The category contains a comma, so the CSV must quote it; the assertion below looks for
        // "Rent, shop" in quotes.
        runBlocking { repository.createExpense(ExpenseRequest(title, "Rent, shop", 1500.0, "bank")) }.ok()
        val center = Center()
        // Setting both the minimum and the maximum amount to 1500 keeps only expenses of exactly
        // that amount.
        val id = center.generate(api, ReportFilters(kind = "expenses", modes = listOf("bank"), minAmount = 1500.0, maxAmount = 1500.0))
        api.settled(id)
        val work = mutableStateOf<ReportExport?>(null)

        // On success exportReport returns a message that ends in " saved to " and the file path,
        // which is read back from after that marker. workState is left holding the export's status
        // and file name.
        val saved = runBlocking { exportReport(api, ReportFileManager(), id, "csv", share = true, workState = work) }.ok()
        val csv = File(assertNotNull(saved).substringAfter(" saved to ")).readText().lines()
        assertEquals("Date,Expense,Category,Mode,Amount", csv.first())
        assertTrue(csv.any { it.endsWith(",$title,\"Rent, shop\",bank,1500.00") }, csv.toString())
        assertEquals("ready", work.value?.status)
        assertTrue(work.value?.fileName.orEmpty().endsWith(".csv"))

        val pdf = runBlocking { exportReport(api, ReportFileManager(), id, "pdf", share = true, workState = work) }.ok()
        // A PDF file begins with the four bytes "%PDF".
        assertEquals("%PDF", File(pdf!!.substringAfter(" saved to ")).readBytes().take(4).toByteArray().decodeToString())

        // A cancelled run's export is gone; a logged-out session is told to log in again.
        runBlocking { api.cancel(id) }
        // Downloading the last export of a cancelled run gives the expired message, not a file.
        val expired = runBlocking { api.download(id, work.value!!) }
        assertEquals("Report expired. Generate a new preview.", assertIs<Result.Error>(expired).message)
        // Ending the session logs it out, so the same download then fails with 401 and the
        // log-in-again message.
        session.end()
        val loggedOut = runBlocking { api.download(id, work.value!!) }
        assertEquals(401, assertIs<Result.Error>(loggedOut).code)
        assertEquals("Session expired. Please log in again.", loggedOut.message)
    }
}
