/*
 * Builds the header of a bill detail screen: the title in upper case, seller and customer cards
 * side by side, then two rows of bill facts. Seller lines come from the payload, while customer
 * and bill facts come from the BillModel. Optional values that are null or blank are left out of
 * the cards rather than shown with an empty label. The body has no layout container of its own, so
 * its children go straight into whatever layout the caller wraps it in.
 */
package com.welsalia.rensaren.presentation.screens.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welsalia.rensaren.data.model.BillModel
import com.welsalia.rensaren.presentation.util.BillDocumentPayload
import com.welsalia.rensaren.presentation.util.formatDate
import kotlin.collections.listOfNotNull

@Composable
internal fun BillDetailHeaderContent(
    screenTitle: String,
    bill: BillModel,
    payload: BillDocumentPayload,
) {
        Text(screenTitle.uppercase(), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(14.dp))
        // takeIf turns blank text into null, so an empty GST number gives no "GSTIN: " line at
        // all.
        val gstLine = payload.shopGstNumber?.takeIf { it.isNotBlank() }?.let { "GSTIN: $it" }
        val phoneLine = payload.ownerPhone?.takeIf { it.isNotBlank() }?.let { "Phone: $it" }
        val customerPhoneLine = bill.customerPhone?.takeIf { it.isNotBlank() }?.let { "Phone: $it" }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both cards use weight(1f), so they split the width left after the 12dp gap equally;
            // listOfNotNull also drops a null shop name or address.
            InvoicePartyCard(
                title = "Seller",
                lines = listOfNotNull(payload.shopName, payload.shopAddress, gstLine, phoneLine),
                modifier = Modifier.weight(1f),
            )
            InvoicePartyCard(
                title = "Customer",
                lines = listOfNotNull(bill.customerName ?: "Walk-in customer", customerPhoneLine),
                modifier = Modifier.weight(1f),
            )
        }
        Spacer(modifier = Modifier.height(14.dp))
        InvoiceMetaRow(
            leftLabel = "Bill Number",
            leftValue = bill.billNumber,
            rightLabel = "Payment",
            rightValue = bill.paymentMode.uppercase(),
        )
        InvoiceMetaRow(
            leftLabel = "Date",
            leftValue = bill.createdAt?.let(::formatDate) ?: "-",
            rightLabel = "Items",
            rightValue = bill.items.size.toString(),
        )
}
