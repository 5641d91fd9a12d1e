package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.navigator.Navigator
import com.welsalia.rensaren.presentation.screens.subscriptions.SubscriptionsScreen
import com.welsalia.rensaren.util.SharedPrefs

/**
 * Body of the banner shown while the subscription is read-only: the server's subscription
 * message, or a default text when it sent none, and a way to the plans.
 */
internal class SubscriptionReadOnlyBanner(
    private val sharedPrefs: SharedPrefs,
    private val navigator: Navigator,
) {
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Default.Lock, contentDescription = null)
            Text(
                sharedPrefs.subscriptionMessage
                    ?: "Your subscription is read-only. Records can be viewed and exported, but not changed.",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
            )
            // Leads to the plans, where the expired one can be renewed.
            TextButton(onClick = { navigator.push(SubscriptionsScreen(sharedPrefs.businessId)) }) { Text("Renew") }
        }
    }
}
