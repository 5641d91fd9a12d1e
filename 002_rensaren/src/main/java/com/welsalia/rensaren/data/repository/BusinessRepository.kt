/*
 * Passes every business call straight through to BusinessApi with its arguments unchanged,
 * returning whatever the api returns, so errors and result types come from the api layer. The only
 * state is the api reference. Calls are independent, and this class enforces no order or
 * validation.
 */
package com.welsalia.rensaren.data.repository

import com.welsalia.rensaren.data.model.AttachmentFile
import com.welsalia.rensaren.data.model.BillRequest
import com.welsalia.rensaren.data.model.CustomerRequest
import com.welsalia.rensaren.data.model.DemandRequest
import com.welsalia.rensaren.data.model.ExpenseRequest
import com.welsalia.rensaren.data.model.LedgerEntryRequest
import com.welsalia.rensaren.data.model.ProductRequest
import com.welsalia.rensaren.data.model.StaffRequest
import com.welsalia.rensaren.data.remote.BusinessApi

class BusinessRepository(private val api: BusinessApi) {
    /**
     * lowStock defaults to false when callers omit it and is handed to the api as is.
     */
    suspend fun listProducts(lowStock: Boolean = false) = api.listProducts(lowStock)
    suspend fun createProduct(request: ProductRequest) = api.createProduct(request)
    /**
     * Updates reuse the same ProductRequest shape as creation, with the product picked by
     * productId.
     */
    suspend fun updateProduct(productId: String, request: ProductRequest) = api.updateProduct(productId, request)
    suspend fun deleteProduct(productId: String) = api.deleteProduct(productId)

    suspend fun listBills() = api.listBills()
    suspend fun getBill(billId: String) = api.getBill(billId)
    suspend fun createBill(request: BillRequest) = api.createBill(request)

    suspend fun listOutstandingCustomers() = api.listOutstandingCustomers()
    suspend fun getCustomerLedger(customerId: String) = api.getCustomerLedger(customerId)
    /**
     * The entry is posted against the customer given by customerId, not by any field inside the
     * request.
     */
    suspend fun createLedgerEntry(customerId: String, request: LedgerEntryRequest) = api.createLedgerEntry(customerId, request)

    suspend fun listDemand() = api.listDemand()
    suspend fun createDemand(request: DemandRequest) = api.createDemand(request)

    suspend fun listStaff() = api.listStaff()
    suspend fun createStaff(request: StaffRequest) = api.createStaff(request)

    suspend fun listCustomers() = api.listCustomers()
    suspend fun createCustomer(request: CustomerRequest) = api.createCustomer(request)

    suspend fun listExpenses() = api.listExpenses()
    suspend fun createExpense(request: ExpenseRequest) = api.createExpense(request)

    /**
     * start and end are plain strings that are neither parsed nor checked here, so their format
     * must already match what the api expects.
     */
    suspend fun getDayBook(start: String, end: String) = api.getDayBook(start, end)
    suspend fun getReport() = api.getReport()

    /**
     * The AttachmentFile is passed on untouched; any reading or encoding of the file happens in
     * the api.
     */
    suspend fun uploadCustomerImage(photoFile: AttachmentFile) = api.uploadCustomerImage(photoFile)
}
