/*
 * A Compose screen adds a customer when customerId is null and edits a loaded one otherwise. A
 * LaunchedEffect fills a state map of text fields, either with blank starting values or with those
 * fetched from the API. It then stores a JSON draft of those fields and a snapshot of them. Every
 * text edit goes through changeCustomerField, which updates the map and rebuilds the draft
 * together. Comparing the draft with the snapshot's JSON gives the dirty flag, which gates saving
 * and the discard dialog. Saving copies the fields and passes them, with the photo state, to
 * saveCustomerEdits in a coroutine.
 */
package com.welsalia.rensaren.presentation.screens.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.welsalia.rensaren.data.model.CustomerModel
import com.welsalia.rensaren.data.remote.CustomerGroup
import com.welsalia.rensaren.presentation.components.AppSurfaceCard
import com.welsalia.rensaren.presentation.components.AppTopBar
import com.welsalia.rensaren.presentation.components.DukanTextField
import com.welsalia.rensaren.presentation.components.InlineLoadingIndicator
import com.welsalia.rensaren.presentation.components.PhotoPreview
import com.welsalia.rensaren.presentation.components.customerPhotoUrl
import com.welsalia.rensaren.presentation.theme.LocalMobileDesign
import com.welsalia.rensaren.util.Result
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Adds a customer (null customerId) or edits one. An edit sends only the changed fields and never
 * the opening balance, which is set once when the customer is added.
 */
