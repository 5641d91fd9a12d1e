/*
 * Renders the sign-in screen with two layouts, a compact mobile one and a centred wider one,
 * chosen by LocalMobileDesign. State comes from a Koin-injected LoginViewModel whose uiState flow
 * is collected into the composition. The form itself is built by LoginFormContent, reached through
 * loginCardContent, which receives the view model, focus manager, current state and navigator. A
 * LaunchedEffect keyed on isLoggedIn replaces the whole navigation stack with HomeScreen when
 * login succeeds. The isLoading flag disables buttons on mobile and drives a full-screen overlay
 * on the other layout, while the constructor's sessionExpired flag controls a warning banner.
 */
package com.welsalia.rensaren.presentation.screens.auth

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Store
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.welsalia.rensaren.presentation.components.SecondaryButton
import com.welsalia.rensaren.presentation.components.LoadingOverlay
import com.welsalia.rensaren.presentation.components.ShopArtwork
import com.welsalia.rensaren.presentation.components.ShopArtworkVariant
import com.welsalia.rensaren.presentation.screens.home.HomeScreen
import com.welsalia.rensaren.presentation.theme.LocalMobileDesign
import com.welsalia.rensaren.presentation.theme.LocalReducedMotion
import org.koin.compose.koinInject

/**
 * sessionExpired is a constructor value that never changes for this screen instance, so the banner
 * is either shown for the screen's whole life or never.
 */
class LoginScreen(val sessionExpired: Boolean = false) : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow throws when no Voyager Navigator provides LocalNavigator, so this screen
        // must be shown inside a Navigator.
        val navigator = LocalNavigator.currentOrThrow
        val vm: LoginViewModel = koinInject()
        // collectAsState recomposes the screen each time the view model emits a new LoginUiState.
        val uiState by vm.uiState.collectAsState()
        val focusManager = LocalFocusManager.current
        val mobile = LocalMobileDesign.current
        val density = LocalDensity.current
        // The keyboard counts as open while the IME inset has any height
        val imeVisible = WindowInsets.ime.getBottom(density) > 0
        val reducedMotion = LocalReducedMotion.current
        // With reduced motion the mobile banner fades and the form's feedback timing drop to 0 ms,
        // otherwise they take 150 ms.
        val durationMillis = if (reducedMotion) 0 else 150

        // Keyed on isLoggedIn, so the effect restarts only when the flag changes, not on every
        // recomposition.
        LaunchedEffect(uiState.isLoggedIn) {
            navigator.applySessionNavigationEffect(uiState.isLoggedIn)
        }

        // On mobile only the top and bottom safe-drawing insets are applied, and the sides are
        // left to the column's own horizontal padding.
        Box(
            Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .then(if (mobile) Modifier.windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Bottom)) else Modifier)
        ) {
            // Modifier order matters here. widthIn(max = 560.dp) comes before fillMaxSize, so on a
            // wide mobile window the column fills at most 560dp and align centres it. imePadding
            // comes before verticalScroll, so the scroll viewport shrinks by the keyboard height
            // and fields hidden by it can still be scrolled into view.
            Column(
                modifier = Modifier
                    .then(if (mobile) Modifier.widthIn(max = 560.dp).align(Alignment.TopCenter) else Modifier)
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.background)
                    .then(if (mobile) Modifier.imePadding() else Modifier)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = if (mobile) 20.dp else 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                if (mobile) {
                    Spacer(Modifier.height(24.dp))
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        Icon(Icons.Default.Store, null, Modifier.size(32.dp), tint = MaterialTheme.colorScheme.primary)
                        Text("Dukan Wala", style = MaterialTheme.typography.headlineMedium, color = MaterialTheme.colorScheme.primary)
                    }
                    // Drops the 160dp artwork while the keyboard is open, freeing vertical space
                    // for the form.
                    if (!imeVisible) {
                        ShopArtwork(
                            modifier = Modifier.fillMaxWidth().height(160.dp).padding(top = 16.dp),
                            variant = ShopArtworkVariant.Store
                        )
                    }
                } else {
                    Spacer(Modifier.height(72.dp))
                    Surface(Modifier.size(80.dp), shape = RoundedCornerShape(24.dp), color = MaterialTheme.colorScheme.primaryContainer) {
                        storeBadge()
                    }
                    Spacer(Modifier.height(24.dp))
                    Text("RensaRen", style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
                    Text("Manage your defaulters smartly", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
                }

                // Mobile uses plain fades timed by durationMillis. The other layout adds expand
                // and shrink with default timing, which reduced motion does not shorten.
                AnimatedVisibility(
                    visible = sessionExpired,
                    enter = if (mobile) fadeIn(tween(durationMillis)) else fadeIn() + expandVertically(),
                    exit = if (mobile) fadeOut(tween(durationMillis)) else fadeOut() + shrinkVertically()
                ) {
                    sessionExpiredBanner()
                }
                Spacer(Modifier.height(if (mobile) 24.dp else 48.dp))

                // On mobile the card is transparent with zero elevation, so the form appears to
                // sit directly on the screen background.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(20.dp),
                    colors = CardDefaults.cardColors(containerColor = if (mobile) Color.Transparent else MaterialTheme.colorScheme.surface),
                    elevation = CardDefaults.cardElevation(defaultElevation = if (mobile) 0.dp else 4.dp)
                ) {
                    loginCardContent(
                        mobile = mobile,
                        vm = vm,
                        focusManager = focusManager,
                        uiState = uiState,
                        durationMillis = durationMillis,
                        navigator = navigator
                    )
                }

                Spacer(Modifier.height(20.dp))
                if (mobile) {
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    Spacer(Modifier.height(20.dp))
                    // Disabled while a login request is loading, so the user cannot leave
                    // mid-request from this button.
                    SecondaryButton(
                        text = "New here? Create account",
                        onClick = { navigator.push(RegisterScreen()) },
                        enabled = !uiState.isLoading
                    )
                } else {
                    Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                        Text("New to RensaRen? ", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        // This register button has no enabled flag, so it stays clickable whatever
                        // the loading state.
                        TextButton(onClick = { navigator.push(RegisterScreen()) }) { registerButtonLabel() }
                    }
                }
                // Enabled unless both mobile and loading. For example, with mobile false it is
                // enabled even while isLoading is true.
                TextButton(onClick = { navigator.push(StaffRegistrationScreen()) }, enabled = !mobile || !uiState.isLoading) { staffButtonLabel() }
                if (mobile) {
                    Spacer(Modifier.height(16.dp))
                    Text("One login for all your businesses", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
                }
                Spacer(Modifier.height(32.dp))
            }
            // Only the non-mobile layout draws the overlay, drawn last inside the Box so it sits
            // above the column. Mobile relies on the disabled buttons instead.
            if (!mobile) LoadingOverlay(isLoading = uiState.isLoading)
        }
    }
}

