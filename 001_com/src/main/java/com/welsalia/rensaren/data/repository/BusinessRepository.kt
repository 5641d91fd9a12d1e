/*
 * Data layer over BusinessApi for products, bills, payments, customer ledgers, demand, staff,
 * customers, expenses, the day book and reports. Every method makes one call to the matching
 * BusinessApi method with its arguments unchanged and returns that Result as is. Success and
 * failure handling, paging and any validation therefore come from the API layer or the caller. The
 * class keeps no state besides the api reference.
 */
package com.welsalia.rensaren.data.repository

import com.welsalia.rensaren.data.model.AttachmentFile
import com.welsalia.rensaren.data.model.BillModel
import com.welsalia.rensaren.data.model.BillPaymentDetails
import com.welsalia.rensaren.data.model.BillRequest
import com.welsalia.rensaren.data.model.BusinessReportModel
import com.welsalia.rensaren.data.model.CustomerLedgerEntryModel
import com.welsalia.rensaren.data.model.CustomerLedgerModel
import com.welsalia.rensaren.data.model.CustomerModel
import com.welsalia.rensaren.data.model.CustomerRequest
import com.welsalia.rensaren.data.model.DayBookModel
import com.welsalia.rensaren.data.model.DemandItemModel
import com.welsalia.rensaren.data.model.DemandRequest
import com.welsalia.rensaren.data.model.ExpenseModel
import com.welsalia.rensaren.data.model.ExpenseRequest
import com.welsalia.rensaren.data.model.ImageUploadResponse
import com.welsalia.rensaren.data.model.LedgerEntryEditRequest
import com.welsalia.rensaren.data.model.LedgerEntryRequest
import com.welsalia.rensaren.data.model.OutstandingCustomerModel
import com.welsalia.rensaren.data.model.PageData
import com.welsalia.rensaren.data.model.ProductModel
import com.welsalia.rensaren.data.model.ProductRequest
import com.welsalia.rensaren.data.model.StaffMemberModel
import com.welsalia.rensaren.data.model.StaffRequest
import com.welsalia.rensaren.data.remote.BusinessApi
import com.welsalia.rensaren.util.Result

class BusinessRepository(private val api: BusinessApi) {
    /**
     * The two billing searches are the only paged queries here: each takes a search string and
     * page number and returns a PageData, while the list methods return whole lists.
     */
    suspend fun searchBillingProducts(search: String, page: Int): Result<PageData<ProductModel>> =
        api.searchBillingProducts(search, page)
    suspend fun searchBillingCustomers(search: String, page: Int): Result<PageData<CustomerModel>> =
        api.searchBillingCustomers(search, page)
    /**
     * lowStock defaults to false, so callers that omit it make the same call with false.
     */
    suspend fun listProducts(lowStock: Boolean = false): Result<List<ProductModel>> = api.listProducts(lowStock)
    suspend fun createProduct(request: ProductRequest): Result<ProductModel> = api.createProduct(request)
    suspend fun updateProduct(productId: String, request: ProductRequest): Result<ProductModel> =
        api.updateProduct(productId, request)
    suspend fun deleteProduct(productId: String): Result<ProductModel> = api.deleteProduct(productId)
    suspend fun listBills(): Result<List<BillModel>> = api.listBills()
    suspend fun getBill(billId: String): Result<BillModel> = api.getBill(billId)
    suspend fun createBill(request: BillRequest): Result<BillModel> = api.createBill(request)
    /**
     * Bill edits, bill deletes, payment changes and ledger deletes all take an expectedVersion
     * that is passed through untouched; this class never reads or compares it.
     */
    suspend fun updateBill(billId: String, request: BillRequest, expectedVersion: Int): Result<BillModel> =
        api.updateBill(billId, request, expectedVersion)
    suspend fun deleteBill(billId: String, expectedVersion: Int): Result<BillModel> =
        api.deleteBill(billId, expectedVersion)
    suspend fun getBillPayment(billId: String): Result<BillPaymentDetails> = api.getBillPayment(billId)
    /**
     * amount and paymentMode reach the API exactly as given; nothing here checks sign, range or
     * allowed modes.
     */
    suspend fun updateBillPayment(
        billId: String,
        amount: Double,
        paymentMode: String,
        expectedVersion: Int,
    ): Result<BillPaymentDetails> = api.updateBillPayment(billId, amount, paymentMode, expectedVersion)
    suspend fun deleteBillPayment(billId: String, expectedVersion: Int): Result<BillPaymentDetails> =
        api.deleteBillPayment(billId, expectedVersion)
    /**
     * Unlike deleteLedgerEntry, this takes no separate version argument; the whole edit request is
     * forwarded.
     */
    suspend fun updateLedgerEntry(
        customerId: String,
        entryId: String,
        request: LedgerEntryEditRequest,
    ): Result<CustomerLedgerEntryModel> = api.updateLedgerEntry(customerId, entryId, request)
    suspend fun deleteLedgerEntry(
        customerId: String,
        entryId: String,
        expectedVersion: Int,
    ): Result<CustomerLedgerEntryModel> = api.deleteLedgerEntry(customerId, entryId, expectedVersion)
    suspend fun listOutstandingCustomers(): Result<List<OutstandingCustomerModel>> =
        api.listOutstandingCustomers()
    suspend fun getCustomerLedger(customerId: String): Result<CustomerLedgerModel> =
        api.getCustomerLedger(customerId)
    suspend fun createLedgerEntry(customerId: String, request: LedgerEntryRequest): Result<CustomerLedgerEntryModel> =
        api.createLedgerEntry(customerId, request)
    /**
     * Returns the photo as raw bytes rather than a model, addressed by customer, entry and photo
     * id together.
     */
    suspend fun getLedgerPhoto(
        customerId: String,
        entryId: String,
        photoId: String,
    ): Result<ByteArray> =
        api.getLedgerPhoto(customerId, entryId, photoId)
    /**
     * Create methods return whatever model the API sends back for the new record.
     */
    suspend fun listDemand(): Result<List<DemandItemModel>> = api.listDemand()
    suspend fun createDemand(request: DemandRequest): Result<DemandItemModel> = api.createDemand(request)
    suspend fun listStaff(): Result<List<StaffMemberModel>> = api.listStaff()
    suspend fun createStaff(request: StaffRequest): Result<StaffMemberModel> = api.createStaff(request)
    suspend fun listCustomers(): Result<List<CustomerModel>> = api.listCustomers()
    suspend fun createCustomer(request: CustomerRequest): Result<CustomerModel> =
        api.createCustomer(request)
    suspend fun listExpenses(): Result<List<ExpenseModel>> = api.listExpenses()
    suspend fun createExpense(request: ExpenseRequest): Result<ExpenseModel> = api.createExpense(request)
    /**
     * start and end are plain strings forwarded unparsed, so their format is whatever the API
     * accepts.
     */
    suspend fun getDayBook(start: String, end: String): Result<DayBookModel> = api.getDayBook(start, end)
    suspend fun getReport(): Result<BusinessReportModel> = api.getReport()
    /**
     * Takes an AttachmentFile and returns the API's upload response; no customer id is passed
     * here.
     */
    suspend fun uploadCustomerImage(photoFile: AttachmentFile): Result<ImageUploadResponse> =
        api.uploadCustomerImage(photoFile)
}
