/*
 * Root composable that builds a per-revision dependency scope and hosts screen navigation inside
 * the app theme. The shared prefs, business context and session manager come from the outer Koin
 * context, while the business view models and an isolated Koin application are created fresh for
 * each revision. Both are released when that revision's subtree leaves composition. Inside the
 * scope, the start screen is picked from the login state, and a navigator shows screens with slide
 * transitions.
 */
package com.welsalia.rensaren

import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember

import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.transitions.SlideTransition

import com.welsalia.rensaren.di.businessModule
import com.welsalia.rensaren.presentation.screens.auth.LoginScreen
import com.welsalia.rensaren.presentation.theme.RensaRenTheme
import com.welsalia.rensaren.presentation.screens.home.HomeScreen
import com.welsalia.rensaren.presentation.theme.LocalMobileDesign
import com.welsalia.rensaren.presentation.theme.LocalReducedMotion
import com.welsalia.rensaren.util.BusinessContext
import com.welsalia.rensaren.util.BusinessViewModels
import com.welsalia.rensaren.util.SessionManager
import com.welsalia.rensaren.util.SharedPrefs

import org.koin.compose.KoinIsolatedContext
import org.koin.compose.koinInject
import org.koin.dsl.koinApplication

@Composable
fun App() {
    val sharedPrefs = koinInject<SharedPrefs>()
    val tabContext = koinInject<BusinessContext>()
    val sessionManager = koinInject<SessionManager>()
    // Collected as state, so each new revision value recomposes this function and drives the key
    // below.
    val revision by tabContext.revision.collectAsState()
    RensaRenTheme {
        // A new business revision rebuilds the workspace view models and Koin graph.
        key(revision) {
            // Remembered inside key(revision), so each revision gets its own instance rather than
            // reusing the previous one.
            val workspaceModels = remember { BusinessViewModels() }
            val workspaceKoin =
                remember {
                    koinApplication {
                        modules(
                            businessModule(
                                prefs = sharedPrefs,
                                context = tabContext,
                                sessions = sessionManager,
                                models = workspaceModels,
                            ),
                        )
                    }
                }
            // Keyed on both objects, so onDispose runs when this revision's subtree is dropped,
            // clearing its view models and closing its Koin application.
            DisposableEffect(workspaceModels, workspaceKoin) {
                onDispose {
                    workspaceModels.clear()
                    workspaceKoin.close()
                }
            }
            // koinInject calls under this block resolve from workspaceKoin, not from the outer
            // context that supplied the three values above.
            KoinIsolatedContext(
                context = workspaceKoin,
            ) {
                AppContent(
                    sessionManager = sessionManager,
                    sharedPrefs = sharedPrefs,
                    revision = revision,
                )
            }
        }
    }
}

@Composable
private fun AppContent(
    sessionManager: SessionManager,
    sharedPrefs: SharedPrefs,
    revision: Long,
) {
    // Kept as a State rather than its value, so AppNavigatorContent can read the current flag
    // later.
    val loginRequired = sessionManager.loginRequired.collectAsState()
    // Login, logout and expiry bump the revision, so the start screen is chosen again for each one.
    val startScreen: Screen = remember(revision) {
        // Example: isLoggedIn false and loginRequired true gives LoginScreen(sessionExpired =
        // true).
        if (sharedPrefs.isLoggedIn) HomeScreen() else LoginScreen(sessionExpired = loginRequired.value)
    }
    Navigator(startScreen) { navigator ->
        AppNavigatorContent(navigator, startScreen, sessionManager, loginRequired)
    }
}

@Composable
private fun AppNavigatorContent(
    navigator: Navigator,
    startScreen: Screen,
    sessionManager: SessionManager,
    showLoginRedirectMessage: State<Boolean>,
) {
    // Runs once per start screen and calls markLoginRedirectHandled only when a LoginScreen was
    // chosen while the flag was set.
    LaunchedEffect(startScreen) {
        if (startScreen is LoginScreen && showLoginRedirectMessage.value) {
            sessionManager.markLoginRedirectHandled()
        }
    }
    // On mobile the slide lasts 210 ms, or 0 ms with reduced motion; otherwise SlideTransition
    // keeps its default animation.
    if (LocalMobileDesign.current) {
        val reduceMotion = LocalReducedMotion.current
        SlideTransition(
            navigator = navigator,
            animationSpec = tween(if (reduceMotion) 0 else 210),
        )
    } else {
        SlideTransition(navigator = navigator)
    }
}
