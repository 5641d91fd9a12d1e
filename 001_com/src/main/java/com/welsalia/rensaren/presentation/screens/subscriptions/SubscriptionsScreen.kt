package com.welsalia.rensaren.presentation.screens.subscriptions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Store
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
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
import com.welsalia.rensaren.presentation.theme.LocalMobileDesign
import com.welsalia.rensaren.presentation.theme.MobileDesign
import com.welsalia.rensaren.presentation.util.BackHandler
import com.welsalia.rensaren.presentation.util.formatDate
import com.welsalia.rensaren.util.BusinessContext
import com.welsalia.rensaren.util.Result
import com.welsalia.rensaren.util.SharedPrefs

import io.ktor.client.HttpClient

import kotlinx.coroutines.launch

import org.koin.compose.koinInject

/**
 * Screen for buying service days per store. A non-null focusBusinessId narrows the list to that
 * one store; null lists every store in the overview.
 */
class SubscriptionsScreen(val focusBusinessId: String? = null) : Screen {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun Content() {
        val mobile = LocalMobileDesign.current
        val navigator = LocalNavigator.currentOrThrow
        val client = koinInject<HttpClient>()
        // Remembered per HttpClient, so the API wrapper is rebuilt only if the injected client
        // changes.
        val api = remember(client) { SubscriptionsApi(client) }
        val prefs = koinInject<SharedPrefs>()
        val businessContext = koinInject<BusinessContext>()
        val scope = rememberCoroutineScope()
        var overview by remember { mutableStateOf<SubscriptionOverview?>(null) }
        var isLoading by remember { mutableStateOf(true) }
        var isWorking by remember { mutableStateOf(false) }
        var paymentError by remember { mutableStateOf<String?>(null) }
        var loadError by remember { mutableStateOf<String?>(null) }
        var message by remember { mutableStateOf<String?>(null) }
        var refresh by remember { mutableStateOf(0) }
        // Saveable so the Monthly/Yearly choice survives configuration changes. The dialog states
        // below are plain remember and reset on recreation.
        var period by rememberSaveable { mutableStateOf("monthly") }
        var pendingPlan by remember { mutableStateOf<SubscriptionItem?>(null) }
        var pendingPeriod by remember { mutableStateOf("monthly") }
        var paidReview by remember { mutableStateOf<SubscriptionOrder?>(null) }
        var checkout by remember { mutableStateOf<SubscriptionOrder?>(null) }
        // Client request key for createOrder. It is saveable and is cleared only on a paid or
        // failed result, so every retry of the same purchase sends the same key.
        var requestKey by rememberSaveable { mutableStateOf("") }
        // Sent to createOrder as null while blank. Cleared together with requestKey.
        var requestId by rememberSaveable { mutableStateOf("") }

        // Applies a reconciled or newly created order to the screen. "paid" and "failed" end the
        // attempt and clear both request identifiers, so the next purchase gets a fresh key. Any
        // other status keeps them. Every path bumps refresh, which reloads the overview.
        fun handleOrder(order: SubscriptionOrder, offerCheckout: Boolean) {
            when (order.status) {
                "paid" -> {
                    paidReview = null
                    message = "Payment verified. Subscription updated." +
                        (order.validUntil?.let { " Valid until ${it.formatDate()}." } ?: "")
                    requestKey = ""
                    requestId = ""
                    // Only a verified payment asks the business context to re-read access. Pending
                    // or failed orders never change access here.
                    businessContext.requestAccessRefresh()
                }
                "failed" -> {
                    paidReview = null
                    requestKey = ""
                    requestId = ""
                    message = "Payment failed. No subscription time was added. Choose a plan to start a new payment."
                }
                else -> {
                    // A pending order that already has gateway details can be paid right away
                    if (offerCheckout && order.status == "pending" && !order.orderId.isNullOrBlank() && !order.keyId.isNullOrBlank()) {
                        paidReview = order
                        // Bumps refresh here because the return skips the refresh at the end of
                        // the function.
                        refresh++
                        return
                    }
                    message = "Payment is ${order.status}. Access updates only after the payment is verified. Use Check payment if you have already paid."
                }
            }
            refresh++
        }

