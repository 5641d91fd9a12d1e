/*
 * Builds the reset-password screen around ForgotPasswordViewModel, which it gets from Koin.
 * Content collects the view model's StateFlow once and passes that State object down, not its
 * current value, so each section composable reads only the fields it shows. The compact flag
 * chooses both the top bar style and the field style. The OTP section ties the field's read-only
 * mode, the verify button's presence and its spinner to isOtpVerified and isVerifyingOtp.
 */
package com.welsalia.rensaren.presentation.screens.auth

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.welsalia.rensaren.presentation.components.AppTopBar
import com.welsalia.rensaren.presentation.components.DukanTextField
import com.welsalia.rensaren.presentation.components.ErrorBanner
import com.welsalia.rensaren.presentation.theme.LocalMobileDesign
import com.welsalia.rensaren.presentation.theme.LocalReducedMotion
import com.welsalia.rensaren.presentation.theme.MobileDesign
import org.koin.compose.koinInject

/**
 * Reset a forgotten password: the body is ForgotPasswordContent; this screen adds the top bar.
 */
class ForgotPasswordScreen : Screen {
    /**
     * TopAppBar is an experimental Material3 API, so the opt-in is required to call it.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun Content() {
        // currentOrThrow throws if no Voyager Navigator is provided above this screen.
        val navigator = LocalNavigator.currentOrThrow
        val viewModel: ForgotPasswordViewModel = koinInject()
        // Only the State wrapper is created here. Reading its value happens inside the section
        // composables.
        val uiState = viewModel.uiState.collectAsState()
        val compact = LocalMobileDesign.current
        // With reduced motion the feedback delay becomes 0 ms. Otherwise it uses the shared
        // MobileDesign duration.
        val feedbackMillis = if (LocalReducedMotion.current) 0 else MobileDesign.feedbackMillis
        // The Scaffold's inner padding is forwarded so the content does not sit under the top bar.
        Scaffold(
            topBar = {
                if (compact) AppTopBar("Reset password", onBack = { navigator.pop() })
                else TopAppBar(title = { Text("Reset password") }, navigationIcon = { BackButton(navigator) })
            },
        ) { padding ->
            ForgotPasswordContent(padding, uiState, viewModel, navigator, compact, feedbackMillis)
        }
    }
}

/** OTP entry with its verify button; once verified the field stays, read-only. */
@Composable
internal fun ForgotPasswordOtpSection(
    viewModel: ForgotPasswordViewModel,
    uiState: State<ForgotPasswordUiState>,
    compact: Boolean,
) {
    Column {
        // The field and its action are separate slots, so the action can disappear while the field
        // stays.
        AuthFieldWithAction(
            field = {
                DukanTextField(
                    value = uiState.value.otp,
                    onValueChange = viewModel::onOtpChange,
                    label = "OTP",
                    readOnly = uiState.value.isOtpVerified,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
                    mobile = compact,
                )
            },
            action = {
                if (!uiState.value.isOtpVerified) {
                    // The button exists only until the OTP is verified. It is enabled when the OTP
                    // is exactly 6 characters long and no verify is running, so for example
                    // "12345" leaves it disabled. onOtpChange does not filter the input, so any
                    // characters count toward the length.
                    OutlinedButton(
                        onClick = viewModel::verifyOtp,
                        enabled = uiState.value.otp.length == 6 && !uiState.value.isVerifyingOtp,
                        modifier = Modifier.padding(top = 8.dp),
                    ) {
                        // While verifying, an 18.dp spinner replaces the label, and the button is
                        // disabled at the same time.
                        if (uiState.value.isVerifyingOtp) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                        else Text("Verify")
                    }
                }
            },
        )
        // Adds 16.dp below the OTP row, whether or not the verify button is shown.
        Spacer(Modifier.height(16.dp))
    }
}

/**
 * Bottom spacing is 8.dp on compact layouts and 12.dp otherwise.
 */
@Composable
internal fun ForgotPasswordErrorMessage(compact: Boolean, uiState: State<ForgotPasswordUiState>) {
    ErrorBanner(message = uiState.value.error, modifier = Modifier.padding(bottom = if (compact) 8.dp else 12.dp))
}

/** Text of the success card (ForgotPasswordStage). */
@Composable
internal fun ForgotPasswordCardBody(mobile: Boolean, uiState: State<ForgotPasswordUiState>) {
    // Inner padding is 12.dp on mobile and 14.dp otherwise.
    Row(Modifier.padding(if (mobile) 12.dp else 14.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Default.CheckCircle, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(8.dp))
        // A null successMessage renders as empty text through orEmpty.
        Text(
            uiState.value.successMessage.orEmpty(),
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
