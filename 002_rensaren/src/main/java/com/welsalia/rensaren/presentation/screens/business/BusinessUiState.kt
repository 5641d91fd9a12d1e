/*
 * Holds the business section's screen state as one immutable snapshot, combining the product,
 * bill, demand, staff, customer and expense lists with an optional ledger, day book and report.
 * Every list defaults to empty and each optional value to null, so a fresh instance shows nothing
 * and is neither loading nor saving.
 */
package com.welsalia.rensaren.presentation.screens.business

import com.welsalia.rensaren.data.model.BillModel
import com.welsalia.rensaren.data.model.BusinessReportModel
import com.welsalia.rensaren.data.model.CustomerLedgerModel
import com.welsalia.rensaren.data.model.CustomerModel
import com.welsalia.rensaren.data.model.DayBookModel
import com.welsalia.rensaren.data.model.DemandItemModel
import com.welsalia.rensaren.data.model.ExpenseModel
import com.welsalia.rensaren.data.model.OutstandingCustomerModel
import com.welsalia.rensaren.data.model.ProductModel
import com.welsalia.rensaren.data.model.StaffMemberModel

/**
 * The day book has its own loading flag and its own start and end fields, kept apart from the
 * general isLoading and isSaving flags.
 */
data class BusinessUiState(
    val products: List<ProductModel> = emptyList(),
    val bills: List<BillModel> = emptyList(),
    val demand: List<DemandItemModel> = emptyList(),
    val staff: List<StaffMemberModel> = emptyList(),
    val customers: List<CustomerModel> = emptyList(),
    val outstandingCustomers: List<OutstandingCustomerModel> = emptyList(),
    val selectedLedger: CustomerLedgerModel? = null,
    val expenses: List<ExpenseModel> = emptyList(),
    val dayBook: DayBookModel? = null,
    val dayBookStart: String? = null,
    val dayBookEnd: String? = null,
    val isDayBookLoading: Boolean = false,
    val report: BusinessReportModel? = null,
    val isLoading: Boolean = false,
    val isSaving: Boolean = false,
    val message: String? = null,
    val error: String? = null
)
