package com.welsalia.rensaren.presentation.screens.businesses

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import com.welsalia.rensaren.data.model.BusinessSummary
import com.welsalia.rensaren.data.remote.BusinessesApi
import com.welsalia.rensaren.presentation.components.PrimaryButton
import com.welsalia.rensaren.util.BusinessContext
import com.welsalia.rensaren.util.SharedPrefs
import kotlinx.coroutines.CoroutineScope

/**
 * Renders the business switcher dialog body with two modes chosen by showForm: a list of
 * businesses, or an add/edit form. All state lives in the MutableState parameters owned by the
 * caller; this function only reads and writes them. Beyond the scroll position it keeps nothing of
 * its own. The mobile flag swaps in a different list and field layout, mask style and footer.
 */
@Composable
internal fun BusinessSwitcherDialogContent(
    mobile: Boolean,
    activeId: String,
    locked: Boolean,
    canSwitch: Boolean,
    prefs: SharedPrefs,
    onDismiss: () -> Unit,
    showForm: MutableState<Boolean>,
    editing: MutableState<BusinessSummary?>,
    busy: MutableState<Boolean>,
    discardForm: MutableState<Boolean>,
    businesses: MutableState<List<BusinessSummary>>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    search: MutableState<String>,
    reload: MutableState<Int>,
    name: MutableState<String>,
    shopName: MutableState<String>,
    address: MutableState<String>,
    state: MutableState<String>,
    gst: MutableState<String>,
    requestId: MutableState<String>,
    validationShown: MutableState<Boolean>,
    pendingSwitch: MutableState<BusinessSummary?>,
    scope: CoroutineScope,
    api: BusinessesApi,
    context: BusinessContext,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The header row holds a title and subtitle that take all spare width, plus the close
        // button at the end.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 24.dp, top = 12.dp, end = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    text = if (showForm.value) {
                        // In form mode the title depends on whether a business is being edited
                        // (editing non-null) or created; in list mode it depends only on the
                        // mobile flag.
                        if (editing.value != null) "Edit business" else "Add business"
                    } else {
                        if (mobile) "Switch business" else "Your businesses"
                    },
                    style = MaterialTheme.typography.titleLarge,
                )
                Text(
                    text = if (mobile) {
                        // On mobile only the last four digits are shown, so "9876543210" becomes
                        // "•••••• 3210". A number of four or fewer characters is shown unmasked.
                        val phone = prefs.accountPhone.orEmpty()
                        "Login · " + if (phone.length > 4) "•••••• ${phone.takeLast(4)}" else phone
                    } else {
                        "Login number: ${prefs.accountPhone.orEmpty()}"
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = if (mobile) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.bodySmall,
                )
            }
            // Closing is disabled while busy is true, so the dialog cannot be dismissed in the
            // middle of a save.
            IconButton(
                enabled = !busy.value,
                onClick = {
                    // While the form is open, closing asks to discard it first.
                    if (showForm.value) {
                        // Only the discardForm flag is raised here; the form stays open until
                        // whatever reads that flag acts on it.
                        discardForm.value = true
                    } else {
                        onDismiss()
                    }
                },
            ) { Text("✕") }
        }
        // The mobile list view has no dividers around its body; every other mode gets one here and
        // one again below the body.
        if (!(mobile && !showForm.value)) HorizontalDivider()
        if (mobile && !showForm.value) {
            // The mobile list is given the raw list, search text and error, and renders them
            // itself. Retrying bumps the reload counter, and editing is offered only when the
            // subscription is not read-only.
            MobileBusinessList(
                businesses.value,
                activeId,
                loading.value,
                locked,
                canSwitch,
                error.value,
                search.value,
                { search.value = it },
                { reload.value += 1 },
                !prefs.subscriptionReadOnly,
                { business -> openForm(editing, name, shopName, address, state, gst, requestId, validationShown, error, showForm, business) },
                {
                    // Tapping the already active business does nothing. Any other business clears
                    // the old error and is stored as pendingSwitch; nothing in this function
                    // performs the switch itself.
                    if (it.id != activeId) {
                        error.value = null
                        pendingSwitch.value = it
                    }
                },
                Modifier.weight(1f),
            )
        } else {
        // weight(1f) lets this scrolling area take the height left between the header and footer,
        // so the footer buttons stay in view however long the content grows.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(if (mobile) 20.dp else 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The warning shows in both list and form mode whenever canSwitch is false.
            if (!canSwitch) {
                Text(
                    "Please wait for the current save to finish.",
                    color = MaterialTheme.colorScheme.error,
                )
            }
            if (showForm.value) {
                // The mobile fields get the same input limits as the desktop fields below: shop
                // name 150, owner name 100, address 500 characters. GST is uppercased and stripped
                // to letters and digits, capped at 15, so "27ab-cde" is stored as "27ABCDE".
                if (mobile) MobileBusinessFields(shopName.value,name.value,address.value,state.value,gst.value,!busy.value,validationShown.value,editing.value!=null,{shopName.value=it.take(150)},{name.value=it.take(100)},{address.value=it.take(500)},{state.value=it},{gst.value=it.uppercase().filter(Char::isLetterOrDigit).take(15)}) else {
            // The intro text differs for a new business (billing note) and an edit (re-approval
            // note).
            Text(
                if (editing.value == null) {
                    "Your first owned business is free. When subscription billing is enabled, each extra business needs its own monthly or yearly plan. Save its details, then open Subscriptions to pay and enable changes. Shop approval is separate."
                } else {
                    "These details belong only to this business. Changing identity details requires admin approval again. Your login number stays the same."
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Errors only appear after validationShown is set, and length is checked after
            // trimming, so " a " still counts as too short.
            OutlinedTextField(
                value = shopName.value,
                onValueChange = { shopName.value = it.take(150) },
                label = { Text("New business name") },
                singleLine = true,
                enabled = !busy.value,
                isError = validationShown.value && shopName.value.trim().length < 2,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = name.value,
                onValueChange = { name.value = it.take(100) },
                label = { Text("Your name") },
                singleLine = true,
                enabled = !busy.value,
                isError = validationShown.value && name.value.trim().length < 2,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = address.value,
                onValueChange = { address.value = it.take(500) },
                label = { Text("Address") },
                enabled = !busy.value,
                isError = validationShown.value && address.value.trim().length < 5,
                maxLines = 4,
                minLines = 2,
                modifier = Modifier.fillMaxWidth(),
            )
            // The state field is flagged only when blank; no other check on its value is made
            // here.
            BusinessStateField(
                state = state.value,
                onStateChange = { state.value = it },
                enabled = !busy.value,
                isError = validationShown.value && state.value.isBlank(),
            )
            // Input is already limited to 15 uppercase letters and digits, so the regex only
            // checks the position pattern: 2 digits, 5 letters, 4 digits, a letter, a digit 1–9 or
            // letter, a literal Z, then one letter or digit. A blank value is never flagged
            // because GST is optional.
            OutlinedTextField(
                value = gst.value,
                onValueChange = { gst.value = it.uppercase().filter(Char::isLetterOrDigit).take(15) },
                label = { Text("GST (optional)") },
                supportingText = { Text("15-character GSTIN") },
                singleLine = true,
                enabled = !busy.value,
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                isError = validationShown.value && gst.value.isNotBlank() &&
                    !Regex("""[0-9]{2}[A-Z]{5}[0-9]{4}[A-Z][1-9A-Z]Z[0-9A-Z]""").matches(gst.value),
                modifier = Modifier.fillMaxWidth(),
            )
            // This note matches the footer button label, which also switches on editing being
            // null.
            Text(
                if (editing.value == null) {
                    "Create & switch opens the new dashboard and discards unsaved work on the current screen."
                } else {
                    "Saving reloads this business's dashboard and discards unsaved work on the current screen."
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
                }
            } else {
            Text(
                "Each business keeps its own records. Choose the business you want to work in.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The search box appears only when there are more than five businesses.
            if (businesses.value.size > 5) {
                OutlinedTextField(search.value, { search.value = it }, label={ Text("Search businesses") }, leadingIcon={ Icon(Icons.Default.Search, contentDescription=null) }, singleLine=true, modifier=Modifier.fillMaxWidth())
            }
            if (loading.value) {
                Box(
                    modifier = Modifier.fillMaxWidth().padding(24.dp),
                    contentAlignment = Alignment.Center,
                ) { CircularProgressIndicator() }
            } else {
                // Matching is a case-insensitive substring test on the shop name against the
                // trimmed query.
                val filtered = businesses.value.filter { it.shop.name.contains(search.value.trim(), ignoreCase=true) }
                // The empty message is suppressed while an error is shown, and it separates "no
                // businesses at all" from "none match the query".
                if (filtered.isEmpty() && error.value == null) Text(if (businesses.value.isEmpty()) "No businesses found." else "No businesses match this name.")
                // Rows here fold locked into canSwitch, whereas the mobile list receives locked
                // and canSwitch separately.
                filtered.forEach { business ->
                    BusinessRow(
                        business = business,
                        active = business.id == activeId,
                        canSwitch = canSwitch && !locked,
                        onSwitch = {
                            if (business.id != activeId) {
                                // Same rule as the mobile list: clear the old error, then record
                                // the choice as pending.
                                error.value = null
                                pendingSwitch.value = business
                            }
                        },
                    )
                }
                // Manage appears only if the active business is in the loaded list with accessRole
                // "owner". It opens the form prefilled with that business and is disabled when
                // locked or when the subscription is read-only.
                businesses.value.firstOrNull { it.id == activeId && it.accessRole=="owner" }?.let { active ->
                TextButton({ openForm(editing,name,shopName,address,state,gst,requestId,validationShown,error,showForm,active) }, enabled=!locked&&!prefs.subscriptionReadOnly){ Text("Manage") }
                }
            }
            }
            // The error text is shown in both list and form mode, but Retry only in list mode.
            // Retry bumps the reload counter and is disabled while a load is running.
            error.value?.let {
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
                if (!showForm.value) TextButton({ reload.value += 1 }, enabled=!loading.value) { Text("Retry") }
            }
        }
        }
        // Mirrors the top divider condition so both edges of the body match.
        if (!(mobile&&!showForm.value)) HorizontalDivider()
        // The mobile form footer uses PrimaryButton and passes busy to it; the desktop footer
        // below uses a plain Button.
        if (mobile && showForm.value) {
            Row(Modifier.fillMaxWidth().padding(20.dp), horizontalArrangement=Arrangement.spacedBy(12.dp), verticalAlignment=Alignment.CenterVertically) {
                TextButton({discardForm.value=true},enabled=!busy.value){Text("Cancel")}
                // The label and saveBusiness call match the desktop footer. The button is enabled
                // only when the dialog is not locked.
                PrimaryButton(if(editing.value==null)"Create & switch" else "Save business",{saveBusiness(scope,validationShown,gst,name,shopName,address,state,error,busy,editing,requestId,api,context,onDismiss)},Modifier.weight(1f),busy.value,!locked)
            }
        } else Row(
            modifier = Modifier.fillMaxWidth().padding(20.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The footer shows Cancel and Save while the form is open, and only an Add button
            // otherwise.
            if (showForm.value) {
                // Cancel raises discardForm rather than hiding the form directly, the same path
                // the close button takes.
                TextButton({discardForm.value=true},enabled=!busy.value){Text("Cancel")}
                Button({saveBusiness(scope,validationShown,gst,name,shopName,address,state,error,busy,editing,requestId,api,context,onDismiss)},Modifier.weight(1f),enabled=!locked){Text(if(editing.value==null)"Create & switch" else "Save business")}
            } else {
                // Add business opens the form with null, meaning a new entry. It is disabled while
                // locked, while loading, or while an error is shown.
                if (mobile) PrimaryButton("Add business",onClick={openForm(editing,name,shopName,address,state,gst,requestId,validationShown,error,showForm,null)},enabled=!locked&&!loading.value&&error.value==null,icon=Icons.Default.Add) else
                Button({openForm(editing,name,shopName,address,state,gst,requestId,validationShown,error,showForm,null)},Modifier.fillMaxWidth(),enabled=!locked&&!loading.value&&error.value==null){Text("Add business")}
            }
        }
    }
}
