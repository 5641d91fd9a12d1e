/*
 * Shows an editing screen for one bill: it loads the bill from the repository, shows a top bar,
 * hands the loaded result and shared state holders to BillEditScreenBody, and guards leaving with
 * a discard dialog. Loading runs in a LaunchedEffect keyed on the bill id and a reload counter, so
 * bumping the counter fetches again. The body receives the MutableState holders themselves rather
 * than their values, so it can read and set the same saving, error, conflict and dirty flags this
 * screen uses for navigation and dialogs. A conflict dialog lets the user drop local edits and
 * reload.
 */
package com.welsalia.rensaren.presentation.screens.business

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

import com.welsalia.rensaren.data.model.BillModel
import com.welsalia.rensaren.data.repository.BusinessRepository
import com.welsalia.rensaren.presentation.theme.LocalMobileDesign
import com.welsalia.rensaren.presentation.theme.MobileDesign
import com.welsalia.rensaren.presentation.util.BackHandler
import com.welsalia.rensaren.util.Result
import com.welsalia.rensaren.util.SharedPrefs
import com.welsalia.rensaren.util.TransactionChanges

import kotlinx.coroutines.launch

import org.koin.compose.koinInject

/**
 * As a data class, two instances are equal exactly when their billId values match.
 */
data class BillEditScreen(val billId: String) : Screen {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun Content() {
        val isMobile = LocalMobileDesign.current
        val navigator = LocalNavigator.currentOrThrow
        val repository = koinInject<BusinessRepository>()
        val changes = koinInject<TransactionChanges>()
        val prefs = koinInject<SharedPrefs>()
        // The view model's isSaving flag counts toward editorBusy alongside the local saving flag.
        val editorViewModel = koinInject<BusinessViewModel>()
        val editorStateState = editorViewModel.uiState.collectAsState()
        val editorState by editorStateState
        val coroutineScope = rememberCoroutineScope()
        // Starts as Loading, and getBill's result replaces it once the effect below completes.
        val resultState = remember { mutableStateOf<Result<BillModel>>(Result.Loading) }
        var result by resultState
        // Counter used only as an effect key: its value means nothing, but each change restarts
        // the load.
        val reloadState = remember { mutableStateOf(0) }
        var reload by reloadState
        val savingState = remember { mutableStateOf(false) }
        var saving by savingState
        val errorState = remember { mutableStateOf<String?>(null) }
        var error by errorState
        val conflictState = remember { mutableStateOf(false) }
        var conflict by conflictState
        val dirtyState = remember { mutableStateOf(false) }
        var dirty by dirtyState
        var discard by remember { mutableStateOf(false) }
        // While either save flag is true, back navigation, Discard and Keep Editing are all
        // disabled, so the screen cannot be left mid-save.
        val editorBusy = saving || editorState.isSaving
        // Three outcomes: busy does nothing, dirty opens the discard dialog, and otherwise the
        // screen pops at once. For example, with dirty true and nothing saving, pressing back only
        // sets discard.
        fun handleBack() { if (!editorBusy) { if (dirty) discard = true else navigator.pop() } }
        BackHandler { handleBack() }
        // Restarts whenever billId or reload changes, cancelling any fetch still running. Result
        // is not set back to Loading first, so after reload goes from 0 to 1 the previous result
        // stays in place until the new fetch returns.
        LaunchedEffect(billId, reload) { result = repository.getBill(billId) }
        // Shown only after handleBack found unsaved edits; the mobile flag picks the dialog shape,
        // the button styles and whether a warning icon appears.
        if (discard) AlertDialog(
            shape = if (isMobile) MobileDesign.dialogShape else MaterialTheme.shapes.extraLarge,
            confirmButton = {
                if (isMobile) {
                    // Pops without saving and without clearing dirty, since the screen is left
                    // anyway.
                    Button(onClick = { navigator.pop() }, enabled = !editorBusy) {
                        Text("Discard")
                    }
                } else {
                    TextButton(onClick = { navigator.pop() }, enabled = !editorBusy) {
                        Text("Discard")
                    }
                }
            },
            dismissButton = {
                if (isMobile) {
                    // The busy check repeats the enabled flag, so a click that arrives as saving
                    // starts still leaves the dialog open.
                    OutlinedButton(onClick = { if (!editorBusy) { discard = false } }, enabled = !editorBusy) {
                        Text("Keep Editing")
                    }
                } else {
                    TextButton(onClick = { if (!editorBusy) { discard = false } }, enabled = !editorBusy) {
                        Text("Keep Editing")
                    }
                }
            },
            onDismissRequest = { if (!editorBusy) discard = false },
            icon = if (isMobile) {
                { Icon(Icons.Outlined.Warning, null) }
            } else {
                // Desktop layout shows no icon in this dialog.
                null
            },
            title = { Text("Discard changes?") },
            text = { Text("Your bill edits have not been saved.") },
        )
        Scaffold(
            containerColor = MaterialTheme.colorScheme.background,
            topBar = {
                TopAppBar(title = {
                    Column {
                        Text(
                            "Edit Bill",
                            style = if (isMobile) MaterialTheme.typography.titleMedium else MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.Bold,
                        )
                        // Appears only after a successful load, not while loading or after an
                        // error.
                        if (result is Result.Success) {
                            Text(
                                "Customer is not changed here",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.error,
                            )
                        }
                    }
                }, navigationIcon = {
                    IconButton(onClick = ::handleBack, enabled = !editorBusy) {
                        // The description "Back" gives the icon an accessibility label.
                        Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Back")
                    }
                })
            },
        ) { padding ->
            BillEditScreenBody(
                prefs, resultState, reloadState, navigator, editorBusy, editorViewModel, editorStateState, coroutineScope,
                repository, changes, conflictState, dirtyState, errorState, savingState,
            )(padding)
            // Reload clears conflict, dirty and error, then increments reload, which reruns the
            // getBill effect. Clearing dirty means a later back press pops directly instead of
            // asking. Cancel only hides the dialog, keeping local edits and the dirty flag.
            if (conflict) AlertDialog(
                shape = if (LocalMobileDesign.current) MobileDesign.dialogShape else MaterialTheme.shapes.extraLarge,
                confirmButton = {
                    TextButton(onClick = {
                        conflict = false
                        dirty = false
                        error = null
                        reload++
                    }) { Text("Reload") }
                },
                dismissButton = {
                    TextButton(onClick = { conflict = false }) { Text("Cancel") }
                },
                onDismissRequest = { conflict = false },
                title = { Text("Bill changed") },
                text = { Text("This bill was updated on another device. Reload before saving.") },
            )
        }
    }
}
