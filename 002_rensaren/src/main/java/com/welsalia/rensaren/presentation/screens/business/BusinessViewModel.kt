/*
 * Holds the business screens' state in one BusinessUiState flow and turns user actions into
 * repository calls. Each action first sets a flag such as isSaving, isLedgerLoading or
 * isDayBookLoading. It then launches a coroutine in viewModelScope and writes the outcome back as
 * a copy of the latest state value. Most writes go through save, which posts a success message and
 * then calls refresh, so the eight lists and the report reload after each change. Construction
 * runs a refresh and then follows the shared revision counter. Result cases other than Success and
 * Error only clear the matching flag.
 */
package com.welsalia.rensaren.presentation.screens.business

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welsalia.rensaren.data.model.AddDefaulterRequest
import com.welsalia.rensaren.data.model.AttachmentFile
import com.welsalia.rensaren.data.model.BillItemRequest
import com.welsalia.rensaren.data.model.BillRequest
import com.welsalia.rensaren.data.model.CustomerLedgerModel
import com.welsalia.rensaren.data.model.CustomerModel
import com.welsalia.rensaren.data.model.CustomerRequest
import com.welsalia.rensaren.data.model.DemandRequest
import com.welsalia.rensaren.data.model.ExpenseRequest
import com.welsalia.rensaren.data.model.LedgerEntryRequest
import com.welsalia.rensaren.data.model.ProductRequest
import com.welsalia.rensaren.data.model.StaffRequest
import com.welsalia.rensaren.data.repository.BusinessRepository
import com.welsalia.rensaren.data.repository.DefaulterRepository
import com.welsalia.rensaren.util.Result
import com.welsalia.rensaren.util.TransactionChanges
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

