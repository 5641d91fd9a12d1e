/*
 * Holds one immutable snapshot of what the business screen shows: product, bill, demand, staff,
 * customer and expense lists, a selected customer ledger, defaulter records keyed by string id, a
 * day book with start and end values, and a report, plus loading, saving and message fields. Every
 * field has a default, so BusinessUiState() is an empty, idle state, and changes are made with
 * copy.
 */
package com.welsalia.rensaren.presentation.screens.business

import com.welsalia.rensaren.data.model.BillModel
import com.welsalia.rensaren.data.model.BusinessReportModel
import com.welsalia.rensaren.data.model.CustomerLedgerModel
import com.welsalia.rensaren.data.model.CustomerModel
import com.welsalia.rensaren.data.model.DayBookModel
import com.welsalia.rensaren.data.model.DefaulterModel
import com.welsalia.rensaren.data.model.DemandItemModel
import com.welsalia.rensaren.data.model.ExpenseModel
import com.welsalia.rensaren.data.model.OutstandingCustomerModel
import com.welsalia.rensaren.data.model.ProductModel
import com.welsalia.rensaren.data.model.StaffMemberModel

/**
 * Ledger, day book and defaulter actions have their own loading or error fields, separate from the
 * screen-wide isLoading and error. Generated equals compares every field, so a copy that changes
 * nothing equals the original.
 */
data class BusinessUiState(
    val products: List<ProductModel> = emptyList(),
    val bills: List<BillModel> = emptyList(),
    val demand: List<DemandItemModel> = emptyList(),
    val staff: List<StaffMemberModel> = emptyList(),
    val customers: List<CustomerModel> = emptyList(),
    val outstandingCustomers: List<OutstandingCustomerModel> = emptyList(),
    val selectedLedger: CustomerLedgerModel? = null,
    val selectedLedgerCustomerId: String? = null,
    val isLedgerLoading: Boolean = false,
    val ledgerError: String? = null,
    val markingDefaulterCustomerId: String? = null,
    val defaulterActionCustomerId: String? = null,
    val defaulterActionError: String? = null,
    val customerDefaulters: Map<String, DefaulterModel> = emptyMap(),
    val expenses: List<ExpenseModel> = emptyList(),
    val dayBook: DayBookModel? = null,
    val dayBookStart: String? = null,
    val dayBookEnd: String? = null,
    val isDayBookLoading: Boolean = false,
    val report: BusinessReportModel? = null,
    val isLoading: Boolean = false,
    val isSaving: Boolean = false,
    val message: String? = null,
    val error: String? = null,
    // Outcome of a save run through BusinessViewModel.saveAndReport.
    val isSubmitting: Boolean = false,
    val actionMessage: String? = null,
    val actionError: String? = null,
)