        // Also true while the checkout dialog is open, so the back button, period toggle and plan
        // buttons are locked from the moment checkout is offered.
        val screenBusy = isWorking || checkout != null

        fun check(order: SubscriptionOrder, offerCheckout: Boolean = false) {
            // Ignores the request while busy, so two reconcile calls for the screen never run at
            // once.
            if (screenBusy) return
            isWorking = true
            paymentError = null
            message = null
            scope.launch {
                try {
                    when (val result = api.reconcile(order.id)) {
                        is com.welsalia.rensaren.util.Result.Success -> handleOrder(result.data, offerCheckout)
                        is com.welsalia.rensaren.util.Result.Error -> paymentError = result.message
                        else -> paymentError = "Unable to check this payment. Please retry."
                    }
                } finally {
                    isWorking = false
                }
            }
        }

        // Back navigation is blocked while a payment is being created or checked out
        BackHandler(enabled = screenBusy) {}

        // Keyed on refresh, so each increment cancels any load still running and starts a new one.
        // The initial value 0 runs one load on first composition.
        LaunchedEffect(refresh) {
            isLoading = true
            loadError = null
            // A failed load keeps the previous overview, but the error branch below hides it until
            // Retry succeeds.
            when (val result = api.getOverview()) {
                is com.welsalia.rensaren.util.Result.Success -> overview = result.data
                is com.welsalia.rensaren.util.Result.Error -> loadError = result.message
                else -> loadError = "Unable to load payment information. Please retry."
            }
            isLoading = false
        }

        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text("My payment") },
                    navigationIcon = {
                        IconButton(enabled = !screenBusy, onClick = { navigator.pop() }) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
                        }
                    }
                )
            }
        ) { padding ->
            Box(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentAlignment = Alignment.TopCenter
            ) {
                // Loading is checked first, so each refresh replaces the whole content, including
                // any message card, with the spinner until the overview returns.
                when {
                    isLoading -> CircularProgressIndicator(
                        modifier = Modifier.padding(top = if (mobile) 32.dp else 48.dp)
                    )
                    loadError != null -> Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .widthIn(max = if (mobile) 720.dp else 980.dp)
                            .padding(if (mobile) 24.dp else 16.dp),
                        verticalArrangement = Arrangement.spacedBy(if (mobile) 12.dp else 8.dp)
                    ) {
                        Text(loadError ?: "Unable to load payment information.")
                        OutlinedButton(onClick = { refresh++ }) { Text("Retry") }
                    }
                    else -> Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .widthIn(max = if (mobile) 720.dp else 980.dp)
                            .verticalScroll(rememberScrollState())
                            .padding(if (mobile) 24.dp else 16.dp),
                        verticalArrangement = Arrangement.spacedBy(if (mobile) 18.dp else 12.dp)
                    ) {
                        message?.let {
                            Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(MaterialTheme.colorScheme.secondaryContainer)) {
                                Text(it, Modifier.padding(if (mobile) 20.dp else 12.dp), color = MaterialTheme.colorScheme.onSecondaryContainer)
                            }
                        }
                        // paymentError holds either a server code or readable text. Two codes get
                        // their own cards. Anything else is shown as is on the error color.
                        when (paymentError) {
                            "pending_payment" -> Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(MaterialTheme.colorScheme.secondaryContainer)) {
                                Text(
                                    "Opening secure checkout for the payment already in progress.",
                                    Modifier.padding(if (mobile) 20.dp else 12.dp),
                                    color = MaterialTheme.colorScheme.onSecondaryContainer
                                )
                            }
                            "active_subscription_exists" -> Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(MaterialTheme.colorScheme.secondaryContainer)) {
                                Column(Modifier.padding(if (mobile) 20.dp else 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                    Text("This store already has an active subscription.", color = MaterialTheme.colorScheme.onSecondaryContainer)
                                    // Passes focusBusinessId even when it is null.
                                    OutlinedButton(onClick = { businessContext.setCurrentBusinessId(focusBusinessId) }) {
                                        Text("Open store")
                                    }
                                }
                            }
                            else -> paymentError?.let {
                                Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(MaterialTheme.colorScheme.errorContainer)) {
                                    Text(it, Modifier.padding(if (mobile) 20.dp else 12.dp), color = MaterialTheme.colorScheme.onErrorContainer)
                                }
                            }
                        }
                        SingleChoiceSegmentedButtonRow(modifier = Modifier.align(Alignment.CenterHorizontally)) {
                            SegmentedButton(
                                selected = period == "monthly",
                                enabled = !screenBusy,
                                onClick = { period = "monthly" },
                                shape = SegmentedButtonDefaults.itemShape(index = 0, count = 2)
                            ) { Text("Monthly") }
                            SegmentedButton(
                                selected = period == "yearly",
                                enabled = !screenBusy,
                                onClick = { period = "yearly" },
                                shape = SegmentedButtonDefaults.itemShape(index = 1, count = 2)
                            ) { Text("Yearly") }
                        }
                        // Leaves the column after the period selector when no overview is held.
                        // Stores and plans need it.
                        val state = overview ?: return@Column
                        // An id that matches no store gives an empty list, which reaches the "No
                        // active store" text below.
                        val selectedStores = focusBusinessId?.let { id ->
                            state.stores.filter { it.id == id }
                        } ?: state.stores
                        if (selectedStores.isEmpty()) {
                            Text("No active store was found for this account.")
                        }
                        selectedStores.forEach { store ->
                            Card(Modifier.fillMaxWidth(), elevation = CardDefaults.cardElevation(if (mobile) 3.dp else 1.dp)) {
                                Column(Modifier.fillMaxWidth().padding(if (mobile) 24.dp else 14.dp), verticalArrangement = Arrangement.spacedBy(if (mobile) 14.dp else 8.dp)) {
                                    Row(horizontalArrangement = Arrangement.spacedBy(if (mobile) 12.dp else 8.dp), verticalAlignment = Alignment.CenterVertically) {
                                        Icon(Icons.Default.Store, null)
                                        Column(Modifier.weight(1f)) { Text(store.name, fontWeight = FontWeight.SemiBold); Text("${store.serviceDays} service days purchased") }
                                        // A status such as "past_due" shows as "PAST DUE".
                                        StatusBadge(store.subscription.status.replace('_', ' ').uppercase())
                                    }
                                    usageLine("Products", store.usage.products)
                                    usageLine("Customers", store.usage.customers)
                                    usageLine("Suppliers", store.usage.suppliers)
                                    usageLine("Staff", store.usage.staff)
                                    usageLine("Documents", store.usage.invoicesThisMonth)
                                    Text(
                                        "Expiry: ${store.subscription.endsAt?.formatDate() ?: "Not active"}",
                                        color = if (store.subscription.effectiveActive) MaterialTheme.colorScheme.onSurface
                                            else MaterialTheme.colorScheme.error
                                    )
                                    // Every plan is listed under every store card. The plan's own
                                    // code, not the store, is what createOrder receives.
                                    state.plans.forEach { plan ->
                                        ElevatedCard(Modifier.fillMaxWidth()) {
                                            Row(
                                                Modifier
                                                    .fillMaxWidth()
                                                    .padding(if (mobile) 20.dp else 12.dp),
                                                verticalAlignment = Alignment.CenterVertically,
                                                horizontalArrangement = Arrangement.spacedBy(if (mobile) 16.dp else 12.dp)
                                            ) {
                                                Column(Modifier.weight(1f)) {
                                                    Text(plan.name, fontWeight = FontWeight.SemiBold)
                                                    Text("${plan.serviceDays} days • ${plan.limits.staff} staff accounts")
                                                }
                                                // Also disabled while the "Already paid?" dialog is
                                                // open and after the server reports an active
                                                // subscription, so no second order can start from
                                                // here. The click snapshots period into
                                                // pendingPeriod, so the dialog and the order use the
                                                // period chosen at click time even if the toggle
                                                // changes later.
                                                Button(
                                                    enabled = !screenBusy && paidReview == null && paymentError != "active_subscription_exists",
                                                    onClick = {
                                                        pendingPlan = plan
                                                        pendingPeriod = period
                                                    }
                                                ) {
                                                    // The price follows the current toggle. The
                                                    // confirmation dialog instead uses pendingPeriod.
                                                    Text("${state.currency} ${if (period == "yearly") plan.yearlyPrice else plan.monthlyPrice}")
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        pendingPlan?.let { plan ->
            val amount = if (pendingPeriod == "yearly") plan.yearlyPrice else plan.monthlyPrice
            val shape = if (mobile) MobileDesign.dialogShape else AlertDialogDefaults.shape
            // While the order request runs, back press and outside taps cannot close the dialog.
            // Closing it mid-request would hide the result.
            AlertDialog(
                shape = shape,
                properties = DialogProperties(
                    dismissOnBackPress = !isWorking,
                    dismissOnClickOutside = !isWorking
                ),
                onDismissRequest = { if (!isWorking) pendingPlan = null },
                title = {
                    Text(if (pendingPeriod == "yearly") "Pay yearly plan now?" else "Pay monthly plan now?")
                },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(if (mobile) 10.dp else 8.dp)) {
                        Text(plan.name, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                        Text("Amount: INR $amount", style = MaterialTheme.typography.titleMedium)
                        Text(
                            "${plan.serviceDays} service days will be added only after the gateway confirms payment.",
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
                    Button(
                        enabled = !isWorking,
                        onClick = {
                            isWorking = true
                            paymentError = null
                            if (requestKey.isBlank()) {
                                // The key is generated only when none is held. A retry after an
                                // error or a cancelled dialog reuses it.
                                requestKey = randomClientRequestKey()
                            }
                            scope.launch {
                                try {
                                    when (
                                        val result = api.createOrder(
                                            plan.code,
                                            pendingPeriod,
                                            requestKey,
                                            requestId.ifBlank { null }
                                        )
                                    ) {
                                        is com.welsalia.rensaren.util.Result.Success -> {
                                            // The confirm dialog is closed before handleOrder, so
                                            // the "Already paid?" dialog it may open is the only
                                            // one on screen.
                                            pendingPlan = null
                                            handleOrder(result.data, true)
                                        }
                                        is com.welsalia.rensaren.util.Result.Error -> {
                                            paymentError = result.message
                                            pendingPlan = null
                                        }
                                        else -> {
                                            paymentError = "Unable to start payment. No money was charged."
                                            pendingPlan = null
                                        }
                                    }
                                } finally {
                                    // Runs on success, error and cancellation alike, so the dialog
                                    // buttons are never left disabled.
                                    isWorking = false
                                }
                            }
                        }
                    ) { Text("Pay securely") }
                },
                dismissButton = {
                    TextButton(enabled = !isWorking, onClick = { pendingPlan = null }) { Text("Cancel") }
                }
            )
        }

        // Shown for a pending order that already has gateway ids. Continue moves it into checkout.
        // Cancel drops it without clearing requestKey.
        paidReview?.let { review ->
            val shape = if (mobile) MobileDesign.dialogShape else AlertDialogDefaults.shape
            AlertDialog(
                shape = shape,
                onDismissRequest = { paidReview = null },
                title = { Text("Already paid?", fontWeight = FontWeight.SemiBold) },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(if (mobile) 12.dp else 8.dp)) {
                        Text("The previous payment is not active yet.")
                        review.invoiceNumber?.let { Text("Payment invoice: $it", style = MaterialTheme.typography.bodySmall) }
                        Text("Pay again only if money was not debited or the previous attempt clearly failed.")
                        Text(
                            "Service time will be added only once when the gateway confirms payment.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                },
                confirmButton = {
                    Button(
                        enabled = !isWorking,
                        onClick = {
                            checkout = review
                            paidReview = null
                        }
                    ) { Text("Continue") }
                },
                dismissButton = {
                    TextButton(onClick = { paidReview = null }) { Text("Cancel") }
                }
            )
        }

        // Each dismiss path clears checkout and bumps refresh, so the overview shows the latest
        // server state.
        checkout?.let { order ->
            val shape = if (mobile) MobileDesign.dialogShape else AlertDialogDefaults.shape
            AlertDialog(
                shape = shape,
                onDismissRequest = {
                    checkout = null
                    message = "Payment is not confirmed yet. Use Check payment before starting another payment if money was debited."
                    refresh++
                },
                confirmButton = {
                    Button(
                        onClick = {
                            val started = RazorpayCheckoutLauncher.launch(
                                options = RazorpayOptions(
                                    keyId = order.keyId.orEmpty(),
                                    orderId = order.orderId.orEmpty(),
                                    amountSubunits = order.amountSubunits ?: 0L,
                                    currency = order.currency,
                                    subscriptionName = order.subscriptionName.orEmpty(),
                                    subscriptionDescription = order.subscriptionDescription.orEmpty(),
                                    prefillEmail = prefs.userEmail,
                                    themeColorHex = "#0F766E"
                                ),
                                callback = object : RazorpayCheckoutCallback {
                                    // Sets isWorking directly and does not go through check(), so
                                    // it is not stopped by the screenBusy guard. The gateway
                                    // result is never trusted alone. Only the reconciled server
                                    // status changes the screen.
                                    override fun onPaymentSuccess(paymentId: String?, paymentData: Any?) {
                                        isWorking = true
                                        paymentError = null
                                        scope.launch {
                                            try {
                                                // Reconciles the same order id that was launched,
                                                // not whatever is in checkout now.
                                                when (val result = api.reconcile(order.id)) {
                                                    is Result.Success -> handleOrder(result.data, false)
                                                    is Result.Error -> paymentError = result.message
                                                    else -> paymentError = "Unable to check this payment. Please retry."
                                                }
                                            } finally {
                                                isWorking = false
                                            }
                                        }
                                    }
                                    // The failure message is shown at once. A reconcile then runs
                                    // and replaces it only if the server still reports "pending".
                                    // An Error result leaves the failure message in place.
                                    override fun onPaymentError(code: Int, description: String?, paymentData: Any?) {
                                        checkout = null
                                        message = "Payment did not complete. No subscription time was added. You can start a new payment after dismissing this message."
                                        refresh++
                                        scope.launch {
                                            val reconciled = api.reconcile(order.id)
                                            if (reconciled is Result.Success) {
                                                if (reconciled.data.status == "pending") message =
                                                    "Gateway reported failure but payment is still pending. Access updates after verification; check before paying again."
                                                // A second refresh, so the overview reflects the
                                                // reconciled state rather than the one loaded right
                                                // after the failure.
                                                refresh++
                                            }
                                        }
                                    }
                                }
                            )
                            if (started) checkout = null
                            else {
                                // The dialog stays open so the user can retry Pay now or dismiss
                                // it.
                                message = "Could not open Razorpay on this device."
                                refresh++
                            }
                        }
                    ) { Text("Pay now") }
                },
                title = { Text("Pay securely with Razorpay") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(if (mobile) 10.dp else 8.dp)) {
                        Text("Pay online. No physical receipt is required.")
                        Text("Your store access updates automatically after the bank or wallet confirms payment.")
                        Text("For fastest confirmation, keep this app open after Razorpay returns your result.")
                        PaymentMethodLogos()
                        Text(
                            "Cards, UPI, net banking, and wallets depend on what your Razorpay account has enabled. You cannot choose a specific UPI app such as PhonePe, but eligible UPI apps may appear automatically on an Android device.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                },
                dismissButton = { OutlinedButton(onClick = {
                    checkout = null
                    message = "Payment is not confirmed yet. If money was debited, wait a few seconds and check payment before starting again."
                    refresh++
                }) { Text("I'll check later") } }
            )
        }
    }
}

@Composable
private fun usageLine(label: String, usage: com.welsalia.rensaren.data.model.SubscriptionUsage) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // A null limit means no cap and is shown as "∞".
        Text("$label: ${usage.used}/${usage.limit ?: "∞"}", style = MaterialTheme.typography.bodySmall)
        // A bar is drawn only for a positive limit, which avoids dividing by zero. Usage over the
        // limit is clamped to a full bar: 3/10 gives 0.3, and 12/10 gives 1.2, shown as 1.0.
        usage.limit?.takeIf { it > 0 }?.let {
            LinearProgressIndicator(progress = { (usage.used.toFloat() / it).coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth())
        }
    }
}
