/*
 * Shows one customer's profile by loading it through the management API. While the load runs it
 * shows a spinner; on failure it shows an error with a retry button; on success it shows the
 * profile. The counter r keys the load effect, so bumping it (from Retry, or after the edit form
 * saves) fetches again. The flag m picks MobileCustomerProfile or the wide inline layout, and both
 * lay out each field through CustomerDetailField. A separate preview flag opens PhotoPreview, and
 * only when customerPhotoUrl resolves a URL.
 */
package com.welsalia.rensaren.presentation.screens.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.welsalia.rensaren.data.model.CustomerModel
import com.welsalia.rensaren.presentation.components.AppTopBar
import com.welsalia.rensaren.presentation.components.CustomerAvatar
import com.welsalia.rensaren.presentation.components.PhotoPreview
import com.welsalia.rensaren.presentation.components.PrimaryButton
import com.welsalia.rensaren.presentation.components.customerPhotoUrl
import com.welsalia.rensaren.presentation.theme.LocalMobileDesign
import com.welsalia.rensaren.presentation.util.statementBalance
import com.welsalia.rensaren.util.Result
import com.welsalia.rensaren.util.SharedPrefs
import org.koin.compose.koinInject

/**
 * Voyager screen for one customer; onSaved runs after the edit form reports a save, right after a
 * reload has been requested here.
 */
class CustomerDetailScreen(
    private val customerId: String,
    private val onSaved: () -> Unit = {},
) : Screen {
    @Composable override fun Content() {
        val nav = LocalNavigator.currentOrThrow; val m = LocalMobileDesign.current
        val api = rememberManagementApi()
        // r is rememberSaveable, so the reload counter survives recreation; s is plain remember,
        // so after recreation the effect fetches again anyway.
        var r by rememberSaveable { mutableStateOf(0) }
        var s by remember { mutableStateOf<Result<CustomerModel>>(Result.Loading) }
        var preview by remember { mutableStateOf(false) }
        // Setting Loading first makes a retry replace the old error with the spinner. If
        // customerId or r changes mid-call, the effect is cancelled and restarted, so a stale
        // result never lands in s.
        LaunchedEffect(customerId, r) { s = Result.Loading; s = api.customer(customerId) }
        Scaffold(topBar = { AppTopBar("Customer details", { nav.pop() }) }, containerColor = MaterialTheme.colorScheme.background, contentColor = MaterialTheme.colorScheme.onBackground) { p ->
            Column(Modifier.fillMaxSize().padding(p).verticalScroll(rememberScrollState()).padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // The content width is capped at 640dp when m is true and at 800dp otherwise, and
                // is centred by the outer column.
                Column(Modifier.widthIn(max = if (m) 640.dp else 800.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    // Copying s into x lets the when smart-cast to Error and Success, which a
                    // delegated var cannot do.
                    when (val x = s) {
                        Result.Loading -> CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
                        is Result.Error -> { Text(x.message, color = MaterialTheme.colorScheme.error); TextButton(onClick = { r++ }) { Text("Retry") } }
                        is Result.Success -> {
                            // The edit permission is read from SharedPrefs under "parties.edit" on
                            // each recomposition of the success branch; when it is false, no edit
                            // button is shown in either layout.
                            val c = x.data; val photoUrl = customerPhotoUrl(c.photo); val can = koinInject<SharedPrefs>().can("parties.edit")
                            // Only open the form while this screen is the top of the stack
                            val edit = remember(nav, this@CustomerDetailScreen) { { if (nav.lastItem == this@CustomerDetailScreen) nav.push(CustomerFormScreen(customerId) { r++; onSaved() }) } }
                            // The photo callback is null when there is no URL, so the avatar gets
                            // no tap action rather than opening an empty preview.
                            if (m) MobileCustomerProfile(c, can, edit, if (photoUrl != null) ({ preview = true }) else null)
                            else {
                                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                                    // The wide layout uses a 112dp avatar, while the mobile layout
                                    // uses 96dp.
                                    CustomerAvatar(c.name, c.photo, 112.dp, "View customer photo", if (photoUrl != null) ({ preview = true }) else null)
                                    if (photoUrl != null) TextButton(onClick = { preview = true }) { Text("View photo") }
                                    else Text("No customer photo", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                                }
                                Text(c.name, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
                                if (can) PrimaryButton("Edit customer", onClick = edit)
                                HorizontalDivider()
                                CustomerDetailField("Mobile number", c.mobileNo); CustomerDetailField("Address", c.address); CustomerDetailField("State", c.state)
                                CustomerDetailField("Group", c.group); CustomerDetailField("GSTIN", c.gstNo); CustomerDetailField("Aadhaar", c.adharNo)
                                // The stored opening balance is formatted by statementBalance; the
                                // note below is shown only in this wide layout.
                                CustomerDetailField("Original opening balance", statementBalance(c.openingBalance))
                                Text("This is the original opening balance, not the current outstanding. View the account statement for current dues and payments.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                            }
                            // preview is checked together with photoUrl, so a later reload that
                            // drops the photo hides the preview. Dismissing it clears the flag,
                            // and the flag is not saveable, so recreation closes it.
                            if (preview && photoUrl != null) PhotoPreview(photoUrl, "${c.name} photo") { preview = false }
                        }
                    }
                }
            }
        }
    }
}

/** One labelled detail of the customer; a blank value reads "Not added". */
@Composable
internal fun CustomerDetailField(label: String, value: String?) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
        // Both null and whitespace-only values fall back; for example, "  " for address shows "Not
        // added".
        Text(value?.takeIf { it.isNotBlank() } ?: "Not added", style = MaterialTheme.typography.bodyLarge)
    }
}

/** The mobile layout of the profile: the same photo, name, edit action and details as the wide one. */
@Composable
internal fun MobileCustomerProfile(customer: CustomerModel, canEdit: Boolean, onEdit: () -> Unit, onPhoto: (() -> Unit)?) {
    // Only the avatar, name and edit button sit in this inner column, with 12dp spacing and
    // centred.
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        CustomerAvatar(customer.name, customer.photo, 96.dp, "View customer photo", onPhoto)
        Text(customer.name, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
        if (canEdit) PrimaryButton("Edit customer", onClick = onEdit)
    }
    // The divider and fields are emitted straight into the caller's column, so they take its 16dp
    // spacing and its start alignment.
    HorizontalDivider()
    CustomerDetailField("Mobile number", customer.mobileNo); CustomerDetailField("Address", customer.address); CustomerDetailField("State", customer.state)
    CustomerDetailField("Group", customer.group); CustomerDetailField("GSTIN", customer.gstNo); CustomerDetailField("Aadhaar", customer.adharNo)
    // Unlike the wide layout, this layout has no "View photo" button or opening-balance note; the
    // photo opens only by tapping the avatar.
    CustomerDetailField("Original opening balance", statementBalance(customer.openingBalance))
}
