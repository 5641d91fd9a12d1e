/*
 * Tests for the demand, expense and staff forms and for the day book, driven through
 * BusinessViewModel the way the screens drive it. Each test logs the seed owner in through one
 * Koin graph, takes the view model from another graph built on the same session, and waits until
 * its first load has produced a report. The tests never sleep: awaitState collects uiState until a
 * predicate matches, and gives up after ten seconds. Baselines come from the report, so each check
 * is of the change a new record causes; refused input is checked through the error text left in
 * the state.
 */
package com.welsalia.rensaren.operations

import com.welsalia.rensaren.Session
import com.welsalia.rensaren.StandIn
import com.welsalia.rensaren.data.model.BillItemRequest
import com.welsalia.rensaren.data.model.BillRequest
import com.welsalia.rensaren.data.model.CustomerRequest
import com.welsalia.rensaren.data.model.DemandRequest
import com.welsalia.rensaren.data.model.ExpenseRequest
import com.welsalia.rensaren.data.model.LedgerEntryRequest
import com.welsalia.rensaren.data.model.LoginRequest
import com.welsalia.rensaren.data.model.ProductRequest
import com.welsalia.rensaren.data.model.StaffRequest
import com.welsalia.rensaren.data.repository.AuthRepository
import com.welsalia.rensaren.data.repository.BusinessRepository
import com.welsalia.rensaren.di.businessModule
import com.welsalia.rensaren.presentation.screens.business.BusinessUiState
import com.welsalia.rensaren.presentation.screens.business.BusinessViewModel
import com.welsalia.rensaren.util.BusinessViewModels
import com.welsalia.rensaren.util.Result
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.koin.core.Koin
import org.koin.dsl.koinApplication

/**
 * Demand, expenses and salary records, recorded as their forms do through BusinessViewModel, and
 * the day book DayBookContent loads.
 */
class OperationsTest {
    /**
     * A new Session for each test, closed by endSession after each test.
     */
    private val session = Session()

    @AfterTest
    fun endSession() { session.end() }

    /**
     * Every call builds a separate Koin application over the same session objects; the login graph
     * and the view model graph are different instances.
     */
    private fun graph(): Koin = koinApplication {
        modules(businessModule(session.prefs, session.context, session.sessions, BusinessViewModels()))
    }.koin

    /** The seed owner's view model, once its first load is done. */
    private fun ownerViewModel(): BusinessViewModel {
        assertIs<Result.Success<*>>(runBlocking { graph().get<AuthRepository>().login(LoginRequest(StandIn.PHONE, StandIn.PASSWORD)) })
        return graph().get<BusinessViewModel>().also { it.awaitState { s -> !s.isLoading && s.report != null } }
    }

    /**
     * Returns the first state on uiState that matches; if none matches within 10 000 ms,
     * withTimeout throws and the test fails instead of hanging.
     */
    private fun BusinessViewModel.awaitState(until: (BusinessUiState) -> Boolean): BusinessUiState =
        runBlocking { withTimeout(10_000) { uiState.first(until) } }

    private fun unique(prefix: String) = "$prefix ${System.nanoTime()}"

    @Test
    fun demandJoinsTheQueueAndABlankProductIsRefused() {
        val viewModel = ownerViewModel()
        val name = unique("Basmati rice")
        var cleared = false
        // The trailing lambda is the form's on-success callback; the test records that it ran.
        viewModel.createDemand(DemandRequest(productName = name, expectedQuantity = 3, customerName = "Asha")) { cleared = true }

        val item = viewModel.awaitState { s -> s.demand.any { it.productName == name } }.demand.first { it.productName == name }
        // The callback has run by the time the new demand shows up in the state.
        assertTrue(cleared)
        assertEquals(3 to "Asha", item.expectedQuantity to item.customerName)
        assertEquals("open", item.status)

        // The callback here would reset cleared to false, so cleared staying true at the next
        // check shows it did not run for the blank name.
        viewModel.createDemand(DemandRequest(productName = "  ")) { cleared = false }
        assertEquals("productName is required", viewModel.awaitState { it.error != null }.error)
        assertTrue(cleared)
    }

    @Test
    fun expensesAreListedAndCountedButNeedATitleAndAnAmount() {
        val viewModel = ownerViewModel()
        // Baseline for the report's expense total before the new expense is added.
        val totalBefore = viewModel.uiState.value.report!!.expenses.total
        val title = unique("Shop tea")
        viewModel.createExpense(ExpenseRequest(title = title, category = "Pantry", amount = 120.5, paymentMode = "upi"))

        // The wait also requires that loading has stopped, so the report read next is the
        // refreshed one.
        val after = viewModel.awaitState { s -> s.expenses.any { it.title == title } && !s.isLoading }
        val expense = after.expenses.first { it.title == title }
        assertEquals(Triple("Pantry", 120.5, "upi"), Triple(expense.category, expense.amount, expense.paymentMode))
        // The total must rise by exactly 120.5; the 0.001 delta allows for floating point error.
        assertEquals(totalBefore + 120.5, after.report!!.expenses.total, 0.001)

        // A title of one space counts as blank.
        viewModel.createExpense(ExpenseRequest(title = " ", category = "Pantry", amount = 10.0))
        assertEquals("title is required", viewModel.awaitState { it.error != null }.error)
        // Without clearing, awaitState could match the earlier error still in the state and return
        // the wrong message.
        viewModel.clearMessage()
        // Category is blank and amount is zero, but the error is about the amount.
        viewModel.createExpense(ExpenseRequest(title = "Free", category = "", amount = 0.0))
        assertEquals("amount must be greater than 0", viewModel.awaitState { it.error != null }.error)
    }

