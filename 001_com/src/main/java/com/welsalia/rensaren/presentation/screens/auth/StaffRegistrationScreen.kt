package com.welsalia.rensaren.presentation.screens.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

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
import kotlinx.coroutines.launch

import org.koin.compose.koinInject

/**
 * Voyager screen where staff verify a mobile number by OTP, set a password and give privacy
 * consent before entering the main screen.
 */
class StaffRegistrationScreen : Screen {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val mobile = LocalMobileDesign.current
        val auth = koinInject<AuthApi>()
        val http = koinInject<HttpClient>()
        // Keyed on the HttpClient so one StaffAccessApi is kept across recompositions.
        val api = remember(http) { StaffAccessApi(http) }
        val prefs = koinInject<SharedPrefs>()
        val biz = koinInject<BusinessContext>()
        val scope = rememberCoroutineScope()
        var name by remember { mutableStateOf("") }
        var phone by remember { mutableStateOf("") }
        var otp by remember { mutableStateOf("") }
        var password by remember { mutableStateOf("") }
        var showPwd by remember { mutableStateOf(false) }
        var consent by remember { mutableStateOf(false) }
        var busy by remember { mutableStateOf(false) }
        var countdown by remember { mutableStateOf(0) }
        var error by remember { mutableStateOf<String?>(null) }
        var info by remember { mutableStateOf<String?>(null) }

        // Keyed on countdown, so each decrement restarts this effect and it ticks once a second
        // until 0. Setting countdown to 0 from elsewhere cancels the pending delay, so no late
        // decrement can follow.
        LaunchedEffect(countdown) {
            if (countdown > 0) {
                delay(1000)
                countdown -= 1
            }
        }

