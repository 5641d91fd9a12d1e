/*
 * Renders one outstanding-customer list entry as an avatar beside a tappable statement area, with
 * a divider underneath. The item holds its customer, a photo lookup and two callbacks, and is
 * drawn by calling the instance as a composable; tapping the avatar passes the customer id to
 * onProfile, while tapping the rest of the row passes it to onStatement.
 */
package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.welsalia.rensaren.data.model.OutstandingCustomerModel
import com.welsalia.rensaren.presentation.components.CustomerAvatar

class OutstandingCustomerItem(
    private val customer: OutstandingCustomerModel,
    private val photoFor: (OutstandingCustomerModel) -> String?,
    private val onProfile: (String) -> Unit,
    private val onStatement: (String) -> Unit
) {
    @Composable
    operator fun invoke() {
        val customerName = customer.name
        // The lookup runs on every recomposition and may return null, which is passed to the
        // avatar unchanged.
        val customerPhotoId = photoFor(customer)
        Column {
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                CustomerAvatar(
                    name = customerName,
                    photo = customerPhotoId,
                    onClick = { onProfile(customer.customerId) }
                )

                // The weight gives this area all the width left after the avatar. Because
                // clickable comes before padding, the 12dp margin is also tappable.
                BoxWithConstraints(
                    modifier = Modifier
                        .weight(1f)
                        .clickable(
                            role = Role.Button,
                            onClickLabel = "View statement for ${customer.name}",
                            onClick = { onStatement(customer.customerId) }
                        )
                        .padding(12.dp)
                ) {
                    MobileOutstandingCustomerRow(customer)
                }
            }
            // The divider sits in the Column rather than the Row, so it spans the full width and
            // is not indented by the row's start padding.
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        }
    }
}
