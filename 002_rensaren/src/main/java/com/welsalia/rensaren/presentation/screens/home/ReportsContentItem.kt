/*
 * Draws one customer ledger entry as a row in a lazy list, taking the entry by index from the list
 * the class holds. Each entry's type string, and for two credit types the sign of balanceDelta,
 * decides the label and which of two tinted columns shows the amount. The left column shows the
 * absolute amount as a balance, with the label under it. Each amount column shows the absolute
 * balanceDelta, and at most one of them is filled.
 */
package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welsalia.rensaren.data.model.CustomerLedgerEntryModel
import com.welsalia.rensaren.presentation.util.formatCurrency

/**
 * One row of the Reports ledger list: the balance and entry type on the left,
 * followed by a "You Gave" column and a "You Got" column.
 */
class ReportsContentItem(
    private val items: List<com.welsalia.rensaren.data.model.CustomerLedgerEntryModel>,
) {
    /**
     * Written as a LazyItemScope extension so a lazy list's item lambda can call it with its
     * index; index must lie within items or the lookup throws.
     */
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val item = items[index]
        // Entries whose amount goes in the "You Gave" column
        // Entries whose amount goes in the "You Got" column
        val youGave = item.type == "you_gave" || item.type == "debit_note" ||
            item.type == "purchase_return" ||
            (item.type == "sale_credit" && item.balanceDelta > 0)
        // No type appears in both this and the youGave test, so the two flags are never both true.
        // A sale_credit with balanceDelta -50, a purchase_credit with balanceDelta 0, or an
        // unlisted type sets neither, and both columns stay empty.
        val youGot = item.type == "you_got" || item.type == "credit_note" ||
            item.type == "sale_return" ||
            (item.type == "purchase_credit" && item.balanceDelta < 0)
        // Unlisted types fall through and show their raw type string as the label.
        val typeLabel = when (item.type) {
            "sale_credit" -> "Sale"
            "credit_note" -> "Credit Note"
            "debit_note" -> "Debit Note"
            "purchase_return" -> "Purchase Return"
            "sale_return" -> "Sale Return"
            "you_gave" -> "You Gave"
            "you_got" -> "You Got"
            "purchase_credit" -> "Purchase"
            else -> item.type
        }
        // The Min intrinsic height, raised to at least 72dp, gives the amount boxes' fillMaxHeight
        // a bound, so their tints fill the row's full height.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min)
                .heightIn(min = 72.dp)
                .border(1.dp, Color(0xFFE5E5E5), RoundedCornerShape(10.dp))
                .background(Color.White, RoundedCornerShape(10.dp)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The weights 1.35, 0.9 and 0.9 split the width into about 43%, 29% and 29%.
            Column(
                modifier = Modifier
                    .weight(1.35f)
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // abs removes the sign, so amounts of 1200 and -1200 show the same balance text.
                Text(
                    text = "Bal. ${formatCurrency(kotlin.math.abs(item.amount))}",
                    color = Color(0xFF666666),
                    style = MaterialTheme.typography.bodyMedium,
                )
                Box(
                    modifier = Modifier
                        .background(Color(0xFFF2F2F2), RoundedCornerShape(6.dp))
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Text(
                        text = typeLabel,
                        color = Color(0xFF4F4F4F),
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
            // This box is drawn even when empty, so the "You Got" column stays in the same place
            // on every row.
            Box(
                modifier = Modifier
                    .weight(0.9f)
                    .fillMaxHeight()
                    .background(Color(0xFFFFF4F7)),
                contentAlignment = Alignment.Center,
            ) {
                if (youGave) {
                    // The column itself shows direction, so only the size of balanceDelta is
                    // printed; -300 and 300 both show as 300.
                    Text(
                        text = formatCurrency(kotlin.math.abs(item.balanceDelta)),
                        color = Color(0xFFD81B42),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.headlineSmall,
                    )
                }
            }
            Box(
                modifier = Modifier
                    .weight(0.9f)
                    .fillMaxHeight()
                    .background(Color(0xFFF1F8F4)),
                contentAlignment = Alignment.Center,
            ) {
                // This branch runs only when youGot is true, which never happens together with
                // youGave, so at most one column shows the amount.
                if (youGot) {
                    Text(
                        text = formatCurrency(kotlin.math.abs(item.balanceDelta)),
                        color = Color(0xFF138A4A),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.headlineSmall,
                    )
                }
            }
        }
    }
}
