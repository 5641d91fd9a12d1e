/*
 * Builds the staff registration page. It pulls the API, HTTP client, preferences and business
 * context from Koin, and keeps every form value as remembered MutableState. It ticks a seconds
 * countdown down to zero and passes all of it to StaffRegistrationForm inside a Scaffold with a
 * back-arrow top bar. StaffRegistrationForm returns something that is then called with the
 * Scaffold's inner padding.
 */
package com.welsalia.rensaren.presentation.screens.auth

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope

import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

import com.welsalia.rensaren.data.remote.AuthApi
import com.welsalia.rensaren.data.remote.StaffAccessApi
import com.welsalia.rensaren.presentation.theme.LocalMobileDesign
import com.welsalia.rensaren.presentation.util.BackHandler
import com.welsalia.rensaren.util.BusinessContext
import com.welsalia.rensaren.util.SharedPrefs

import io.ktor.client.HttpClient

import kotlinx.coroutines.delay

import org.koin.compose.koinInject

/**
 * Voyager screen where staff verify a mobile number by OTP, set a password and give privacy
 * consent before entering the main screen. The form is StaffRegistrationForm; the
 * state it edits lives here.
 */
class StaffRegistrationScreen : Screen {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val mobile = LocalMobileDesign.current
        val auth = koinInject<AuthApi>()
        val http = koinInject<HttpClient>()
        // Keyed on the injected client, so a new StaffAccessApi is built only when a different
        // HttpClient instance arrives, not on every recomposition.
        val api = remember(http) { StaffAccessApi(http) }
        val prefs = koinInject<SharedPrefs>()
        val biz = koinInject<BusinessContext>()
        val scope = rememberCoroutineScope()
        // These states use remember, not rememberSaveable, so they last across recompositions but
        // start from their defaults whenever the screen leaves composition.
        val name = remember { mutableStateOf("") }
        val phone = remember { mutableStateOf("") }
        val otp = remember { mutableStateOf("") }
        val password = remember { mutableStateOf("") }
        val showPwd = remember { mutableStateOf(false) }
        val consent = remember { mutableStateOf(false) }
        val busy = remember { mutableStateOf(false) }
        // Seconds left on the countdown. Zero means idle, and the effect below only acts while it
        // is positive.
        val countdown = remember { mutableStateOf(0) }
        val error = remember { mutableStateOf<String?>(null) }
        val info = remember { mutableStateOf<String?>(null) }

        // The effect is keyed on the value, so each decrement relaunches it. Starting from 3, it
        // waits one second for each step to 2, 1 and 0, then stops. Setting a new value mid-delay
        // cancels the pending wait and starts a full second again.
        LaunchedEffect(countdown.value) {
            if (countdown.value > 0) {
                delay(1000)
                countdown.value -= 1
            }
        }

        // Swallow back presses while a request is running.
        BackHandler(enabled = busy.value) {}

        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text("Complete registration") },
                    navigationIcon = {
                        IconButton(
                            onClick = { navigator.pop() },
                            enabled = !busy.value,
                        ) {
                            Icon(
                                Icons.AutoMirrored.Filled.ArrowBack,
                                contentDescription = if (busy.value) {
                                    "Verification in progress"
                                } else {
                                    "Back to sign in"
                                },
                            )
                        }
                    },
                )
            },
        ) { inner ->
            StaffRegistrationForm(
                mobile, scope, auth, api, prefs, biz, navigator,
                name, busy, phone, otp, info, countdown, error, password, showPwd, consent,
            )(inner)
        }
    }
}