        // Swallow back presses while a request is running.
        BackHandler(enabled = busy) {}

        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text("Complete registration") },
                    navigationIcon = {
                        IconButton(
                            onClick = { navigator.pop() },
                            enabled = !busy,
                        ) {
                            // The description changes with busy, telling screen readers why the
                            // button is disabled.
                            Icon(
                                Icons.AutoMirrored.Filled.ArrowBack,
                                contentDescription = if (busy) {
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
            Column(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .imePadding()
                        .padding(inner)
                        .then(
                            if (mobile) Modifier.padding(horizontal = 18.dp, vertical = 18.dp)
                            else Modifier.padding(32.dp),
                        ),
                verticalArrangement = Arrangement.spacedBy(if (mobile) 14.dp else 18.dp),
            ) {
                Text(
                    "Verify your mobile number, add your name, and create a password.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )

                RensarenTextField(
                    value = name,
                    onValueChange = { name = it; error = null },
                    label = "Name",
                    modifier = Modifier.fillMaxWidth(),
                )

                // Keeps at most 10 digits; pasting "+91 98765-43210" becomes "9198765432".
                // Changing the number resets countdown to 0 so a new number can get a code at
                // once.
                RensarenTextField(
                    value = phone,
                    onValueChange = { v ->
                        phone = v.filter { it.isDigit() }.take(10)
                        error = null
                        info = null
                        countdown = 0
                    },
                    label = "Mobile number",
                    enabled = !busy,
                    keyboardOptions =
                        KeyboardOptions(
                            keyboardType = KeyboardType.Phone,
                            imeAction = ImeAction.Send,
                        ),
                    keyboardActions = KeyboardActions(onSend = {
                        if (!busy && phone.length == 10) {
                            // Same request as the resend button, reachable from the keyboard once
                            // 10 digits are typed and nothing is running.
                            scope.launch {
                                busy = true
                                runCatching { auth.sendOtp(phone) }
                                    .onSuccess { r ->
                                        error = null
                                        // Used when the server sends no message of its own.
                                        info = r.message ?: "If an account matches, OTP has been sent"
                                        // Starts a 45-second cooldown; the resend button stays
                                        // disabled until it reaches 0.
                                        countdown = 45
                                    }
                                    .onFailure { e ->
                                        error = e.message ?: "Failed to send OTP"
                                    }
                                // Runs after either outcome, since runCatching keeps failures from
                                // skipping it.
                                busy = false
                            }
                        }
                    }),
                    modifier = Modifier.fillMaxWidth(),
                )

                // Stays disabled until the number has 10 digits; input keeps at most 6 digits.
                RensarenTextField(
                    value = otp,
                    onValueChange = { v ->
                        otp = v.filter { it.isDigit() }.take(6)
                        error = null
                        info = null
                    },
                    label = "OTP",
                    enabled = !busy && phone.length == 10,
                    modifier = Modifier.fillMaxWidth(),
                )

                RensarenTextField(
                    value = password,
                    onValueChange = { password = it; error = null },
                    label = "Password",
                    visualTransformation =
                        if (showPwd) VisualTransformation.None
                        else PasswordVisualTransformation(),
                    trailingIcon = {
                        IconButton(onClick = { showPwd = !showPwd }) {
                            Icon(
                                if (showPwd) Icons.Default.VisibilityOff
                                else Icons.Default.Visibility,
                                contentDescription = null,
                            )
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                )

                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Checkbox(checked = consent, onCheckedChange = { consent = it; error = null })
                    Text("I accept Rensaren's Privacy Policy", style = MaterialTheme.typography.bodySmall)
                }

                // The dialog shows while error is non-null; dismissing it or editing any field
                // clears it.
                if (error != null) {
                    RensarenAlertDialog(
                        visible = true,
                        type = AlertType.FAILURE,
                        title = "Error",
                        message = error!!,
                        onDismiss = { error = null },
                        confirmText = "Try Again"
                    )
                }

                // Shown while info is non-null; editing the phone or OTP field also clears it.
                if (info != null) {
                    RensarenAlertDialog(
                        visible = true,
                        type = AlertType.PENDING,
                        title = "Success",
                        message = info!!,
                        onDismiss = { info = null },
                        confirmText = "Dismiss"
                    )
                }

                // The guard repeats the enabled check because a click can land before the disabled
                // state has been drawn.
                OutlinedButton(
                    onClick = {
                        if (countdown > 0 || busy) return@OutlinedButton
                        scope.launch {
                            busy = true
                            runCatching { auth.sendOtp(phone) }
                                .onSuccess { r ->
                                    error = null
                                    info = r.message ?: "If an account matches, OTP has been sent"
                                    countdown = 45
                                }
                                .onFailure {
                                    error = it.message ?: "Failed to send OTP"
                                }
                            busy = false
                        }
                    },
                    enabled = phone.length == 10 && !busy && countdown == 0,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = if (mobile) 48.dp else 52.dp),
                ) {
                    // Shows the remaining seconds, such as "Resend in 12s", while the cooldown
                    // runs.
                    Text(if (countdown > 0) "Resend in ${countdown}s" else "Resend OTP")
                }

                // Enabled only with a 10-digit number, a 6-digit OTP, consent ticked and a
                // password of at least 4 characters.
                RensarenPrimaryButton(
                    text = "Verify mobile and set password",
                    onClick = {
                        scope.launch {
                            busy = true
                            // Cleared up front so an earlier error dialog is not showing while the
                            // new request runs.
                            error = null
                            runCatching {
                                val v =
                                    api.verifyForSetup(
                                        mobile = phone,
                                        otp = otp,
                                        password = password,
                                        privacyConsent = consent,
                                    )
                                // Token and user id are always written. The optional fields below
                                // are written only when the server returns them, so otherwise
                                // older stored values stay.
                                prefs.accessToken = v.token
                                prefs.userId = v.userId
                                v.user.businessId?.let { prefs.businessId = it }
                                v.user.branchId?.let { prefs.branchId = it }
                                v.user.mobile?.let { prefs.mobile = it }
                                v.user.email?.let { prefs.userEmail = it }
                                // Name order: the trimmed typed name, then a non-blank server
                                // name, then the email, then "Staff". A blank typed name with an
                                // empty server name and null email gives "Staff".
                                val disp =
                                    name.trim().ifBlank {
                                        v.user.name?.takeIf { it.isNotBlank() }
                                            ?: v.user.email
                                            ?: "Staff"
                                    }
                                prefs.userName = disp
                                prefs.userRole = v.user.role
                                // Only the first business becomes active, and the branch id comes
                                // from the user rather than that entry. With an empty list the
                                // business context keeps its earlier values.
                                val b = v.user.businesses.firstOrNull()
                                if (b != null) {
                                    biz.activeBusinessId = b.businessId
                                    biz.activeBusinessName = b.businessName
                                    biz.activeBranchId = v.user.branchId
                                    biz.activeBranchName = b.branchName
                                }
                            }
                                .onSuccess {
                                    // Cleared before leaving so busy is not left set if this
                                    // screen is shown again.
                                    busy = false
                                    // replace rather than push, so back from the main screen does
                                    // not return to registration.
                                    navigator.replace(MainScreen())
                                }
                                .onFailure { e ->
                                    error = when {
                                        // A conflict is spotted only by text in the exception
                                        // message, either "409" or "already completed", so a
                                        // change in that wording sends the raw message to the
                                        // dialog instead.
                                        e.message?.contains("409") == true ||
                                        e.message?.contains("already completed") == true ->
                                            "This number is already registered. Please sign in with your OTP or password."
                                        else -> e.message ?: "Verification failed"
                                    }
                                    busy = false
                                }
                        }
                    },
                    enabled =
                        !busy &&
                            phone.length == 10 &&
                            otp.length == 6 &&
                            consent &&
                            password.length >= 4,
                    isLoading = busy,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}
