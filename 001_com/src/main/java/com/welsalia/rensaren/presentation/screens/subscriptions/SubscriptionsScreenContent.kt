/*
 * Builds the scrollable body of the subscriptions screen from state holders that the caller owns
 * and shares with every row. The main composable reads the loading, busy, error and message flags
 * and one overview snapshot. It then emits rows in a fixed order: header, intro, progress bar,
 * banners, disabled notice, period toggle, sorted service items, mobile footer, orders, and a
 * reload button. The service and order rows get the same holders, the scope and the api, so their
 * actions report back through error, message, busy and reload. The private helpers below supply
 * the banners, the segmented period control, the theme colour roles and the bordered panel
 * modifier.
 */
package com.welsalia.rensaren.presentation.screens.subscriptions

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welsalia.rensaren.data.model.SubscriptionItem
import com.welsalia.rensaren.data.model.SubscriptionOrder
import com.welsalia.rensaren.data.model.SubscriptionOverview
import com.welsalia.rensaren.data.remote.SubscriptionsApi
import com.welsalia.rensaren.presentation.components.AppSectionHeader
import com.welsalia.rensaren.presentation.components.DukanButton
import com.welsalia.rensaren.presentation.components.ErrorBanner
import com.welsalia.rensaren.presentation.components.StatusBadge
import com.welsalia.rensaren.util.BusinessContext

import kotlinx.coroutines.CoroutineScope

/** Scaffold body of the subscriptions screen. */
@Composable
internal fun SubscriptionsScreenContent(
    padding: PaddingValues,
    screen: SubscriptionsScreen,
    mobile: Boolean,
    locked: Boolean,
    scope: CoroutineScope,
    api: SubscriptionsApi,
    context: BusinessContext,
    period: MutableState<String>,
    requestKey: MutableState<String>,
    requestId: MutableState<String>,
    loading: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    loadError: MutableState<String?>,
    reload: MutableState<Int>,
    error: MutableState<String?>,
    message: MutableState<String?>,
    overview: MutableState<SubscriptionOverview?>,
    prepared: MutableState<SubscriptionOrder?>,
    selected: MutableState<SubscriptionItem?>,
    selectedPeriod: MutableState<String>,
) {
    // The Box takes the whole area inside the scaffold padding. TopCenter keeps the list pinned to
    // the top and centred horizontally when its width is capped.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding),
        contentAlignment = Alignment.TopCenter,
    ) {
        // widthIn comes before fillMaxSize so that on mobile the fill is capped at 720dp. The
        // parent's TopCenter then centres the capped column.
        LazyColumn(
            modifier = Modifier
                .then(if (mobile) Modifier.widthIn(max = 720.dp) else Modifier)
                .fillMaxSize(),
            contentPadding = PaddingValues(if (mobile) 20.dp else 16.dp),
            verticalArrangement = Arrangement.spacedBy(if (mobile) 16.dp else 14.dp),
        ) {
            // On mobile the header is compact and drops its subtitle.
            item { SubscriptionsHeader(compact = mobile) }
            item { ShopsAndStaffIntroContent(mobile) }
            // One bar covers both the initial fetch (loading) and an action in flight (busy).
            if (loading.value || busy.value) {
                item { SubscriptionsLoadingBar() }
            }
            // Banners stack in a fixed order: the load failure with its retry, then the action
            // error, then the info message.
            loadError.value?.let { text ->
                item {
                    // Loading and reload are passed as holders, not values, so the Retry button
                    // can disable itself during a fetch and start the next one.
                    SubscriptionsErrorRetry(
                        message = text,
                        locked = locked,
                        loading = loading,
                        reload = reload,
                    )
                }
            }
            // Error and message are separate holders, so an action failure and an info notice can
            // show at the same time.
            error.value?.let { text ->
                item { SubscriptionsErrorBanner(message = text) }
            }
            message.value?.let { text ->
                item { SubscriptionsMessageBanner(message = text) }
            }

            // The overview is read once, so every row built in this pass uses the same snapshot
            // even if the state changes mid-build.
            val current = overview.value
            // While the overview is null, the list holds only the header, intro, progress bar,
            // banners and reload button.
            if (current != null) {
                // With auto-pay off, the notice sits above the toggle, and the toggle and item
                // rows still render.
                if (!current.enabled) {
                    item { SubscriptionsDisabledNotice() }
                }
                item {
                    // The toggle writes straight into the shared period holder, so any code that
                    // reads period sees the new value on its next read.
                    SubscriptionsToggle(
                        compact = mobile,
                        locked = locked,
                        period = period,
                    )
                }

                // sortedBy is stable, so items with the same status rank keep the order the
                // overview lists them in. The focused business's items then move to the top,
                // keeping that order.
                val sortedItems = current.items.sortedBy { screen.statusRank(it.status) }
                    .sortedWith(FocusBusinessComparator<SubscriptionItem>(screen))
                // The empty state is held back while loading, so a reload does not flash "no
                // services" before the data arrives.
                if (sortedItems.isEmpty() && !loading.value) {
                    // The empty state replaces only the item rows. The orders section below is
                    // built independently and can still show orders.
                    item { SubscriptionsEmptyState() }
                }
                // LazyColumn rejects duplicate keys, so kind plus targetId must be unique across
                // all items. The "order:" prefix below keeps order keys apart from these unless a
                // kind is literally "order".
                items(
                    count = sortedItems.size,
                    key = SubscriptionItemKey({ "${it.kind}:${it.targetId}" }, sortedItems),
                    contentType = SubscriptionItemContentType(ItemKeyNone, sortedItems),
                ) { index ->
                    SubscriptionItemContent(
                        items = sortedItems,
                        current = current,
                        locked = locked,
                        scope = scope,
                        api = api,
                        requestKey = requestKey,
                        requestId = requestId,
                        context = context,
                        period = period,
                        loading = loading,
                        loadError = loadError,
                        busy = busy,
                        error = error,
                        message = message,
                        prepared = prepared,
                        reload = reload,
                        selected = selected,
                        selectedPeriod = selectedPeriod,
                    )(this, index)
                }

                // The mobile footer sits between the service rows and the orders section, so on
                // wide layouts the orders follow the items directly.
                if (mobile) {
                    item { SubscriptionsMobileFooter() }
                }
                // The header appears only when there are orders. An empty orders list adds no
                // rows.
                if (current.orders.isNotEmpty()) {
                    item { SubscriptionsOrdersHeader() }
                }
                // Each order row receives the whole orders list and its index. Unlike the service
                // rows, order rows also get the mobile flag but not period, loadError, selected or
                // selectedPeriod.
                items(
                    count = current.orders.size,
                    key = ItemKeyLookup({ "order:${(it as SubscriptionOrder).id}" }, current.orders),
                    contentType = ItemContentTypeLookup(NullItemKey, current.orders),
                ) { index ->
                    SubscriptionOrderItem(
                        items = current.orders,
                        mobile = mobile,
                        current = current,
                        locked = locked,
                        scope = scope,
                        api = api,
                        requestKey = requestKey,
                        requestId = requestId,
                        context = context,
                        busy = busy,
                        error = error,
                        message = message,
                        prepared = prepared,
                        reload = reload,
                        loading = loading,
                    )(this, index)
                }
            }
            // This sits outside the overview null check, so it renders even when no overview has
            // loaded.
            item { ReloadButton(locked = locked, loading = loading, reload = reload) }
        }
    }

}

