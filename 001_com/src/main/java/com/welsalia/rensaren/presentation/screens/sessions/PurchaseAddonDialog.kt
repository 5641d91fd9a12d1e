/*
 * Asks how many extra device slots to buy and shows the order once one exists. The dialog has two
 * modes chosen by pendingOrder. When it is null, a quantity picker with a running total and a Buy
 * button calls onPurchase. When it is set, the dialog shows the order summary and a note that the
 * order stays unpaid. Loading state and errors come from the caller, and the only state the dialog
 * holds itself is the chosen quantity.
 */
package com.welsalia.rensaren.presentation.screens.sessions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.welsalia.rensaren.data.remote.PurchaseAddonResponse
import com.welsalia.rensaren.presentation.components.PrimaryButton

/**
 * Buys extra device slots: pick a count, then an order is created for it. This desktop build has
 * no payment checkout, so an order created here stays unpaid and adds no slot; the dialog says so.
 * onPaymentSuccess and onPaymentFailed are the hooks a checkout would report to.
 */
@Composable
fun PurchaseAddonDialog(
    addonPrice: Int,
    pendingOrder: PurchaseAddonResponse?,
    isLoading: Boolean,
    onDismiss: () -> Unit,
    onPurchase: (Int) -> Unit,
    onPaymentSuccess: (orderId: String, paymentId: String, signature: String) -> Unit,
    onPaymentFailed: (code: Int, description: String) -> Unit,
    purchaseError: String?,
) {
    // The quantity starts at 1 and survives recomposition while the dialog stays in composition.
    var quantity by remember { mutableStateOf(1) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Add device slots") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Without a pending order the dialog shows the picker. With one, it shows only the
                // order summary and the unpaid notice.
                if (pendingOrder == null) {
                    Text("Each extra slot lets one more device stay signed in. ₹$addonPrice per slot.")
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // The minus button is disabled at 1, so the quantity cannot drop below one
                        // slot. Both buttons lock while a request runs.
                        OutlinedButton(onClick = { quantity-- }, enabled = quantity > 1 && !isLoading) { Text("−") }
                        Text("$quantity", style = MaterialTheme.typography.titleMedium)
                        OutlinedButton(onClick = { quantity++ }, enabled = !isLoading) { Text("+") }
                    }
                    // The total is quantity times the per-slot price: 3 slots at ₹99 give ₹297.
                    Text("Total: ₹${quantity * addonPrice}", style = MaterialTheme.typography.titleSmall)
                } else {
                    // Amounts of an order are in paise.
                    Text("Order ${pendingOrder.orderId} for ${pendingOrder.count} slot(s), ₹${pendingOrder.amount / 100}.")
                    Text(
                        "Online payment is not available in this app, so this order stays unpaid and no slot is added.",
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                // An error is shown in both modes, below whatever the mode displays.
                purchaseError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            if (pendingOrder == null) {
                // Buy sends the current quantity and exists only before an order is created. Once
                // pendingOrder is set, only the Close button remains.
                PrimaryButton(text = "Buy", onClick = { onPurchase(quantity) }, isLoading = isLoading, enabled = !isLoading)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(if (pendingOrder == null) "Cancel" else "Close") } },
    )
}