    @Test
    fun salaryRecordsAreListedAndTheirSalariesCounted() {
        val viewModel = ownerViewModel()
        // Baseline for the monthly staff salary in the report.
        val salariesBefore = viewModel.uiState.value.report!!.expenses.staffSalaryMonthly
        val name = unique("Ravi Kumar")
        viewModel.createStaff(StaffRequest(name = name, phone = "9876512345", role = "Helper", salary = 9000.0))

        val after = viewModel.awaitState { s -> s.staff.any { it.name == name } && !s.isLoading }
        val record = after.staff.first { it.name == name }
        // A new staff record is "active" without the request saying so.
        assertEquals(listOf("9876512345", "Helper", "active"), listOf(record.phone, record.role, record.status))
        assertEquals(9000.0, record.salary)
        assertEquals(salariesBefore + 9000.0, after.report!!.expenses.staffSalaryMonthly, 0.001)

        // A five-digit phone is refused with the mobile number message.
        viewModel.createStaff(StaffRequest(name = unique("Asha"), phone = "12345", salary = 100.0))
        assertEquals("Enter a valid 10-digit mobile number.", viewModel.awaitState { it.error != null }.error)
    }

    @Test
    fun dayBookGroupsTheRangeByDateAndTotalsEachType() {
        val viewModel = ownerViewModel()
        val repository = graph().get<BusinessRepository>()
        // The cast throws ClassCastException if the call did not succeed.
        val customer = (runBlocking { repository.createCustomer(CustomerRequest(name = unique("Day book customer"))) } as Result.Success).data
        val product = (runBlocking {
            repository.createProduct(ProductRequest(name = unique("Day book item"), price = 50.0, salePrice = 50.0, previousStock = 100))
        } as Result.Success).data
        // Bills dated in a past range of their own, as the bill editor sends a picked date.
        fun bill(type: String, quantity: Int, unitPrice: Double, date: String) = (runBlocking {
            repository.createBill(
                BillRequest(customer.id, type, "cash", items = listOf(BillItemRequest(product.id, quantity, unitPrice)), date = date)
            )
        } as Result.Success).data
        // Sales inside the range: 2 × 50 = 100 on 03-01 and 1 × 50 = 50 on 03-02.
        bill("sale", 2, 50.0, "2021-03-01")
        bill("sale", 1, 50.0, "2021-03-02")
        bill("purchase", 1, 80.0, "2021-03-02")
        // This bill is deleted at its version straight away, so the day book must leave it out.
        val cancelled = bill("sale", 1, 10.0, "2021-03-02")
        assertIs<Result.Success<*>>(runBlocking { repository.deleteBill(cancelled.id, cancelled.version) })
        // Dated after the 03-03 end of the range, so it is excluded.
        bill("sale", 1, 999.0, "2021-03-05")
        viewModel.createLedgerEntry(customer.id, LedgerEntryRequest(type = "credit_note", amount = 30.0, note = "Damaged", date = "2021-03-02"))
        // Waits for the ledger entry to be stored before the day book is loaded.
        viewModel.awaitState { it.message == "Transaction added" }

        viewModel.loadDayBook("2021-03-01", "2021-03-03")
        // The wait also checks the start date, so an earlier day book still in the state isn't
        // taken by mistake.
        val book = viewModel.awaitState { it.dayBook?.start == "2021-03-01" && !it.isDayBookLoading }.dayBook!!

        // The deleted bill, the bill after the range and the ledger entries bills made are left out.
        assertEquals(4 to 260.0, book.summary.totalEntries to book.summary.totalAmount)
        assertEquals(2 to 150.0, book.summary.sale.count to book.summary.sale.amount)
        assertEquals(1 to 80.0, book.summary.purchase.count to book.summary.purchase.amount)
        assertEquals(1 to 30.0, book.summary.creditNote.count to book.summary.creditNote.amount)
        assertEquals(0, book.summary.saleReturn.count + book.summary.purchaseReturn.count + book.summary.debitNote.count)

        // MobileDayBookContent and DayBookEntriesLambda group by the date part of createdAt, in
        // list order: the newest day comes first.
        val groups = book.entries.groupBy { it.createdAt?.take(10) ?: "unknown" }
        assertEquals(listOf("2021-03-02", "2021-03-01"), groups.keys.toList())
        // Within a day the entries keep their list order: both bills, then the credit note.
        assertEquals(listOf("sale", "purchase", "credit_note"), groups.getValue("2021-03-02").map { it.type })
        // A note opens its ledger entry (it has a customer), a bill opens the bill.
        val note = groups.getValue("2021-03-02").last()
        // The credit note's source is "ledger" and it carries the customer id and its note.
        assertEquals(Triple("ledger", customer.id, "Damaged"), Triple(note.source, note.customerId, note.note))
        assertEquals("bill", groups.getValue("2021-03-01").single().source)
    }
}