@Composable
private fun SubscriptionsHeader(compact: Boolean) {
    Column(verticalArrangement = Arrangement.spacedBy(if (compact) 14.dp else 6.dp)) {
        // The compact branch leaves out the subtitle, so mobile shows the title alone.
        if (compact) {
            AppSectionHeader(
                title = "My Subscriptions",
            )
        } else {
            AppSectionHeader(
                title = "My Subscriptions",
                subtitle = "All recurring subscription dues, orders, and payment status",
            )
        }
    }
}

@Composable
private fun SubscriptionsLoadingBar() {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A 16dp spinner with a 2dp stroke keeps the indicator about the height of the 13sp label
        // beside it.
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            strokeWidth = 2.dp,
            color = RensarenColors.Primary,
        )
        // The 8dp spacer separates the spinner from its label.
        Spacer(Modifier.width(8.dp))
        Text("Loading subscription dues...", color = RensarenColors.Muted, fontSize = 13.sp)
    }
}

@Composable
private fun SubscriptionsErrorRetry(
    message: String,
    locked: Boolean,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    reload: androidx.compose.runtime.MutableState<Int>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The banner is drawn first, and the Retry button sits 8dp below it.
        ErrorBanner(message = message)
        // Retry only bumps the reload counter, and any change of value is the signal to fetch
        // again. It is disabled while loading so repeated taps do not queue extra reloads.
        DukanButton(
            text = "Retry",
            onClick = { reload.value += 1 },
            enabled = !locked && !loading.value,
        )
    }
}