@Composable
fun CustomerEditor(customerId: String?, onCancel: () -> Unit, onSaved: () -> Unit) {
    val api = rememberManagementApi()
    val mobile = LocalMobileDesign.current
    val scope = rememberCoroutineScope()
    // The editor's working copy of the fields, keyed by the names customerEditorFields produces;
    // the form reads and writes only this map.
    val fields = remember { mutableStateMapOf<String, String>() }
    // JSON text of the fields, kept in step by changeCustomerField, so the change check is a plain
    // string comparison.
    val draft = remember { mutableStateOf("") }
    // The fields as loaded; null until the customer is loaded. Unsaved edits differ from these.
    val original = remember { mutableStateOf<Map<String, String>?>(null) }
    val customer = remember { mutableStateOf<CustomerModel?>(null) }
    val photoDraft = remember { CustomerPhotoDraft() }
    val pendingPhotoName = remember { mutableStateOf<String?>(null) }
    val removePhoto = remember { mutableStateOf(false) }
    val previewPhoto = remember { mutableStateOf(false) }
    // Group suggestions; no endpoint lists a business's groups, so none are offered.
    val groups = remember { mutableStateOf<List<CustomerGroup>>(emptyList()) }
    val loading = remember { mutableStateOf(false) }
    // A counter that Retry increments; because it is a LaunchedEffect key, each increment runs the
    // load again.
    val reload = remember { mutableStateOf(0) }
    val saving = remember { mutableStateOf(false) }
    val discard = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // Runs on first composition and again whenever customerId or the reload counter changes; a
    // change cancels any load still in progress.
    LaunchedEffect(customerId, reload.value) {
        if (customerId == null) {
            fields.putAll(customerEditorFields(null))
        } else {
            loading.value = true
            error.value = null
            // Result cases other than Success and Error are ignored, so loading simply ends with
            // nothing changed.
            when (val result = api.customer(customerId)) {
                is Result.Success -> {
                    customer.value = result.data
                    fields.clear()
                    fields.putAll(customerEditorFields(result.data))
                }
                is Result.Error -> error.value = result.message
                else -> Unit
            }
            loading.value = false
            // If no customer has ever loaded, the effect returns before the snapshot is set, so
            // original stays null, the form stays hidden and Retry is shown.
            if (customer.value == null) return@LaunchedEffect
        }
        draft.value = customerFormDraftJson(fields)
        // toMap copies the map, so later edits to fields cannot alter the snapshot that dirty
        // compares against.
        original.value = fields.toMap()
    }

    val photo = photoDraft.attachment
    // For example, if the loaded name is "Asha", typing "Ashaa" makes the draft differ and sets
    // dirty; deleting the extra letter makes the texts equal again and clears it. An attached
    // photo or a marked removal also counts as a change.
    val dirty = original.value != null && (draft.value != customerFormDraftJson(original.value!!) || photo.value != null || removePhoto.value)
    val validation = when {
        original.value == null -> null
        fields["name"].isNullOrBlank() -> "Enter the customer name."
        fields["openingBalance"].orEmpty().isNotBlank() && fields["openingBalance"]!!.trim().toDoubleOrNull()?.takeIf { it.isFinite() } == null -> "Enter a valid opening balance."
        else -> null
    }
    // An edit needs at least one change before it can be saved, but an add does not; an add still
    // needs a name, which the validation above requires.
    val canSave = original.value != null && (customerId == null || dirty) && validation == null && !saving.value && !loading.value
    val save = {
        if (canSave) {
            saving.value = true
            error.value = null
            scope.launch {
                // fields.toMap() captures the values at the moment of the tap, so edits typed
                // while the save runs are not sent.
                saveCustomerEdits(fields.toMap(), customerId, api, onSaved, original.value!!, removePhoto, photo, pendingPhotoName, error, saving)
            }
        }
    }
    // A saved photo shows from the server until it is replaced or marked for removal.
    val photoPreviewModel: Any? = photo.value?.bytes ?: customer.value?.photo?.takeIf { !removePhoto.value }?.let(::customerPhotoUrl)

    Scaffold(
        topBar = { AppTopBar(if (customerId == null) "Add customer" else "Edit customer") { requestClose(saving.value, dirty, onCancel, discard) } },
        bottomBar = { EditorFrameContent(error.value, mobile, saving.value, dirty, onCancel, if (customerId == null) "Add customer" else "Save", save, canSave, discard) },
        containerColor = MaterialTheme.colorScheme.background,
        contentColor = MaterialTheme.colorScheme.onBackground,
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Column(Modifier.widthIn(max = if (mobile) 640.dp else 800.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                if (loading.value) InlineLoadingIndicator(Modifier.fillMaxWidth())
                // Retry appears only when nothing has loaded and no load is running.
                if (original.value == null && !loading.value) TextButton(onClick = { reload.value += 1 }, content = { Text("Retry") })
                if (original.value != null) {
                    AppSurfaceCard {
                        Text("Customer photo", style = MaterialTheme.typography.titleMedium)
                        PhotoControls(mobile, photo, pendingPhotoName, removePhoto, fields, photoPreviewModel, previewPhoto, customer, saving, error)
                    }
                    AppSurfaceCard { ContactControls(fields, mobile, draft, saving, groups) }
                    // The opening balance can be entered only when adding; an edit never shows or
                    // sends it.
                    if (customerId == null) {
                        AppSurfaceCard {
                            // The input keeps only digits, '.' and '-' and is cut to 15
                            // characters, so text such as "1-2" can still get through; the
                            // validation above rejects it.
                            DukanTextField(
                                fields["openingBalance"].orEmpty(),
                                { value -> changeCustomerField(fields, draft, "openingBalance", value.filter { it.isDigit() || it == '.' || it == '-' }.take(15)) },
                                "Opening balance",
                                Modifier.fillMaxWidth(),
                                placeholder = "Owed by the customer; negative when you owe them",
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                                enabled = !saving.value,
                                mobile = mobile,
                            )
                        }
                    }
                    validation?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            }
        }
    }

    // The full-size preview opens only when there is a server photo or a newly attached photo to
    // show.
    photoPreviewModel?.let { model ->
        if (previewPhoto.value) PhotoPreview(model, "Customer photo") { previewPhoto.value = false }
    }
    // requestClose sets this flag; choosing Discard clears it and then calls onCancel, while
    // dismissing the dialog or choosing Keep editing only clears it.
    if (discard.value) {
        AlertDialog(
            onDismissRequest = { discard.value = false },
            confirmButton = { TextButton(onClick = { discard.value = false; onCancel() }) { Text("Discard") } },
            dismissButton = { TextButton(onClick = { discard.value = false }) { Text("Keep editing") } },
            title = { Text("Discard changes?") },
            text = { Text("Your unsaved customer details will be lost.") },
        )
    }
}

/** The editor's text fields for a customer, or a new customer's starting values. */
internal fun customerEditorFields(customer: CustomerModel?): Map<String, String> = linkedMapOf(
    "name" to customer?.name.orEmpty(),
    "mobileNo" to customer?.mobileNo.orEmpty(),
    "address" to customer?.address.orEmpty(),
    "state" to customer?.state.orEmpty(),
    "group" to customer?.group.orEmpty(),
    "gstNo" to customer?.gstNo.orEmpty(),
    "adharNo" to customer?.adharNo.orEmpty(),
    "openingBalance" to if (customer == null) "" else customer.openingBalance.toString(),
)

/** The fields as one JSON object with sorted keys, so equal fields always give equal text. */
internal fun customerFormDraftJson(fields: Map<String, String>): String =
    JsonObject(fields.toSortedMap().mapValues { JsonPrimitive(it.value) }).toString()

/** Stores one edited field and the draft built from all of them. */
internal fun changeCustomerField(fields: MutableMap<String, String>, draft: MutableState<String>, key: String, value: String) {
    fields[key] = value
    // The draft is rebuilt from the whole map rather than patched, so it always matches the fields
    // exactly.
    draft.value = customerFormDraftJson(fields)
}

/** The known groups that match what is typed (all of them while it is blank); a tap fills the field. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun GroupSuggestions(groups: List<CustomerGroup>, current: String, enabled: Boolean, onPick: (String) -> Unit) {
    // Groups with a blank value, and the group already entered, are left out. Typed text is
    // trimmed and matched case-insensitively anywhere in the label; for example, "ret" matches
    // "Retail".
    val matches = groups.filter { it.value.isNotBlank() && it.value != current && (current.isBlank() || it.label.contains(current.trim(), ignoreCase = true)) }
    // Nothing is drawn when no group matches, which is always the case in CustomerEditor because
    // its group list stays empty.
    if (matches.isEmpty()) return
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // At most eight chips are shown, in list order; tapping one passes the group's value, not
        // its label, to onPick.
        matches.take(8).forEach { group ->
            AssistChip(onClick = { onPick(group.value) }, label = { Text("${group.label} (${group.count})") }, enabled = enabled)
        }
    }
}
