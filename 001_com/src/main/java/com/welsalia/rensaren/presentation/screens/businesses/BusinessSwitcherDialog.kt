/*
 * Shows the businesses of the login and handles switching, creating and editing them. The list and
 * form state is held here as remembered MutableStates and handed to BusinessSwitcherDialogContent,
 * openForm and saveBusiness, which all change the same objects. A switch is staged in
 * pendingSwitch, confirmed in a second dialog, then fetched with api.profile and passed to
 * context.activate. A save goes through saveBusiness, which creates or updates and activates the
 * result. busy is set during either request and blocks dismissal and further actions until the
 * request returns.
 */
package com.welsalia.rensaren.presentation.screens.businesses

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.welsalia.rensaren.data.model.BusinessProfileRequest
import com.welsalia.rensaren.data.model.BusinessSummary
import com.welsalia.rensaren.data.model.ShopModel
import com.welsalia.rensaren.data.remote.BusinessesApi
import com.welsalia.rensaren.presentation.theme.LocalMobileDesign
import com.welsalia.rensaren.presentation.theme.MobileDesign
import com.welsalia.rensaren.util.BusinessContext
import com.welsalia.rensaren.util.Result
import com.welsalia.rensaren.util.SharedPrefs
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * Lists the businesses of the login, switches to another one after a confirmation, and adds or
 * edits a business. Switching and saving activate the chosen business, which rebuilds the
 * workspace (BusinessContext.revision), so this dialog goes away with it.
 */
@Composable
fun BusinessSwitcherDialog(onDismiss: () -> Unit) {
    // True selects a full-screen surface with the mobile dialog shape; false selects a
    // width-capped surface.
    val mobile = LocalMobileDesign.current
    val prefs = koinInject<SharedPrefs>()
    val context = koinInject<BusinessContext>()
    val api = koinInject<BusinessesApi>()
    val scope = rememberCoroutineScope()
    // These states survive recomposition but are lost when the dialog leaves composition, so
    // reopening starts with an empty form and a fresh list load.
    val showForm = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf<BusinessSummary?>(null) }
    val busy = remember { mutableStateOf(false) }
    val discardForm = remember { mutableStateOf(false) }
    val businesses = remember { mutableStateOf(emptyList<BusinessSummary>()) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val search = remember { mutableStateOf("") }
    // A counter, not data. Bumping it, for example from 0 to 1, changes the key of the
    // LaunchedEffect below and reloads the list.
    val reload = remember { mutableStateOf(0) }
    val name = remember { mutableStateOf("") }
    val shopName = remember { mutableStateOf("") }
    val address = remember { mutableStateOf("") }
    val state = remember { mutableStateOf("") }
    val gst = remember { mutableStateOf("") }
    // Empty until openForm writes a UUID; saveBusiness sends null in that case.
    val requestId = remember { mutableStateOf("") }
    val validationShown = remember { mutableStateOf(false) }
    val pendingSwitch = remember { mutableStateOf<BusinessSummary?>(null) }
    // A running save or switch locks every action of the dialog.
    val locked = busy.value

    // Runs on first composition and again each time reload changes; a change cancels a load still
    // in flight and starts a new one.
    LaunchedEffect(reload.value) {
        loading.value = true
        error.value = null
        // On failure the previous list stays in place, and only the error message changes. A
        // result that is neither Success nor Error gets a generic message.
        when (val result = api.list()) {
            is Result.Success -> businesses.value = result.data
            is Result.Error -> error.value = result.message
            else -> error.value = "Unable to load your businesses. Please retry."
        }
        loading.value = false
    }

    Dialog(
        onDismissRequest = {
            if (!busy.value) {
                // Back or an outside tap does nothing while busy. With the form open it asks to
                // discard the form instead of closing.
                if (showForm.value) discardForm.value = true else onDismiss()
            }
        },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = if (mobile) {
                Modifier.fillMaxSize()
            } else {
                // On larger screens the dialog is at most 560dp wide and 85% of the window height.
                Modifier.widthIn(max = 560.dp).fillMaxWidth().fillMaxHeight(0.85f)
            },
            shape = if (mobile) MobileDesign.dialogShape else AlertDialogDefaults.shape,
        ) {
            // locked and canSwitch are both read from busy, so one request disables switching and
            // the other actions together.
            BusinessSwitcherDialogContent(
                mobile = mobile,
                activeId = prefs.businessId.orEmpty(),
                locked = locked,
                canSwitch = !busy.value,
                prefs = prefs,
                onDismiss = onDismiss,
                showForm = showForm,
                editing = editing,
                busy = busy,
                discardForm = discardForm,
                businesses = businesses,
                loading = loading,
                error = error,
                search = search,
                reload = reload,
                name = name,
                shopName = shopName,
                address = address,
                state = state,
                gst = gst,
                requestId = requestId,
                validationShown = validationShown,
                pendingSwitch = pendingSwitch,
                scope = scope,
                api = api,
                context = context,
            )
        }
    }

    // The confirmation is shown while a business is staged. It reuses the shared error state, so
    // an error already in it, such as a failed list load, also shows here until Switch clears it.
    pendingSwitch.value?.let { business ->
        AlertDialog(
            onDismissRequest = { if (!busy.value) pendingSwitch.value = null },
            title = { Text("Switch to ${business.shop.name}?") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Unsaved work on the current screen will be discarded.")
                    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        busy.value = true
                        error.value = null
                        scope.launch {
                            // The profile of the chosen business comes from the server with its
                            // id in X-Business-Id; activating it makes that business the current one.
                            when (val profile = api.profile(business.id)) {
                                is Result.Success -> {
                                    // The staged business is cleared before activation, so the
                                    // confirmation closes along with the main dialog.
                                    pendingSwitch.value = null
                                    context.activate(profile.data)
                                    onDismiss()
                                }
                                is Result.Error -> error.value = profile.message
                                else -> error.value = "Unable to open this business. Please retry."
                            }
                            // Reached after every outcome; on failure it re-enables the buttons so
                            // the user can retry or cancel.
                            busy.value = false
                        }
                    },
                    enabled = !busy.value,
                ) { Text(if (busy.value) "Switching…" else "Switch") }
            },
            dismissButton = {
                TextButton({ pendingSwitch.value = null }, enabled = !busy.value) { Text("Cancel") }
            },
        )
    }

    // Discarding closes the form and clears its flags and error but keeps the typed values;
    // openForm overwrites them the next time the form opens.
    if (discardForm.value) {
        AlertDialog(
            onDismissRequest = { discardForm.value = false },
            title = { Text("Discard changes?") },
            text = { Text("The details entered in this form will be lost.") },
            confirmButton = {
                TextButton({
                    discardForm.value = false
                    showForm.value = false
                    editing.value = null
                    validationShown.value = false
                    error.value = null
                }) { Text("Discard") }
            },
            dismissButton = {
                TextButton({ discardForm.value = false }) { Text("Keep editing") }
            },
        )
    }
}

