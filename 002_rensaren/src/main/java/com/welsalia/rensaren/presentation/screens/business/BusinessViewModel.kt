package com.welsalia.rensaren.presentation.screens.business

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welsalia.rensaren.data.model.AttachmentFile
import com.welsalia.rensaren.data.model.BillRequest
import com.welsalia.rensaren.data.model.CustomerRequest
import com.welsalia.rensaren.data.model.DemandRequest
import com.welsalia.rensaren.data.model.ExpenseRequest
import com.welsalia.rensaren.data.model.LedgerEntryRequest
import com.welsalia.rensaren.data.model.ProductRequest
import com.welsalia.rensaren.data.model.StaffRequest
import com.welsalia.rensaren.data.repository.BusinessRepository
import com.welsalia.rensaren.util.Result
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class BusinessViewModel(private val repository: BusinessRepository) : ViewModel() {
    private val _uiState = MutableStateFlow(BusinessUiState())
    val uiState: StateFlow<BusinessUiState> = _uiState.asStateFlow()

    init {
        // Data loads as soon as the view model is created.
        refresh()
    }

    fun refresh() {
        _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)
        // The eight calls run one after another in one coroutine. The state is read only after all
        // of them finish, so fields changed meanwhile, such as selectedLedger or successMessage,
        // are kept.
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
            // A list that fails keeps its previous value rather than being emptied. Only the first
            // failure's message is shown, in the order listed.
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
                errorMessage = listOf(products, bills, demand, staff, customers, outstandingCustomers, expenses, report)
                    .filterIsInstance<Result.Error>()
                    .firstOrNull()?.message
            )
        }
    }

    fun createProduct(request: ProductRequest) = save("Product added") { repository.createProduct(request) }
    fun updateProduct(productId: String, request: ProductRequest) = save("Product updated") { repository.updateProduct(productId, request) }
    fun deleteProduct(productId: String) = save("Product deleted") { repository.deleteProduct(productId) }
    fun createBill(request: BillRequest, onSuccess: (com.welsalia.rensaren.data.model.BillModel) -> Unit = {}) = save("Bill generated and stock updated", onSuccess) { repository.createBill(request) }
    /**
     * This leaves isLoading and isSaving untouched. Any result other than Success or Error changes
     * nothing.
     */
    fun loadCustomerLedger(customerId: String) {
        viewModelScope.launch {
            when (val result = repository.getCustomerLedger(customerId)) {
                is Result.Success -> _uiState.value = _uiState.value.copy(selectedLedger = result.data)
                is Result.Error -> _uiState.value = _uiState.value.copy(errorMessage = result.message)
                else -> Unit
            }
        }
    }
    fun clearSelectedLedger() {
        _uiState.value = _uiState.value.copy(selectedLedger = null)
    }

    /**
     * The caller's callback takes no argument, so it is wrapped to ignore the saved entry.
     */
    fun createLedgerEntry(customerId: String, request: LedgerEntryRequest, onSuccess: () -> Unit = {}) = save("Transaction added", { onSuccess() }) {
        repository.createLedgerEntry(customerId, request)
    }

    fun createLedgerEntryAndReload(customerId: String, request: LedgerEntryRequest) {
        _uiState.value = _uiState.value.copy(isSaving = true, errorMessage = null)
        viewModelScope.launch {
            when (val result = repository.createLedgerEntry(customerId, request)) {
                is Result.Success -> {
                    // The ledger is reloaded before the full refresh so the open ledger shows the
                    // new entry. If this reload fails, the old ledger stays and no error is shown.
                    val ledger = repository.getCustomerLedger(customerId)
                    val current = _uiState.value
                    _uiState.value = current.copy(
                        selectedLedger = (ledger as? Result.Success)?.data ?: current.selectedLedger,
                        isSaving = false,
                        successMessage = "Transaction added"
                    )
                    refresh()
                }
                is Result.Error -> _uiState.value = _uiState.value.copy(isSaving = false, errorMessage = result.message)
                else -> _uiState.value = _uiState.value.copy(isSaving = false)
            }
        }
    }
    fun createDemand(request: DemandRequest, onSuccess: () -> Unit = {}) = save("Demand item added", { onSuccess() }) { repository.createDemand(request) }
    fun createStaff(request: StaffRequest, onSuccess: () -> Unit = {}) = save("Staff added", { onSuccess() }) { repository.createStaff(request) }
    fun createCustomer(request: CustomerRequest, onSuccess: () -> Unit = {}) = save("Customer added", { onSuccess() }) { repository.createCustomer(request) }
    fun createExpense(request: ExpenseRequest, onSuccess: () -> Unit = {}) = save("Expense added", { onSuccess() }) { repository.createExpense(request) }
    /**
     * Unlike save, this neither sets a success message nor refreshes. onUploaded gets the URL only
     * after isSaving is cleared.
     */
    fun uploadCustomerImage(photoFile: AttachmentFile, onUploaded: (String) -> Unit) {
        _uiState.value = _uiState.value.copy(isSaving = true, errorMessage = null)
        viewModelScope.launch {
            when (val result = repository.uploadCustomerImage(photoFile)) {
                is Result.Success -> {
                    _uiState.value = _uiState.value.copy(isSaving = false)
                    onUploaded(result.data.url)
                }
                is Result.Error -> _uiState.value = _uiState.value.copy(isSaving = false, errorMessage = result.message)
                else -> _uiState.value = _uiState.value.copy(isSaving = false)
            }
        }
    }
    fun loadDayBook(start: String, end: String) {
        // The range is stored before the request, so the chosen dates stay visible even if loading
        // fails.
        _uiState.value = _uiState.value.copy(startDate = start, endDate = end, isDayBookLoading = true, errorMessage = null)
        viewModelScope.launch {
            when (val result = repository.getDayBook(start, end)) {
                is Result.Success -> _uiState.value = _uiState.value.copy(dayBook = result.data, startDate = start, endDate = end, isDayBookLoading = false)
                is Result.Error -> _uiState.value = _uiState.value.copy(isDayBookLoading = false, errorMessage = result.message)
                else -> _uiState.value = _uiState.value.copy(isDayBookLoading = false)
            }
        }
    }
    /**
     * Both messages are cleared together, so dismissing one also drops the other.
     */
    fun clearMessage() {
        _uiState.value = _uiState.value.copy(successMessage = null, errorMessage = null)
    }

    /**
     * Shared flow for writes. On success, onSuccess gets the returned data before isSaving is
     * cleared, and then a full refresh runs. refresh clears errorMessage but keeps the success
     * message just set.
     */
    private fun <T> save(successMessage: String, onSuccess: (T) -> Unit = {}, block: suspend () -> Result<T>) {
        _uiState.value = _uiState.value.copy(isSaving = true, successMessage = null, errorMessage = null)
        viewModelScope.launch {
            when (val result = block()) {
                is Result.Success -> {
                    onSuccess(result.data)
                    _uiState.value = _uiState.value.copy(isSaving = false, successMessage = successMessage)
                    refresh()
                }
                is Result.Error -> _uiState.value = _uiState.value.copy(isSaving = false, errorMessage = result.message)
                else -> _uiState.value = _uiState.value.copy(isSaving = false)
            }
        }
    }
}