// Once the flag is set the login screen is replaced by home, so Back cannot return to it.
private fun Navigator.applySessionNavigationEffect(isLoggedIn: Boolean) {
    // A false value is a no-op, so the effect's first run with a logged-out state leaves the stack
    // untouched.
    if (isLoggedIn) replaceAll(HomeScreen())
}

@Composable
private fun storeBadge() {
    // Fills the 80dp Surface it is placed in and centres a 40dp icon inside it.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Icon(Icons.Default.Store, null, Modifier.size(40.dp), tint = MaterialTheme.colorScheme.primary)
    }
}

@Composable
private fun sessionExpiredBanner() {
    // Uses the error container colours with 16dp of top padding, which separates it from the
    // heading above when it expands in.
    Surface(
        Modifier.fillMaxWidth().padding(top = 16.dp),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.errorContainer,
    ) {
        Text(
            "Session expired. Please log in again.",
            color = MaterialTheme.colorScheme.onErrorContainer,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(12.dp),
        )
    }
}

/**
 * Declared on ColumnScope so it can be called directly inside the Card's column content.
 */
@Composable
private fun ColumnScope.loginCardContent(
    mobile: Boolean,
    vm: LoginViewModel,
    focusManager: FocusManager,
    uiState: LoginUiState,
    durationMillis: Int,
    navigator: Navigator,
) {
    // uiState is wrapped with rememberUpdatedState, which keeps the same State object across
    // recompositions and writes the newest LoginUiState into it each time. Code in
    // LoginFormContent that reads the State later, such as a callback or effect, therefore sees
    // current values rather than the ones captured when it was created. feedbackMillis receives
    // the same 0 or 150 ms value used for the banner.
    LoginFormContent(
        mobile = mobile,
        viewModel = vm,
        focusManager = focusManager,
        uiState = rememberUpdatedState(uiState),
        feedbackMillis = durationMillis,
        navigator = navigator,
    )
}

@Composable
private fun registerButtonLabel() {
    // Semi-bold so the action stands out from the plain prompt text beside it in the Row.
    Text("Create account", fontWeight = FontWeight.SemiBold)
}

@Composable
private fun staffButtonLabel() {
    Text("Staff? Complete registration")
}
