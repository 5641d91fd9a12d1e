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
 * Renders one order card. Button callbacks write results back through the passed state holders.
 */
@Composable
private fun ColumnScope.SubscriptionCardContent(
overview: SubscriptionOverview,
order: SubscriptionOrder,
mobile: Boolean,
locked: Boolean,
scope: CoroutineScope,
api: SubscriptionsApi,
requestKey: MutableState<String?>,
requestId: MutableState<String?>,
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
// Both kind and targetId must match. With no match, any kind other than "staff" falls back to the
// business title.
val item = overview.items.firstOrNull { it.kind == order.kind && it.targetId == order.targetId }
val name = item?.title ?: if (order.kind == "staff") "Staff subscription" else "Business subscription"
Text(name, style = MaterialTheme.typography.titleMedium)
Text("${price(order.amount)} · ${term(order.period)}", style = MaterialTheme.typography.bodyLarge)
if (mobile) {
SubscriptionStatus(order.status)
} else {
Text(order.status)
}
Text("Reference: ${order.id}", style = MaterialTheme.typography.bodySmall)
// With no validUntil, the line is omitted.
order.validUntil?.let { Text("Valid until ${formatDate(it)}", style = MaterialTheme.typography.bodySmall) }
// The "Check payment" hint and button appear for pending, creating and failed orders. "Continue
// payment" also needs overview.enabled and status exactly "pending".
if (order.status in setOf("pending", "creating", "failed")) {
Text("Already paid? Check payment before trying again.", style = MaterialTheme.typography.bodySmall)
if (mobile) {
Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
// Both buttons are disabled while locked or loading. busy is set by the callbacks but not checked
// here.
SecondaryButton("Check payment", onClick = { openCard(order.id, order, locked, scope, { busy.value = it }, { error.value = it }, { message.value = it }, { prepared.value = it }, { requestKey.value = it }, { requestId.value = it }, { refreshCount.value += 1 }) }, enabled = !locked && !loading.value)
if (overview.enabled && order.status == "pending") {
// Reuses this order's id as both request key and request id instead of issuing new ones. On
// success it stores the prepared order and bumps refreshCount.
PrimaryButton("Continue payment", onClick = {
requestOrder(api, context, {}, { busy.value = true; error.value = null; message.value = null }, { busy.value = false }, { error.value = it }, { message.value = it }, emptyList(), { prepared.value = it; requestKey.value = order.id; requestId.value = order.id; refreshCount.value += 1 }, requestKey = order.id, requestId = order.id)
}, enabled = !locked && !loading.value)
}
}
} else {
// Wide layout has the same actions and conditions as the mobile column, shown as text buttons.
Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
TextButton(onClick = { openCard(order.id, order, locked, scope, { busy.value = it }, { error.value = it }, { message.value = it }, { prepared.value = it }, { requestKey.value = it }, { requestId.value = it }, { refreshCount.value += 1 }) }, enabled = !locked && !loading.value) { Text("Check payment") }
if (overview.enabled && order.status == "pending") {
TextButton(onClick = { requestOrder(api, context, {}, { busy.value = true; error.value = null; message.value = null }, { busy.value = false }, { error.value = it }, { message.value = it }, emptyList(), { prepared.value = it; requestKey.value = order.id; requestId.value = order.id; refreshCount.value += 1 }, requestKey = order.id, requestId = order.id) }, enabled = !locked && !loading.value) { Text("Continue payment") }
}
}
}
}
}
}
