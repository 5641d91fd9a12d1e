/*
 * Lets the wrapped UI through only after the server confirms the signed-in account's profile, and
 * offers a fallback screen for accounts without business access. AccountAccessGate shows its
 * content straight away when no one is logged in. Otherwise it shows a spinner until the first
 * successful getProfile, then shows the content, with a dialog that cannot be dismissed while a
 * later check runs or after one fails. A failure stops the polling loop. Retry calls
 * requestAccessRefresh, which changes the shared refresh state and relaunches the loop.
 * NoBusinessAccessContent offers the same refresh and login check, plus a business switcher, in
 * one of two layouts chosen by LocalMobileDesign.
 */
package com.welsalia.rensaren.presentation.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.welsalia.rensaren.data.repository.AuthRepository
import com.welsalia.rensaren.presentation.screens.businesses.BusinessSwitcherDialog
import com.welsalia.rensaren.presentation.theme.LocalMobileDesign
import com.welsalia.rensaren.presentation.theme.MobileDesign
import com.welsalia.rensaren.util.BusinessContext
import com.welsalia.rensaren.util.Result
import com.welsalia.rensaren.util.SharedPrefs
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

@Composable
fun AccountAccessGate(content: @Composable () -> Unit) {
    val design = LocalMobileDesign.current
    val prefs = koinInject<SharedPrefs>()
    val businessContext = koinInject<BusinessContext>()
    val authRepository = koinInject<AuthRepository>()
    // The lifecycle tracking, state and polling below are only set up for a logged-in session; a
    // logged-out user gets the content with no server check.
    if (!prefs.isLoggedIn) {
        content()
        return
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycleState by lifecycleOwner.lifecycle.currentStateFlow.collectAsState()
    // Used as an effect key, so leaving RESUMED cancels the polling loop and coming back starts it
    // again with an immediate check.
    val isResumed = lifecycleState.isAtLeast(Lifecycle.State.RESUMED)
    // Read as state and used as the second effect key, so each new value from
    // accessRefreshRequests restarts verification, even mid-delay.
    val refreshRequest by businessContext.accessRefreshRequests.collectAsState()
    val coroutineScope = rememberCoroutineScope()
    // Only ever set to true in this code, so after one success the content stays composed beneath
    // later checks and error dialogs.
    var hasVerifiedAccess by remember { mutableStateOf(false) }
    var isChecking by remember { mutableStateOf(true) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // When either key changes, the running coroutine is cancelled, including a pending 30-second
    // delay, and a new one starts from the top.
    LaunchedEffect(isResumed, refreshRequest) {
        if (!isResumed) return@LaunchedEffect
        // If access was verified earlier, this reopens the "Checking shop access" dialog. On the
        // first pass it only keeps the spinner showing.
        isChecking = true
        // Re-verify access every 30 seconds while the screen stays resumed; stop on failure.
        while (true) {
            // Only Success continues the loop. An Error, or any other Result case, ends it, and
            // polling resumes only when a key changes (Retry or a return to RESUMED).
            when (val result = authRepository.getProfile()) {
                is Result.Success -> {
                    hasVerifiedAccess = true
                    errorMessage = null
                    isChecking = false
                    delay(30_000)
                }
                is Result.Error -> {
                    errorMessage = result.message
                    isChecking = false
                    return@LaunchedEffect
                }
                else -> {
                    errorMessage = "Unable to verify your access. Please retry."
                    isChecking = false
                    return@LaunchedEffect
                }
            }
        }
    }

    // Before the first success, including when that first check fails, a centred spinner stands in
    // for the content and the error dialog sits over it.
    if (hasVerifiedAccess) {
        content()
    } else {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
    }

    // Example: verified, then a refresh request arrives, so isChecking becomes true and a loading
    // dialog shows. A later Error sets errorMessage and switches it to the retry dialog. An
    // unverified first check shows no dialog, only the spinner.
    if ((hasVerifiedAccess && isChecking) || errorMessage != null) {
        AlertDialog(
            onDismissRequest = {},
            shape = if (design) MobileDesign.dialogShape else AlertDialogDefaults.shape,
            icon = if (design && errorMessage != null) {
                { Icon(Icons.Default.Refresh, contentDescription = null) }
            } else null,
            title = {
                Text(if (errorMessage == null) "Checking shop access" else "Unable to refresh access")
            },
            text = {
                errorMessage?.let { Text(it) } ?: InlineLoadingIndicator(Modifier.fillMaxWidth())
            },
            confirmButton = {
                if (errorMessage != null) {
                    // Clearing errorMessage first hides the error right away. requestAccessRefresh
                    // then changes refreshRequest, and that relaunches the effect with isChecking
                    // set to true.
                    if (design) PrimaryButton(
                        "Retry",
                        onClick = { errorMessage = null; businessContext.requestAccessRefresh() }
                    ) else TextButton(onClick = { errorMessage = null; businessContext.requestAccessRefresh() }) { Text("Retry") }
                }
            },
            dismissButton = {
                if (errorMessage != null) {
                    // Runs getProfile once outside the polling loop. Its result is not read here,
                    // so errorMessage stays set and the dialog remains until Retry or an effect
                    // restart.
                    TextButton(onClick = {
                        coroutineScope.launch { recheckAccess(authRepository) }
                    }) { Text("Check login") }
                }
            },
            properties = DialogProperties(
                dismissOnBackPress = false,
                dismissOnClickOutside = false
            )
        )
    }
}

/**
 * Shown to a signed-in account that has no usable business access. It lets the user open the
 * business switcher, request an access refresh, or re-check the login. The same three actions
 * appear in both layouts.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NoBusinessAccessContent() {
    val prefs = koinInject<SharedPrefs>()
    val businessContext = koinInject<BusinessContext>()
    val authRepository = koinInject<AuthRepository>()
    val coroutineScope = rememberCoroutineScope()
    var showSwitcher by remember { mutableStateOf(false) }
    val design = LocalMobileDesign.current
    // The design flag picks a scaffolded, width-capped, scrollable layout with artwork. Otherwise
    // a plain centred Surface is used.
    if (design) Scaffold(
        topBar = { TopAppBar(title = { Text("BizBook") }) }
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
            Column(
                modifier = Modifier.widthIn(max = 560.dp).fillMaxWidth().verticalScroll(rememberScrollState()).padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(20.dp)
            ) {
                ShopArtwork(ShopArtworkVariant.Store, Modifier.size(160.dp))
                // A null accountPhone shows as an empty line rather than the text "null".
                Text(
                    "You’re signed in as\n${prefs.accountPhone.orEmpty()}",
                    style = MaterialTheme.typography.headlineSmall,
                    textAlign = TextAlign.Center
                )
                Text(
                    "Ask the shop owner to enable your staff access, or choose another business.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyLarge
                )
                // Each button sets local or shared state rather than navigating. The switcher is
                // drawn below, and the refresh goes through BusinessContext.
                PrimaryButton("Choose business", { showSwitcher = true })
                SecondaryButton("Refresh access", { businessContext.requestAccessRefresh() })
                // The minimum height of 48 dp keeps this text button as tall as the primary and
                // secondary buttons above it.
                TextButton(onClick = { coroutineScope.launch { recheckAccess(authRepository) } }, modifier = Modifier.heightIn(min = 48.dp)) { Text("Check login") }
            }
        }
    } else Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "Your business access",
                style = MaterialTheme.typography.headlineSmall
            )
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = "Signed in as ${prefs.accountPhone.orEmpty()}. Ask the shop owner to enable your staff access, or choose another business."
            )
            Spacer(modifier = Modifier.height(24.dp))
            Button(onClick = { showSwitcher = true }) {
                Text("Choose business")
            }
            // Same shared refresh request that the gate's Retry sends, so a gate wrapping this
            // screen re-runs its profile check.
            TextButton(onClick = { businessContext.requestAccessRefresh() }) {
                Text("Refresh access")
            }
            TextButton(onClick = {
                coroutineScope.launch { recheckAccess(authRepository) }
            }) {
                Text("Check login")
            }
        }
    }
    // Composed after whichever layout was chosen, so the switcher overlays both. It only closes
    // through its onDismiss callback.
    if (showSwitcher) {
        BusinessSwitcherDialog(
            onDismiss = { showSwitcher = false },
        )
    }
}

/**
 * Asks the server for the profile again. An ended login answers 401, which the HTTP client turns
 * into a session expiry (back to login); a changed access is applied by AuthRepository.getProfile.
 */
private suspend fun recheckAccess(authRepository: AuthRepository) {
    authRepository.getProfile()
}
