/*
 * Bundles a customer, one ledger entry, shop details and photo bytes for a payment document,
 * deriving its title and file name from the entry's type.
 */
package com.welsalia.rensaren.presentation.util

import com.welsalia.rensaren.data.model.CustomerLedgerEntryModel
import com.welsalia.rensaren.data.model.CustomerModel

data class PaymentReceiptPayload(
    val customer: CustomerModel,
    val entry: CustomerLedgerEntryModel,
    val shopName: String,
    val shopAddress: String?,
    val shopGstNumber: String?,
    val ownerPhone: String?,
    val photos: List<ByteArray> = emptyList()
) {
    /**
     * Any type other than "you_got" gives a voucher.
     */
    val title: String
        get() = if (entry.type == "you_got") "Payment receipt" else "Payment voucher"

    /**
     * For example, a "you_got" entry with id 7 builds "Receipt_7.pdf" before safeReportFileName is
     * applied.
     */
    val fileName: String
        get() = safeReportFileName("${if (entry.type == "you_got") "Receipt" else "Payment"}_${entry.id}.pdf")
}