class BusinessViewModel(
    private val repository: BusinessRepository,
    private val defaulterRepository: DefaulterRepository,
    private val changes: TransactionChanges,
) : ViewModel() {
    // Internal so BusinessViewModel.saveAndReport (BusinessViewModelSave.kt) can report into it.
    internal val _uiState = MutableStateFlow(BusinessUiState())
    /**
     * Every update reads _uiState.value and assigns a copy, so any field not named in that copy
     * keeps its current value.
     */
    val uiState: StateFlow<BusinessUiState> = _uiState.asStateFlow()

    /** The customer picked in the bill editor; read back when a bill is saved. */
    val selectedCustomer: MutableState<CustomerModel?> = mutableStateOf(null)

    init {
        refresh()
        // Bills and ledger entries edited on other screens bump the revision; the lists and the
        // open statement reload then. The current revision is skipped, as refresh just ran.
        viewModelScope.launch {
            changes.revision.drop(1).collect {
                refresh()
                // The statement reloads only while a customer is selected; after
                // clearSelectedLedger the id is null, so a revision bump reloads just the lists.
                _uiState.value.selectedLedgerCustomerId?.let(::loadCustomerLedger)
            }
        }
    }

    fun refresh() {
        // The error is cleared before the loads start, so an earlier failure stays hidden until
        // this run reports its own.
        _uiState.value = _uiState.value.copy(isLoading = true, error = null)
        // The eight calls run one after another in one coroutine. The state is read only after all
        // of them finish, so fields changed meanwhile, such as selectedLedger or message, are
        // kept.
        viewModelScope.launch {
            val products = repository.listProducts()
            val bills = repository.listBills()
            val demand = repository.listDemand()
            val staff = repository.listStaff()
            val customers = repository.listCustomers()
            val outstandingCustomers = repository.listOutstandingCustomers()
            val expenses = repository.listExpenses()
            val report = repository.getReport()
            val current = _uiState.value
            // A failed call keeps that field's previous value rather than blanking it. error shows
            // only the first failure in the listed order: if both bills and report fail, the bills
            // message is the one shown.
            _uiState.value = current.copy(
                products = (products as? Result.Success)?.data ?: current.products,
                bills = (bills as? Result.Success)?.data ?: current.bills,
                demand = (demand as? Result.Success)?.data ?: current.demand,
                staff = (staff as? Result.Success)?.data ?: current.staff,
                customers = (customers as? Result.Success)?.data ?: current.customers,
                outstandingCustomers = (outstandingCustomers as? Result.Success)?.data ?: current.outstandingCustomers,
                expenses = (expenses as? Result.Success)?.data ?: current.expenses,
                report = (report as? Result.Success)?.data ?: current.report,
                isLoading = false,
                error = listOf(products, bills, demand, staff, customers, outstandingCustomers, expenses, report)
                    .filterIsInstance<Result.Error>()
                    .firstOrNull()?.message
            )
        }
    }

    fun createProduct(request: ProductRequest) = save("Product added") { repository.createProduct(request) }
    fun updateProduct(productId: String, request: ProductRequest) = save("Product updated") { repository.updateProduct(productId, request) }
    fun deleteProduct(productId: String) = save("Product deleted") { repository.deleteProduct(productId) }
    /**
     * save is typed by the BillModel that createBill returns, so onSuccess gets the created bill;
     * saveBill reads its id from it.
     */
    fun createBill(request: BillRequest, onSuccess: (com.welsalia.rensaren.data.model.BillModel) -> Unit = {}) = save("Bill generated and stock updated", onSuccess) { repository.createBill(request) }

    /**
     * Builds a bill from the editor's cart and creates it; the cart empties once it is saved and
     * onSaved gets the new bill's id. Unparsable quantities count as 0 and an unparsable rate
     * leaves the product's price to the server; blank text fields are sent as absent.
     */
    internal fun saveBill(
        customer: CustomerModel,
        cart: MutableList<DraftBillRow>,
        billType: String,
        paymentMode: String,
        photo: String?,
        notes: String,
        invoiceNumber: String,
        date: String,
        paidAmount: Double? = null,
        onSaved: (String) -> Unit = {},
    ) {
        val request = BillRequest(
            customerId = customer.id,
            billType = billType,
            paymentMode = paymentMode,
            paidAmount = paidAmount,
            items = cart.map {
                BillItemRequest(
                    product = it.product.id,
                    quantity = it.quantity.toIntOrNull() ?: 0,
                    unitPrice = it.rate.toDoubleOrNull(),
                    companyName = it.company.ifBlank { null },
                    batchNumber = it.batch.ifBlank { null },
                    expiryDate = it.expiry.ifBlank { null },
                )
            },
            customerImage = photo,
            date = date.ifBlank { null },
            billNumber = invoiceNumber.ifBlank { null },
            notes = notes.ifBlank { null },
        )
        // The cart is cleared only on success, so a failed save keeps the rows. Both steps run
        // before isSaving is cleared and before the refresh.
        createBill(request) { cart.clear(); onSaved(it.id) }
    }

    /**
     * Selects the customer at once and marks the ledger loading; the previous statement stays
     * until the new one arrives. isLoading and isSaving are left untouched.
     */
    fun loadCustomerLedger(customerId: String) {
        _uiState.value = _uiState.value.copy(selectedLedgerCustomerId = customerId, isLedgerLoading = true, ledgerError = null)
        viewModelScope.launch {
            // The customer id was stored before the call, so the UI already knows which statement
            // is loading.
            when (val result = repository.getCustomerLedger(customerId)) {
                is Result.Success -> _uiState.value = _uiState.value.copy(selectedLedger = result.data, isLedgerLoading = false)
                is Result.Error -> _uiState.value = _uiState.value.copy(isLedgerLoading = false, ledgerError = result.message)
                else -> _uiState.value = _uiState.value.copy(isLedgerLoading = false)
            }
        }
    }
    fun clearSelectedLedger() {
        _uiState.value = _uiState.value.copy(selectedLedger = null, selectedLedgerCustomerId = null, isLedgerLoading = false, ledgerError = null)
    }

    /**
     * Adds the statement's customer to the defaulter list for the balance they owe. While it runs
     * markingDefaulterCustomerId holds the customer; the new entry lands in customerDefaulters,
     * a failure in defaulterActionError.
     */
    fun markDefaulter(ledger: CustomerLedgerModel) {
        val customer = ledger.customer
        // defaulterActionCustomerId is not reset when the call ends, so a later
        // defaulterActionError can still be matched to this customer. markingDefaulterCustomerId
        // is cleared in every branch.
        _uiState.value = _uiState.value.copy(
            markingDefaulterCustomerId = customer.id,
            defaulterActionCustomerId = customer.id,
            defaulterActionError = null,
        )
        viewModelScope.launch {
            // The phone falls back to an empty string when the customer has none. Both amount
            // fields take the same ledger.balance.
            val result = defaulterRepository.addDefaulter(
                AddDefaulterRequest(
                    name = customer.name,
                    address = customer.address,
                    phone = customer.mobileNo.orEmpty(),
                    aadharNumber = customer.adharNo,
                    panNumber = null,
                    note = "",
                    defaultedAmount = ledger.balance,
                    totalAmountDue = ledger.balance,
                )
            )
            val current = _uiState.value
            _uiState.value = when (result) {
                is Result.Success -> current.copy(
                    markingDefaulterCustomerId = null,
                    customerDefaulters = current.customerDefaulters + (customer.id to result.data),
                )
                is Result.Error -> current.copy(markingDefaulterCustomerId = null, defaulterActionError = result.message)
                else -> current.copy(markingDefaulterCustomerId = null)
            }
        }
    }

    fun clearDefaulterActionError() {
        _uiState.value = _uiState.value.copy(defaulterActionError = null)
    }

    /**
     * The wrapper lambda drops the created entry, since onSuccess takes no argument. Unlike
     * createLedgerEntryAndReload, this does not fetch the statement itself.
     */
    fun createLedgerEntry(customerId: String, request: LedgerEntryRequest, onSuccess: () -> Unit = {}) = save("Transaction added", { onSuccess() }) {
        repository.createLedgerEntry(customerId, request)
    }

    /**
     * onSuccess runs once the entry is saved, before the ledger reload.
     */
    fun createLedgerEntryAndReload(customerId: String, request: LedgerEntryRequest, onSuccess: () -> Unit = {}) {
        // Unlike save, this leaves any earlier message in place until the new one replaces it.
        _uiState.value = _uiState.value.copy(isSaving = true, error = null)
        viewModelScope.launch {
            when (val result = repository.createLedgerEntry(customerId, request)) {
                is Result.Success -> {
                    onSuccess()
                    // If this fetch fails, the old statement stays and no error is reported,
                    // because the entry itself was saved.
                    val ledger = repository.getCustomerLedger(customerId)
                    val current = _uiState.value
                    _uiState.value = current.copy(
                        selectedLedger = (ledger as? Result.Success)?.data ?: current.selectedLedger,
                        isSaving = false,
                        message = "Transaction added"
                    )
                    // refresh runs after the message is set; it clears only error, so "Transaction
                    // added" is kept.
                    refresh()
                }
                is Result.Error -> _uiState.value = _uiState.value.copy(isSaving = false, error = result.message)
                else -> _uiState.value = _uiState.value.copy(isSaving = false)
            }
        }
    }
    /**
     * These four share one pattern: the returned data is dropped and onSuccess runs before
     * isSaving is cleared and before the refresh.
     */
    fun createDemand(request: DemandRequest, onSuccess: () -> Unit = {}) = save("Demand item added", { onSuccess() }) { repository.createDemand(request) }
    fun createStaff(request: StaffRequest, onSuccess: () -> Unit = {}) = save("Staff added", { onSuccess() }) { repository.createStaff(request) }
    fun createCustomer(request: CustomerRequest, onSuccess: () -> Unit = {}) = save("Customer added", { onSuccess() }) { repository.createCustomer(request) }
    fun createExpense(request: ExpenseRequest, onSuccess: () -> Unit = {}) = save("Expense added", { onSuccess() }) { repository.createExpense(request) }
    /**
     * No refresh runs and no message is set. Only the URL of the uploaded file reaches the caller,
     * through onUploaded.
     */
    fun uploadCustomerImage(photoFile: AttachmentFile, onUploaded: (String) -> Unit) {
        _uiState.value = _uiState.value.copy(isSaving = true, error = null)
        viewModelScope.launch {
            when (val result = repository.uploadCustomerImage(photoFile)) {
                is Result.Success -> {
                    // isSaving is cleared before onUploaded runs, so a save started from the
                    // callback can set it again without being overwritten here.
                    _uiState.value = _uiState.value.copy(isSaving = false)
                    onUploaded(result.data.url)
                }
                is Result.Error -> _uiState.value = _uiState.value.copy(isSaving = false, error = result.message)
                else -> _uiState.value = _uiState.value.copy(isSaving = false)
            }
        }
    }
    fun loadDayBook(start: String, end: String) {
        // The requested range is stored at once, so it shows while loading. On failure the range
        // stays updated while dayBook keeps the earlier data.
        _uiState.value = _uiState.value.copy(dayBookStart = start, dayBookEnd = end, isDayBookLoading = true, error = null)
        viewModelScope.launch {
            when (val result = repository.getDayBook(start, end)) {
                is Result.Success -> _uiState.value = _uiState.value.copy(dayBook = result.data, dayBookStart = start, dayBookEnd = end, isDayBookLoading = false)
                is Result.Error -> _uiState.value = _uiState.value.copy(isDayBookLoading = false, error = result.message)
                else -> _uiState.value = _uiState.value.copy(isDayBookLoading = false)
            }
        }
    }
    fun clearMessage() {
        // Clears both fields together, so dismissing a success message also drops any pending
        // error.
        _uiState.value = _uiState.value.copy(message = null, error = null)
    }

    /**
     * Shared flow for writes. On success, onSuccess gets the returned data before isSaving is
     * cleared, and then a full refresh runs. refresh clears error but keeps the success message
     * just set.
     */
    private fun <T> save(successMessage: String, onSuccess: (T) -> Unit = {}, block: suspend () -> Result<T>) {
        // The old message is cleared here so it does not show while this write runs. The success
        // branch then sets the new one.
        _uiState.value = _uiState.value.copy(isSaving = true, message = null, error = null)
        viewModelScope.launch {
            // block runs inside the coroutine, so the suspend repository call never runs on the
            // caller's stack.
            when (val result = block()) {
                is Result.Success -> {
                    // onSuccess runs before the state update and the refresh, so a caller can
                    // change its own state, such as the bill cart, before the lists reload.
                    onSuccess(result.data)
                    _uiState.value = _uiState.value.copy(isSaving = false, message = successMessage)
                    refresh()
                }
                is Result.Error -> _uiState.value = _uiState.value.copy(isSaving = false, error = result.message)
                else -> _uiState.value = _uiState.value.copy(isSaving = false)
            }
        }
    }
}