@Composable
private fun SubscriptionsErrorBanner(message: String) {
    Box(
        modifier = Modifier
            .fillMaxSize(),
    ) {
        // The padding sits inside the border: dukanPanel adds 12dp on every side, and the extra
        // bottom padding makes the bottom inset 32dp in total.
        Row(
            modifier = Modifier
                .dukanPanel(accent = RensarenColors.Tertiary, padding = 12.dp)
                .padding(bottom = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text the rest of the row, so a long message wraps inside the
            // panel instead of pushing past it.
            Text(
                message,
                color = RensarenColors.Tertiary,
                fontSize = 13.sp,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

@Composable
private fun SubscriptionsMessageBanner(message: String) {
    Box(
        modifier = Modifier
            .fillMaxSize(),
    ) {
        // This matches the error banner except for the colour: the border and text use the
        // secondary role instead of tertiary.
        Row(
            modifier = Modifier
                .dukanPanel(accent = RensarenColors.Accent, padding = 12.dp)
                .padding(bottom = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                message,
                color = RensarenColors.Accent,
                fontSize = 13.sp,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

@Composable
private fun SubscriptionsDisabledNotice() {
    Box(
        modifier = Modifier
            .fillMaxSize(),
    ) {
        // The Text carries the panel modifier itself, so the border wraps the notice text directly
        // with 12dp on each side and 32dp below.
        Text(
            "Auto-pay is turned off by the business. You can pause your records and pay manually when due.",
            color = RensarenColors.Muted,
            fontSize = 12.sp,
            modifier = Modifier
                .dukanPanel(padding = 12.dp)
                .padding(bottom = 20.dp),
        )
    }
}

@Composable
private fun SubscriptionsToggle(
    compact: Boolean,
    locked: Boolean,
    period: androidx.compose.runtime.MutableState<String>,
) {
    // wrapContentWidth lets the control keep its own width inside the full-width box, and the box
    // centres it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .wrapContentWidth(),
    ) {
        // The selected label is derived from period: "yearly" shows "Annually", and any other
        // value shows "Monthly". For example, with period "yearly", tapping Monthly writes
        // "monthly". The locked check inside onSelected repeats enabled, so even a click that gets
        // through cannot change period while locked.
        DukanSegmentedControl(
            options = listOf("Monthly", "Annually"),
            selected = if (period.value == BillingPeriod.YEARLY) "Annually" else "Monthly",
            onSelected = { mode ->
                if (!locked) {
                    // The labels must match the options strings exactly. Anything but "Annually"
                    // maps to MONTHLY.
                    period.value = if (mode == "Annually") BillingPeriod.YEARLY else BillingPeriod.MONTHLY
                }
            },
            enabled = !locked,
            modifier = if (compact) Modifier.widthIn(max = 220.dp) else Modifier.width(220.dp),
        )
    }
}

@Composable
private fun SubscriptionsEmptyState() {
    Box(modifier = Modifier.fillMaxSize()) {
        // The panel fills the row width, and the 20dp padding applied after the border sets the
        // space inside it. The children are centred horizontally.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .dukanPanel()
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("No linked platform services yet", color = RensarenColors.Ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
            // Center alignment keeps the wrapped description lines centred under the single-line
            // title.
            Text(
                "Active developer and packaged platform services will appear with their dues and order history.",
                color = RensarenColors.Muted,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

@Composable
private fun SubscriptionsMobileFooter() {
    // The 14dp padding comes after dukanPanel's border, so it is the inset inside the border.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .dukanPanel()
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text("Paid by the business", color = RensarenColors.Ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        // The explicit 17sp line height spaces out the wrapped 12sp text.
        Text(
            "Platform charges are prepared by the business. Your role is to review what is due, pause services you no longer need, or settle when ready.",
            color = RensarenColors.Muted,
            fontSize = 12.sp,
            lineHeight = 17.sp,
        )
    }
}

@Composable
private fun SubscriptionsOrdersHeader() {
    Row(
        modifier = Modifier.fillMaxSize(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) pushes the badge to the far right edge of the row.
        Text(
            "Subscription Orders",
            color = RensarenColors.Ink,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f),
        )
        // The badge label is a fixed string and does not depend on any state passed to this
        // screen.
        StatusBadge("Locked")
    }
}

// Colours of the subscription screen, taken from the app theme.
private object RensarenColors {
    /**
     * Each colour is a composable getter, so it is read from the current MaterialTheme at every
     * use and follows theme changes. Accent maps to the secondary role.
     */
    val Primary: Color @Composable get() = MaterialTheme.colorScheme.primary
    val Muted: Color @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant
    val Ink: Color @Composable get() = MaterialTheme.colorScheme.onSurface
    val Tertiary: Color @Composable get() = MaterialTheme.colorScheme.tertiary
    val Accent: Color @Composable get() = MaterialTheme.colorScheme.secondary
}

// The period values the subscriptions API takes.
private object BillingPeriod {
    /**
     * These are the exact strings stored in the period holder. The toggle compares against YEARLY
     * only, so anything else counts as monthly.
     */
    const val MONTHLY = "monthly"
    const val YEARLY = "yearly"
}

// A bordered panel; accent colours the border.
@Composable
private fun Modifier.dukanPanel(
    accent: Color = MaterialTheme.colorScheme.outlineVariant,
    padding: Dp = 0.dp,
): Modifier = fillMaxWidth()
    .border(1.dp, accent, MaterialTheme.shapes.medium)
    .padding(padding)

/**
 * Each option string is both the button label and the value passed back to onSelected, and
 * selection is plain string equality.
 */
@Composable
private fun DukanSegmentedControl(
    options: List<String>,
    selected: String,
    onSelected: (String) -> Unit,
    enabled: Boolean,
    modifier: Modifier = Modifier,
) {
    SingleChoiceSegmentedButtonRow(modifier = modifier) {
        // itemShape takes the index and count, so the first and last buttons get the rounded outer
        // ends of the row.
        options.forEachIndexed { index, option ->
            SegmentedButton(
                selected = option == selected,
                enabled = enabled,
                onClick = { onSelected(option) },
                shape = SegmentedButtonDefaults.itemShape(index = index, count = options.size)
            ) { Text(option) }
        }
    }
}
