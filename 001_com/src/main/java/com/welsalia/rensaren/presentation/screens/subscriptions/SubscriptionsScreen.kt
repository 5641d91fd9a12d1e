/*
 * Lets a store owner pay for business and staff plans through Razorpay, and keeps the screen in
 * step with what the server reports. Content holds the screen state; a chosen plan opens a confirm
 * dialog that creates an order, and handleOrder either opens a checkout dialog or shows the
 * outcome. Gateway callbacks never grant access themselves: success calls verify, error calls
 * reconcile, and checkContent runs the same reconcile on demand. While a call runs or checkout is
 * open, the screen is locked, and each finished step increments reload to refetch the overview.
 */
package com.welsalia.rensaren.presentation.screens.subscriptions

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

import com.welsalia.rensaren.data.model.SubscriptionItem
import com.welsalia.rensaren.data.model.SubscriptionOrder
import com.welsalia.rensaren.data.model.SubscriptionOverview
import com.welsalia.rensaren.data.remote.SubscriptionsApi
import com.welsalia.rensaren.presentation.components.PrimaryButton
import com.welsalia.rensaren.presentation.theme.LocalMobileDesign
import com.welsalia.rensaren.presentation.theme.MobileDesign
import com.welsalia.rensaren.presentation.util.BackHandler
import com.welsalia.rensaren.presentation.util.RazorpayCallback
import com.welsalia.rensaren.presentation.util.RazorpayConfig
import com.welsalia.rensaren.presentation.util.formatCurrency
import com.welsalia.rensaren.presentation.util.formatDate
import com.welsalia.rensaren.presentation.util.startRazorpayFlow
import com.welsalia.rensaren.util.BusinessContext
import com.welsalia.rensaren.util.Result

import io.ktor.client.HttpClient

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.koin.compose.koinInject

/**
 * Screen for buying and renewing the business and staff plans of the overview. A non-null
 * focusBusinessId lists that store's plans first; null keeps the overview's order.
 */
class SubscriptionsScreen(val focusBusinessId: String? = null) : Screen {

    // Plans that need the owner's attention come first; unknown statuses go last.
    internal fun statusRank(status: String): Int =
        listOf("expired", "grace", "pending", "active", "free", "disabled").indexOf(status)
            .let { if (it < 0) Int.MAX_VALUE else it }