/**
 * Opens the form for [business], or for a new business when it is null, with a fresh request id so
 * a repeated create is answered with the business it already made.
 */
internal fun openForm(
    editing: MutableState<BusinessSummary?>,
    name: MutableState<String>,
    shopName: MutableState<String>,
    address: MutableState<String>,
    state: MutableState<String>,
    gst: MutableState<String>,
    requestId: MutableState<String>,
    validationShown: MutableState<Boolean>,
    error: MutableState<String?>,
    showForm: MutableState<Boolean>,
    business: BusinessSummary?,
) {
    // With a null business every field becomes empty through orEmpty, giving a blank create form.
    editing.value = business
    name.value = business?.name.orEmpty()
    shopName.value = business?.shop?.name.orEmpty()
    address.value = business?.shop?.address.orEmpty()
    state.value = business?.shop?.state.orEmpty()
    gst.value = business?.shop?.gstNumber.orEmpty()
    // Each opening gets a new id, so retries from the same open form reuse it, while reopening the
    // form counts as a new request.
    requestId.value = UUID.randomUUID().toString()
    validationShown.value = false
    error.value = null
    showForm.value = true
}

/**
 * Checks the form with the same rules its fields mark as errors, then creates the business (or
 * updates the one being edited) and activates the business the server answers with.
 */
internal fun saveBusiness(
    scope: CoroutineScope,
    validationShown: MutableState<Boolean>,
    gst: MutableState<String>,
    name: MutableState<String>,
    shopName: MutableState<String>,
    address: MutableState<String>,
    state: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    editing: MutableState<BusinessSummary?>,
    requestId: MutableState<String>,
    api: BusinessesApi,
    context: BusinessContext,
    onDismiss: () -> Unit,
) {
    // Ignores a second tap while a save or switch is running, so the same request is not sent
    // twice.
    if (busy.value) return
    // Set before the checks, so the fields show their errors even when the save stops below.
    validationShown.value = true
    // An empty GST is accepted. Otherwise the whole value, as typed, must be 15 characters: 2
    // digits, 5 capitals, 4 digits, a capital, a character from 1–9 or A–Z, a literal Z, and a
    // digit or capital. "22AAAAA0000A1Z5" passes, and the lowercase version fails.
    val gstValid = gst.value.isBlank() ||
        Regex("""[0-9]{2}[A-Z]{5}[0-9]{4}[A-Z][1-9A-Z]Z[0-9A-Z]""").matches(gst.value)
    // Lengths are counted after trimming: " A " becomes "A", length 1, and is rejected. A failed
    // check returns without setting any error text.
    if (shopName.value.trim().length < 2 || name.value.trim().length < 2 ||
        address.value.trim().length < 5 || state.value.isBlank() || !gstValid
    ) return
    // Text fields are sent trimmed, except the GST, which is sent as typed or as null when blank.
    val request = BusinessProfileRequest(
        name = name.value.trim(),
        shop = ShopModel(
            name = shopName.value.trim(),
            address = address.value.trim(),
            state = state.value.trim(),
            gstNumber = gst.value.ifBlank { null },
        ),
        requestId = requestId.value.ifBlank { null },
    )
    // Captured before launching, so the request targets the business being edited at the time of
    // the tap.
    val target = editing.value
    busy.value = true
    error.value = null
    scope.launch {
        // No target means create, which carries the request id; otherwise the edited business is
        // updated by its id.
        val result = if (target == null) api.create(request) else api.update(target.id, request)
        when (result) {
            is Result.Success -> {
                context.activate(result.data)
                onDismiss()
            }
            is Result.Error -> error.value = result.message
            else -> error.value = "Unable to save this business. Please retry."
        }
        // Runs after every outcome; on failure the form stays open with the message, and on
        // success the dialog has already been dismissed.
        busy.value = false
    }
}
