/*
 * Renders the settlement section of a defaulter's detail card as a column inside the caller's
 * column. A header and a fee description come first, and the fee figure comes from the defaulter
 * model. Below them sits one of two buttons, chosen by the UI state. When the state holds a
 * settlement order, a payment button is built from that order, and its callback passes success or
 * failure on to the caller's lambdas. Otherwise a button asks the caller to start the settlement,
 * and the mobile flag switches padding, header art and text style.
 */
package com.welsalia.rensaren.presentation.screens.defaulter

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Payment
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welsalia.rensaren.data.model.DefaulterModel
import com.welsalia.rensaren.presentation.components.PrimaryButton
import com.welsalia.rensaren.presentation.components.ShopObjectArtwork
import com.welsalia.rensaren.presentation.components.ShopObjectVariant
import com.welsalia.rensaren.presentation.util.RazorpayConfig
import com.welsalia.rensaren.presentation.util.RazorpayPaymentButton
import com.welsalia.rensaren.presentation.util.formatCurrency

@Composable
internal fun ColumnScope.SettlementCardContent(defaulter: DefaulterModel, uiState: DefaulterDetailUiState, onSettlementSuccess: (orderId: String, paymentId: String, signature: String) -> Unit, onInitiateSettlement: () -> Unit, onSettlementFailed: (errorMessage: String) -> Unit, mobile: Boolean) {
    // Mobile uses 16dp padding and desktop 20dp; every child below is laid out inside this
    // padding.
    Column(modifier = Modifier.padding(if (mobile) 16.dp else 20.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Mobile shows a 48dp illustration while desktop shows a 20dp tinted icon, and the
            // 10dp spacer after it is the same in both.
            if (mobile) {
                ShopObjectArtwork(variant = ShopObjectVariant.Payments, modifier = Modifier.size(48.dp))
            } else {
                Icon(imageVector = Icons.Default.Payment, contentDescription = null, modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.tertiary)
            }
            Spacer(modifier = Modifier.width(10.dp))
            Text(text = "Settle This Defaulter", fontWeight = FontWeight.SemiBold, style = androidx.compose.material3.MaterialTheme.typography.titleMedium)
        }
        Spacer(modifier = Modifier.height(6.dp))

        val descriptionStyle = if (mobile) androidx.compose.material3.MaterialTheme.typography.bodyMedium else androidx.compose.material3.MaterialTheme.typography.bodySmall
        // Desktop dims the on-tertiary colour; mobile uses the plain variant colour
        val descriptionColor = if (mobile) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onTertiaryContainer.copy(alpha = 0.7f)
        // The fee figure is read from getSettlementFeeAmount(); the "10%" wording is fixed text and is
        // not computed here.
        Text(text = "Pay 10% settlement fee (${formatCurrency(defaulter.getSettlementFeeAmount())}) of the defaulted amount to mark this record as settled.", color = descriptionColor, style = descriptionStyle, lineHeight = 20.sp)

        Spacer(modifier = Modifier.height(16.dp))

        // The order is read once into a local, so the null check and the config built from it use
        // the same value.
        val order = uiState.settlementOrder
        if (order != null) {
            // Key, order id, amount and currency are passed through unchanged from the order, and
            // only the display name and description are set here.
            RazorpayPaymentButton(
                config = RazorpayConfig(keyId = order.keyId, orderId = order.orderId, amount = order.amount, currency = order.currency, name = "RensaRen Settlement", description = "Settlement for ${defaulter.name}"),
                callback = SettlementRazorpayCallback(onSettlementSuccess, onSettlementFailed)
            )
        } else {
            // The button stays in this state until uiState carries a non-null settlementOrder, and
            // it shows loading while isCreatingOrder is true.
            PrimaryButton(text = "Initiate Settlement", onClick = onInitiateSettlement, isLoading = uiState.isCreatingOrder, icon = Icons.Default.Payment)
        }
    }
}
