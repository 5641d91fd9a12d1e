/*
 * Renders the body of one subscription order card: its title, price and term, status, reference
 * and optional expiry date, then payment actions while the order is pending, creating or failed.
 * The mobile layout stacks styled buttons and uses a status composable; the other layout puts
 * plain text buttons in a row. The card keeps no state of its own. It passes the caller's
 * MutableState holders (busy, error, message, prepared order, request key and id, refresh count)
 * to the action builders, so every button works on the same shared state.
 */
package com.welsalia.rensaren.presentation.screens.subscriptions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.welsalia.rensaren.data.model.SubscriptionOrder
import com.welsalia.rensaren.data.model.SubscriptionOverview
import com.welsalia.rensaren.data.remote.SubscriptionsApi
import com.welsalia.rensaren.presentation.components.PrimaryButton
import com.welsalia.rensaren.presentation.components.SecondaryButton
import com.welsalia.rensaren.presentation.util.formatDate
import com.welsalia.rensaren.util.BusinessContext

import kotlinx.coroutines.CoroutineScope

/**
 * Declared on ColumnScope, so it can only be called inside a Column; it adds its own padded inner
 * Column.
 */
@Composable
internal fun ColumnScope.SubscriptionCardContent(
overview: SubscriptionOverview,
order: SubscriptionOrder,
mobile: Boolean,
locked: Boolean,
scope: CoroutineScope,
api: SubscriptionsApi,
requestKey: MutableState<String>,
requestId: MutableState<String>,
context: BusinessContext,
busy: MutableState<Boolean>,
error: MutableState<String?>,
message: MutableState<String?>,
prepared: MutableState<SubscriptionOrder?>,
refreshCount: MutableState<Int>,
loading: MutableState<Boolean>
) {
Column(
modifier = Modifier.padding(16.dp),
verticalArrangement = Arrangement.spacedBy(6.dp)
) {
// The overview item must match on both kind and targetId. If none matches, item is null and the
// title falls back below.
val item = overview.items.firstOrNull { it.kind == order.kind && it.targetId == order.targetId }
// Example: no matching item with kind "staff" gives "Staff subscription"; any other kind,
// including unknown values, gives "Business subscription".
val name = item?.title ?: if (order.kind == "staff") "Staff subscription" else "Business subscription"
Text(name, style = MaterialTheme.typography.titleMedium)
Text("${price(order.amount)} · ${term(order.period)}", style = MaterialTheme.typography.bodyLarge)
if (mobile) {
SubscriptionStatus(order.status)
} else {
Text(order.status)
}
Text("Reference: ${order.id}", style = MaterialTheme.typography.bodySmall)
order.validUntil?.let { Text("Valid until ${formatDate(it)}", style = MaterialTheme.typography.bodySmall) }
// Payment actions appear only for these three statuses; any other status shows neither the hint
// nor any buttons.
if (order.status in setOf("pending", "creating", "failed")) {
Text("Already paid? Check payment before trying again.", style = MaterialTheme.typography.bodySmall)
if (mobile) {
Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
// The enabled flag reads loading.value, so the button is re-enabled on recomposition when loading
// turns false.
SecondaryButton("Check payment", onClick = CheckOrderDefaultAction(order, locked, scope, busy, error, message, api, context, prepared, requestKey, requestId, refreshCount), enabled = !locked && !loading.value)
// Continue needs both overview.enabled and status exactly "pending"; "creating" or "failed" orders
// only get Check payment.
if (overview.enabled && order.status == "pending") {
// Checks this order again and, while it is still pending with gateway details, opens its
// checkout instead of creating a new order.
PrimaryButton("Continue payment", onClick = CheckOrderForcedAction(order, locked, scope, busy, error, message, api, context, prepared, requestKey, requestId, refreshCount), enabled = !locked && !loading.value)
}
}
} else {
// Mirrors the mobile actions with the Alt variants and the same enabled rule.
Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
TextButton(onClick = CheckOrderDefaultAltAction(order, locked, scope, busy, error, message, api, context, prepared, requestKey, requestId, refreshCount), enabled = !locked && !loading.value) { Text("Check payment") }
if (overview.enabled && order.status == "pending") {
TextButton(onClick = CheckOrderForcedAltAction(order, locked, scope, busy, error, message, api, context, prepared, requestKey, requestId, refreshCount), enabled = !locked && !loading.value) { Text("Continue payment") }
}
}
}
}
}
}