    /**
     * Owns all screen state and wires it together: the overview load, the confirm dialog shown
     * while selected is set, and the checkout dialog shown while prepared is set. Period and the
     * two request keys are saveable. Selected, selectedPeriod and prepared use plain remember, so
     * an open dialog is not restored when the composition's saved state is rebuilt.
     */
    @Composable
    override fun Content() {
        val mobile = LocalMobileDesign.current
        // Voyager's currentOrThrow throws if the screen is composed without a navigator.
        val navigator = LocalNavigator.currentOrThrow
        val client = koinInject<HttpClient>()
        // Keyed on client, so a new HttpClient from Koin gives a new API wrapper, while
        // recompositions reuse the old one.
        val api = remember(client) { SubscriptionsApi(client) }
        // Its requestAccessRefresh is called by handleOrder once an order is paid.
        val businessContext = koinInject<BusinessContext>()
        val scope = rememberCoroutineScope()
        // Null until the first load succeeds. The checkout dialog's plan lookup then finds nothing
        // and falls back to a generic name.
        val overview = remember { mutableStateOf<SubscriptionOverview?>(null) }
        val loading = remember { mutableStateOf(true) }
        val busy = remember { mutableStateOf(false) }
        val error = remember { mutableStateOf<String?>(null) }
        val loadError = remember { mutableStateOf<String?>(null) }
        val message = remember { mutableStateOf<String?>(null) }
        // Only its changes matter, never its value. Any path that wants fresh data increments it.
        val reload = remember { mutableStateOf(0) }
        // The period the cards show prices for. It starts as "monthly", and any value other than
        // "yearly" is treated as monthly by term and the cards.
        val period = rememberSaveable { mutableStateOf("monthly") }
        // A non-null plan shows the confirm dialog. Setting it back to null closes that dialog.
        val selected = remember { mutableStateOf<SubscriptionItem?>(null) }
        // Kept apart from period. The confirm dialog's title, amount and create call read this
        // value only.
        val selectedPeriod = remember { mutableStateOf("monthly") }
        // A non-null order shows the checkout dialog and locks the screen until that dialog is
        // dismissed or checkout starts.
        val prepared = remember { mutableStateOf<SubscriptionOrder?>(null) }
        // Client request key sent as the order's requestId. It is saveable and is cleared only on
        // a paid or failed result, so every retry of the same purchase sends the same key.
        val requestKey = rememberSaveable { mutableStateOf("") }
        // Cleared together with requestKey.
        val requestId = rememberSaveable { mutableStateOf("") }

        // True from the moment a create, verify or reconcile starts until it finishes, and for as
        // long as the checkout dialog is open. It blocks back navigation and is handed to the top
        // bar, the content and checkContent.
        val locked = busy.value || prepared.value != null

        // Back navigation is blocked while a payment is being created or checked out
        BackHandler(enabled = locked) {}

        // Keyed on reload, so each increment cancels any load still running and starts a new one.
        // The initial value 0 runs one load on first composition.
        LaunchedEffect(reload.value) {
            // Runs inside the effect's coroutine, so a newer reload value cancels it before the
            // next load begins.
            loadSubscriptions(api, loading, overview, loadError)
        }

        // The screen itself and every state holder are passed to SubscriptionsScreenContent, so
        // cards and actions there share the same state as the dialogs below.
        Scaffold(
            topBar = { SubscriptionsTopBarContent(locked, navigator) }
        ) { padding ->
            SubscriptionsScreenContent(
                padding, this, mobile, locked, scope, api, businessContext, period, requestKey, requestId,
                loading, busy, loadError, reload, error, message, overview, prepared, selected, selectedPeriod,
            )
        }

        // Confirm step before any order exists. Closing it without paying creates nothing on the
        // server.
        selected.value?.let { plan ->
            val amount = if (selectedPeriod.value == "yearly") plan.yearlyPrice else plan.monthlyPrice
            val shape = if (mobile) MobileDesign.dialogShape else AlertDialogDefaults.shape
            // While busy, back presses, outside taps and onDismissRequest all do nothing. The
            // dialog stays open until create returns and its result is applied.
            AlertDialog(
                shape = shape,
                properties = DialogProperties(
                    dismissOnBackPress = !busy.value,
                    dismissOnClickOutside = !busy.value
                ),
                onDismissRequest = { if (!busy.value) selected.value = null },
                title = {
                    Text(if (selectedPeriod.value == "yearly") "Pay yearly plan now?" else "Pay monthly plan now?")
                },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(if (mobile) 10.dp else 8.dp)) {
                        Text(plan.title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                        // The amount comes from selectedPeriod, so it matches the create call
                        // below even if period changes later.
                        PaymentDetail("Amount", price(amount))
                        PaymentDetail("Term", term(selectedPeriod.value))
                        Text(
                            "Service time will be added only after the gateway confirms payment.",
                            style = MaterialTheme.typography.bodyMedium
                        )
                        Text(
                            "Verification can take a few seconds before access changes automatically.",
                            style = MaterialTheme.typography.bodyMedium
                        )
                        Text(
                            "Do not pay again for the same period if money is debited but the result looks delayed.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                },
                confirmButton = {
                    SubscriptionDialogButton(
                        enabled = !busy.value,
                        onClick = {
                            busy.value = true
                            error.value = null
                            if (requestKey.value.isBlank()) {
                                // A key exists only if an earlier attempt ended without a paid or
                                // failed result. That key is reused here, and a new one is drawn
                                // only when none is held.
                                requestKey.value = randomClientRequestKey()
                            }
                            scope.launch {
                                // The try/finally clears busy after success, error, an exception
                                // or cancellation of the coroutine, so the lock cannot stick.
                                try {
                                    when (
                                        val result = api.create(plan.kind, plan.targetId, selectedPeriod.value, requestKey.value)
                                    ) {
                                        is Result.Success -> {
                                            // The confirm dialog is closed before handleOrder, so
                                            // the checkout dialog it may open is the only one on
                                            // screen.
                                            selected.value = null
                                            // Passing true lets a pending order that carries
                                            // gateway ids open the checkout dialog right away.
                                            // Other statuses become a message.
                                            handleOrder(result.data, true, businessContext, prepared, message, requestKey, requestId, reload)
                                        }
                                        is Result.Error -> {
                                            // The server's error text is shown as is. The request
                                            // key is kept, so a retry of this purchase sends the
                                            // same key.
                                            error.value = result.message
                                            selected.value = null
                                        }
                                        else -> {
                                            // Reached for any Result case other than Success or
                                            // Error.
                                            error.value = "Unable to start payment. No money was charged."
                                            selected.value = null
                                        }
                                    }
                                } finally {
                                    // Runs after handleOrder may have set prepared, so the screen
                                    // stays locked through the checkout dialog.
                                    busy.value = false
                                }
                            }
                        }
                    ) { Text("Pay securely") }
                },
                dismissButton = {
                    SubscriptionDialogButton(enabled = !busy.value, onClick = { selected.value = null }) { Text("Cancel") }
                }
            )
        }

        // Each dismiss path clears prepared and bumps reload, so the overview shows the latest
        // server state.
        prepared.value?.let { order ->
            val shape = if (mobile) MobileDesign.dialogShape else AlertDialogDefaults.shape
            // Matched on both kind and targetId, because one target can hold both a business plan
            // and a staff plan. This gives null while the overview is unloaded or lacks the plan.
            val plan = overview.value?.items?.firstOrNull { it.kind == order.kind && it.targetId == order.targetId }
            AlertDialog(
                shape = shape,
                onDismissRequest = {
                    prepared.value = null
                    message.value = "Payment is not confirmed yet. Use Check payment before starting another payment if money was debited."
                    reload.value++
                },
                confirmButton = {
                    Button(
                        onClick = {
                            // The dialog closes once checkout starts; the callback reports the
                            // gateway result.
                            prepared.value = null
                            startRazorpayFlow(
                                RazorpayConfig(
                                    keyId = order.keyId.orEmpty(),
                                    orderId = order.orderId.orEmpty(),
                                    amount = order.amount.toInt(),
                                    currency = order.currency,
                                    name = plan?.title ?: if (order.kind == "staff") "Staff subscription" else "Business subscription",
                                    description = "${term(order.period)} plan"
                                ),
                                object : RazorpayCallback {
                                    // The gateway result is never trusted alone. Only the status
                                    // the server returns from verify changes the screen.
                                    override fun onPaymentSuccess(razorpayOrderId: String, paymentId: String, signature: String) {
                                        // Sets the lock before verify starts, so checkContent and
                                        // back navigation are blocked while the signature is
                                        // checked.
                                        busy.value = true
                                        error.value = null
                                        // Launched from the screen's coroutine scope, so it is
                                        // cancelled if the screen leaves the composition before
                                        // verify returns.
                                        scope.launch {
                                            try {
                                                // Verifies the same order id that was launched.
                                                when (val result = api.verify(order.id, paymentId, signature)) {
                                                    is Result.Success -> handleOrder(result.data, false, businessContext, prepared, message, requestKey, requestId, reload)
                                                    is Result.Error -> error.value = result.message
                                                    else -> error.value = "Unable to check this payment. Please retry."
                                                }
                                            } finally {
                                                busy.value = false
                                            }
                                        }
                                    }
                                    // The message and the first reload happen at once, without
                                    // waiting for the server. The reconcile that follows may
                                    // replace the message.
                                    override fun onPaymentError(code: Int, description: String) {
                                        message.value = "Payment did not complete. No subscription time was added. You can start a new payment after dismissing this message."
                                        reload.value++
                                        scope.launch {
                                            // Keyed by the server's order id, not the gateway's. A
                                            // failed reconcile leaves the failure message and the
                                            // first reload in place.
                                            val reconciled = api.reconcile(order.id)
                                            if (reconciled is Result.Success) {
                                                // Only a "pending" status replaces the message. Any
                                                // other reconciled status keeps the failure text.
                                                if (reconciled.data.status == "pending") message.value =
                                                    "Gateway reported failure but payment is still pending. Access updates after verification; check before paying again."
                                                // A second reload, so the overview reflects the
                                                // reconciled state rather than the one loaded right
                                                // after the failure.
                                                reload.value++
                                            }
                                        }
                                    }
                                }
                            )
                        }
                    ) { Text("Pay now") }
                },
                title = { Text("Pay securely with Razorpay") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(if (mobile) 10.dp else 8.dp)) {
                        Text("Pay online. No physical receipt is required.")
                        Text("Your store access updates automatically after the bank or wallet confirms payment.")
                        Text("For fastest confirmation, keep this app open after Razorpay returns your result.")
                        Text(
                            "Cards, UPI, net banking, and wallets depend on what your Razorpay account has enabled.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                },
                dismissButton = { OutlinedButton(onClick = {
                    prepared.value = null
                    message.value = "Payment is not confirmed yet. If money was debited, wait a few seconds and check payment before starting again."
                    reload.value++
                }) { Text("I'll check later") } }
            )
        }
    }
}

/** A fresh client request key for one purchase attempt. */
internal fun randomClientRequestKey(): String = UUID.randomUUID().toString()

/**
 * Checks one order with the server (reconcile) and applies the result. Ignored while locked, so two
 * checks never run at once. With offerCheckout, a pending order that has gateway details opens
 * the checkout.
 */
internal fun checkContent(
    locked: Boolean,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    message: MutableState<String?>,
    api: SubscriptionsApi,
    context: BusinessContext,
    prepared: MutableState<SubscriptionOrder?>,
    requestKey: MutableState<String>,
    requestId: MutableState<String>,
    reload: MutableState<Int>,
    order: SubscriptionOrder,
    offerCheckout: Boolean = false,
) {
    // Returns before touching any state, so a press while locked has no visible effect.
    if (locked) return
    // The lock is set before launch, so a second press in the same frame already sees locked.
    busy.value = true
    error.value = null
    // Old error and message texts are cleared first, so only this check's result is shown.
    message.value = null
    scope.launch {
        try {
            // Any non-null order can be checked, since the server decides its status. A Success
            // result always goes through handleOrder.
            when (val result = api.reconcile(order.id)) {
                is Result.Success -> handleOrder(result.data, offerCheckout, context, prepared, message, requestKey, requestId, reload)
                is Result.Error -> error.value = result.message
                else -> error.value = "Unable to check this payment. Please retry."
            }
        } finally {
            busy.value = false
        }
    }
}

// Applies a reconciled, verified or newly created order to the screen. "paid" and "failed" end the
// attempt and clear both request identifiers, so the next purchase gets a fresh key. Any other
// status keeps them. Every path bumps reload, which reloads the overview.
internal fun handleOrder(
    order: SubscriptionOrder,
    offerCheckout: Boolean,
    context: BusinessContext,
    prepared: MutableState<SubscriptionOrder?>,
    message: MutableState<String?>,
    requestKey: MutableState<String>,
    requestId: MutableState<String>,
    reload: MutableState<Int>,
) {
    // Unknown statuses fall to the else branch. That branch keeps the request keys, so a retry
    // reuses them.
    when (order.status) {
        "paid" -> {
            // With validUntil set, the date is appended to the message. Without it, the message
            // ends after "Subscription updated."
            message.value = "Payment verified. Subscription updated." +
                (order.validUntil?.let { " Valid until ${formatDate(it)}." } ?: "")
            requestKey.value = ""
            requestId.value = ""
            // Called after both keys are cleared, so a purchase started after the refresh gets a
            // new key.
            context.requestAccessRefresh()
        }
        "failed" -> {
            requestKey.value = ""
            requestId.value = ""
            // No access refresh here, because a failed payment changes nothing the owner can use.
            message.value = "Payment failed. No subscription time was added. Choose a plan to start a new payment."
        }
        else -> {
            // A pending order that already has gateway details can be paid right away
            if (offerCheckout && order.status == "pending" && !order.orderId.isNullOrBlank() && !order.keyId.isNullOrBlank()) {
                // Opening checkout sets no message, so the checkout dialog is the only prompt
                // shown.
                prepared.value = order
                // Bumps reload here because the return skips the reload at the end of the
                // function.
                reload.value++
                return
            }
            // The raw status is put into the text. For example, "creating" reads "Payment is
            // creating."
            message.value = "Payment is ${order.status}. Access updates only after the payment is verified. Use Check payment if you have already paid."
        }
    }
    // Reached by the paid, failed and message-only paths. The checkout path has already
    // incremented reload before it returned.
    reload.value++
}

/**
 * Text line with an optional bar. A null limit shows "∞" and no bar, and a limit of 0 shows "/0"
 * and no bar, so the division below never divides by zero.
 */
@Composable
private fun usageLine(label: String, usage: com.welsalia.rensaren.data.model.SubscriptionUsage) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("$label: ${usage.used}/${usage.limit ?: "∞"}", style = MaterialTheme.typography.bodySmall)
        usage.limit?.takeIf { it > 0 }?.let {
            // Clamped to 0..1. For example, 3 used of 5 gives 0.6, and 7 used of 5 gives a full
            // bar rather than 1.4.
            LinearProgressIndicator(progress = { (usage.used.toFloat() / it).coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth())
        }
    }
}

/**
 * Takes an amount in paise. For example, 49950 becomes 499.5 before formatCurrency.
 */
internal fun price(paise: Long) = formatCurrency(paise / 100.0)
/**
 * Any period other than "yearly", including blank or unknown values, shows as "Monthly".
 */
internal fun term(period: String) = if (period == "yearly") "Yearly" else "Monthly"

/**
 * Plan card for wide layouts. The mobile flag hands off to MobileSubscriptionCard and returns, so
 * only one layout is drawn.
 */
@Composable
internal fun SubscriptionCard(
    item: SubscriptionItem,
    period: String,
    enabled: Boolean,
    hasPending: Boolean,
    onPay: () -> Unit
) {
    if (LocalMobileDesign.current) {
        MobileSubscriptionCard(item, period, enabled, hasPending, onPay)
        return
    }
    OutlinedCard(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Any kind other than "staff" is labelled as a business plan.
            Text(if (item.kind == "staff") "STAFF · PER SHOP" else "BUSINESS", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
            Text(item.title, style = MaterialTheme.typography.titleLarge)
            if (item.subtitle.isNotBlank()) Text(item.subtitle, style = MaterialTheme.typography.bodyMedium)
            // Same labels as SubscriptionStatus for plan statuses. Unknown statuses are shown raw.
            Text(
                when (item.status) {
                    "active" -> "Active"
                    "grace" -> "30-day grace period"
                    "expired" -> "Renew to enable changes"
                    "free" -> "Your free business"
                    "disabled" -> "Payments not enabled"
                    else -> item.status
                },
                style = MaterialTheme.typography.titleSmall
            )
            // During grace, validUntil is shown as the end of grace rather than as the plan's
            // expiry.
            item.validUntil?.let {
                Text(
                    "${if (item.status == "grace") "Grace ends" else "Valid until"} ${formatDate(it)}",
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Free and disabled plans show no price and no pay button, so they can never start a
            // purchase from this card.
            if (item.status !in setOf("free", "disabled")) {
                val amount = if (period == "yearly") item.yearlyPrice else item.monthlyPrice
                Text("${price(amount)} / ${if (period == "yearly") "year" else "month"}", style = MaterialTheme.typography.titleMedium)
                // Disabled when the caller disables it or when the price for the shown period is
                // zero. A plan with only a yearly price can therefore be bought only in the yearly
                // view.
                Button(
                    onClick = onPay,
                    enabled = enabled && amount > 0,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // Pending wins over status, so an active plan with a pending order reads
                    // "Check / continue payment" rather than "Renew".
                    Text(if (hasPending) "Check / continue payment" else if (item.status == "active") "Renew" else "Choose ${term(period).lowercase()} plan")
                }
            }
        }
    }
}

/**
 * Mobile gets a full-width filled button at least 52dp tall. Other layouts get a text button, as
 * standard dialog actions are.
 */
@Composable
internal fun SubscriptionDialogButton(
    enabled: Boolean,
    onClick: () -> Unit,
    content: @Composable RowScope.() -> Unit
) {
    if (LocalMobileDesign.current) {
        Button(onClick, Modifier.fillMaxWidth().heightIn(min = 52.dp), enabled = enabled, shape = MobileDesign.controlShape, content = content)
    } else {
        TextButton(onClick, enabled = enabled, content = content)
    }
}

/**
 * Label and value stacked, with the value in a larger style. Used for the amount and term in the
 * confirm dialog.
 */
@Composable
internal fun PaymentDetail(label: String, value: String) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            label,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Text(value, style = MaterialTheme.typography.titleMedium)
    }
}

/**
 * Colours come in three tiers. Failed is checked first and uses error colours, the attention
 * statuses use tertiary colours, and everything else, including paid, active and unknown, uses
 * primary colours.
 */
@Composable
internal fun SubscriptionStatus(status: String) {
    // Includes the order statuses pending and creating as well as the plan statuses grace and
    // expired, so the chip serves both plans and orders.
    val needsAttention = status in setOf("grace", "expired", "pending", "creating")
    Surface(
        color = when {
            status == "failed" -> MaterialTheme.colorScheme.errorContainer
            needsAttention -> MaterialTheme.colorScheme.tertiaryContainer
            else -> MaterialTheme.colorScheme.primaryContainer
        },
        shape = MaterialTheme.shapes.small
    ) {
        Text(
            when (status) {
                "active" -> "Active"
                "grace" -> "30-day grace period"
                "expired" -> "Renew to enable changes"
                "free" -> "Your free business"
                "disabled" -> "Payments not enabled"
                "paid" -> "Paid"
                "failed" -> "Failed"
                "pending" -> "Pending"
                "creating" -> "Preparing payment"
                else -> status
            },
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            style = MaterialTheme.typography.labelMedium,
            color = when {
                // The text colour follows the same branches as the container colour, so text and
                // background always form a matching container/on-container pair.
                status == "failed" -> MaterialTheme.colorScheme.onErrorContainer
                needsAttention -> MaterialTheme.colorScheme.onTertiaryContainer
                else -> MaterialTheme.colorScheme.onPrimaryContainer
            }
        )
    }
}

/**
 * Mobile version of SubscriptionCard, with a badge, title block and status chip. Its price and
 * button rules match the wide card.
 */
@Composable
private fun MobileSubscriptionCard(
    item: SubscriptionItem,
    period: String,
    enabled: Boolean,
    hasPending: Boolean,
    onPay: () -> Unit
) {
    OutlinedCard(
        modifier = Modifier.fillMaxWidth(),
        shape = MobileDesign.controlShape,
        colors = CardDefaults.outlinedCardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                Surface(
                    shape = MobileDesign.controlShape,
                    color = MaterialTheme.colorScheme.primaryContainer
                ) {
                    Box(Modifier.padding(10.dp), contentAlignment = Alignment.Center) {
                        // Free and disabled plans show "FREE". Every other status shows "PAID",
                        // even while expired or pending.
                        Text(
                            if (item.status in setOf("free", "disabled")) "FREE" else "PAID",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onPrimaryContainer
                        )
                    }
                }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(item.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    Text(
                        if (item.kind == "staff") "STAFF · PER SHOP" else "BUSINESS",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.primary
                    )
                    if (item.subtitle.isNotBlank()) {
                        Text(
                            item.subtitle,
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }

            // Uses the shared chip, whereas the wide card shows a plain text label for the status.
            SubscriptionStatus(item.status)
            item.validUntil?.let {
                Text(
                    "${if (item.status == "grace") "Grace ends" else "Valid until"} ${formatDate(it)}",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }

            // Free and disabled plans get no price or button here either.
            if (item.status !in setOf("free", "disabled")) {
                val amount = if (period == "yearly") item.yearlyPrice else item.monthlyPrice
                Text(
                    "${price(amount)} / ${if (period == "yearly") "year" else "month"}",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold
                )
                // The text follows the same order as the wide card: pending first, then active,
                // then the period choice.
                PrimaryButton(
                    text = when {
                        hasPending -> "Check / continue payment"
                        item.status == "active" -> "Renew"
                        else -> "Choose ${term(period).lowercase()} plan"
                    },
                    onClick = onPay,
                    enabled = enabled && amount > 0
                )
            }
        }
    }
}
