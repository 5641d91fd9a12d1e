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
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welsalia.rensaren.data.model.SubscriptionItem
import com.welsalia.rensaren.presentation.components.PrimaryButton
import com.welsalia.rensaren.presentation.theme.LocalMobileDesign
import com.welsalia.rensaren.presentation.theme.MobileDesign
import com.welsalia.rensaren.presentation.util.formatCurrency
import com.welsalia.rensaren.presentation.util.formatDate

/**
 * Paise are divided as a Double so fractional rupees survive, e.g. 12345 becomes 123.45 before
 * formatting. Integer division would drop the 45.
 */
internal fun price(paise: Long) = formatCurrency(paise / 100.0)
/**
 * Only the exact lowercase "yearly" counts as yearly. Any other value, including "Yearly" or an
 * unknown string, falls back to monthly.
 */
internal fun term(period: String) = if (period == "yearly") "Yearly" else "Monthly"

@Composable
internal fun SubscriptionCard(
    item: SubscriptionItem,
    period: String,
    enabled: Boolean,
    hasPending: Boolean,
    onPay: () -> Unit
) {
    // The early return keeps the desktop card from also being drawn under the mobile layout.
    if (LocalMobileDesign.current) {
        MobileSubscriptionCard(item, period, enabled, hasPending, onPay)
        return
    }
    OutlinedCard(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(if (item.kind == "staff") "STAFF · PER SHOP" else "BUSINESS", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
            Text(item.title, style = MaterialTheme.typography.titleLarge)
            if (item.subtitle.isNotBlank()) Text(item.subtitle, style = MaterialTheme.typography.bodyMedium)
            // These labels repeat those in SubscriptionStatus, so the two layouts disagree if only
            // one is edited.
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
            // There is no date line when validUntil is null. For "grace" the same date is labelled
            // as the grace end.
            item.validUntil?.let {
                Text(
                    "${if (item.status == "grace") "Grace ends" else "Valid until"} ${formatDate(it)}",
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Free and disabled items show no price and no pay button. The mobile card applies the
            // same rule, so change both together.
            if (item.status !in setOf("free", "disabled")) {
                val amount = if (period == "yearly") item.yearlyPrice else item.monthlyPrice
                Text("${price(amount)} / ${if (period == "yearly") "year" else "month"}", style = MaterialTheme.typography.titleMedium)
                Button(
                    onClick = onPay,
                    enabled = enabled && amount > 0,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // A pending payment takes priority over the status, so an active item with a
                    // pending payment shows "Check / continue payment" rather than "Renew".
                    Text(if (hasPending) "Check / continue payment" else if (item.status == "active") "Renew" else "Choose ${term(period).lowercase()} plan")
                }
            }
        }
    }
}

@Composable
internal fun SubscriptionDialogButton(
    enabled: Boolean,
    onClick: () -> Unit,
    content: @Composable RowScope.() -> Unit
) {
    if (LocalMobileDesign.current) {
        // Mobile uses a full-width filled button at least 52dp tall. Other layouts get a plain
        // text button.
        Button(onClick, Modifier.fillMaxWidth().heightIn(min = 52.dp), enabled = enabled, shape = MobileDesign.controlShape, content = content)
    } else {
        TextButton(onClick, enabled = enabled, content = content)
    }
}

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

@Composable
internal fun SubscriptionStatus(status: String) {
    // "failed" is checked before this set in both colour choices, so its error colours always win.
    // Unlisted statuses get the primary colours.
    val needsAttention = status in setOf("grace", "expired", "pending", "creating")
    Surface(
        color = when {
            status == "failed" -> MaterialTheme.colorScheme.errorContainer
            needsAttention -> MaterialTheme.colorScheme.tertiaryContainer
            else -> MaterialTheme.colorScheme.primaryContainer
        },
        shape = MaterialTheme.shapes.small
    ) {
        // An unrecognised status is shown as its raw string rather than hidden.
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
                status == "failed" -> MaterialTheme.colorScheme.onErrorContainer
                needsAttention -> MaterialTheme.colorScheme.onTertiaryContainer
                else -> MaterialTheme.colorScheme.onPrimaryContainer
            }
        )
    }
}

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
                        // Only free and disabled items show "FREE". Expired and grace items still
                        // show "PAID".
                        Text(
                            if (item.status in setOf("free", "disabled")) "FREE" else "PAID",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onPrimaryContainer
                        )
                    }
                }
                // weight(1f) gives the text column the row width left after the badge, so long
                // titles wrap instead of pushing the badge off.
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

            SubscriptionStatus(item.status)
            item.validUntil?.let {
                Text(
                    "${if (item.status == "grace") "Grace ends" else "Valid until"} ${formatDate(it)}",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }

            if (item.status !in setOf("free", "disabled")) {
                val amount = if (period == "yearly") item.yearlyPrice else item.monthlyPrice
                Text(
                    "${price(amount)} / ${if (period == "yearly") "year" else "month"}",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold
                )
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
