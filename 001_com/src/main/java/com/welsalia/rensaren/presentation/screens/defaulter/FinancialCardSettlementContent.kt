/*
 * Draws the settlement part of a defaulter's financial card as an extension on
 * DefaulterDetailScreen, reading only the defaulter's optional settlement. A column opens with a
 * tertiary-tinted check icon and label. An amount row follows, then a date row only when a
 * settlement timestamp exists, both drawn through FinancialRow with values from formatCurrency and
 * formatDate.
 */
package com.welsalia.rensaren.presentation.screens.defaulter

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.EventAvailable
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welsalia.rensaren.data.model.DefaulterModel
import com.welsalia.rensaren.presentation.util.formatCurrency
import com.welsalia.rensaren.presentation.util.formatDate

@Composable
internal fun DefaulterDetailScreen.FinancialCardSettlementContent(defaulter: DefaulterModel) {
    Column(modifier = Modifier.padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The content description is null, so the icon is decorative and the label beside it
            // carries the meaning.
            Icon(
                Icons.Default.CheckCircle,
                null,
                modifier = Modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.tertiary
            )
            Spacer(Modifier.width(6.dp))
            Text(
                "Settlement Completed",
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.tertiary
            )
        }
        Spacer(Modifier.height(8.dp))
        FinancialRow(
            label = "Amount Paid",
            value = formatCurrency((defaulter.settlement?.amountPaid ?: 0.0) / 100),
            icon = Icons.Default.Payments,
            isPositive = true
        )
        // The spacer sits inside the let, so with no settlement or no settledAt neither the gap
        // nor the date row is emitted.
        defaulter.settlement?.settledAt?.let { ts ->
            Spacer(Modifier.height(6.dp))
            FinancialRow(
                label = "Settled On",
                value = formatDate(ts),
                icon = Icons.Default.EventAvailable
            )
        }
    }
}
