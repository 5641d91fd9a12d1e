/*
 * Renders the forgot-password form from a ForgotPasswordUiState read through a State, and sends
 * every edit and action back to ForgotPasswordViewModel. The flow runs from the mobile number and
 * OTP request, through the inline OTP section, to the new password pair and the update button.
 * Error and success panels animate in as the state sets those fields. The compact flag chooses
 * between a width-capped, IME-padded layout with short tween fades, and a wider layout with
 * default fade plus expand or shrink. Handlers are wrapped in remember keyed on viewModel or
 * navigator, so the same lambda instances survive recomposition until that key changes.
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
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.LockReset
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.navigator.Navigator
import com.welsalia.rensaren.presentation.components.DukanTextField
import com.welsalia.rensaren.presentation.components.PrimaryButton
import com.welsalia.rensaren.presentation.components.SecondaryButton

/**
 * Body of the forgot-password screen: mobile number with an OTP action, inline OTP
 * entry, the new password fields and the update button. The update button only
 * becomes enabled once the OTP is verified and the password has not been updated yet.
 */
@Composable
internal fun ForgotPasswordContent(
    padding: PaddingValues,
    uiState: State<ForgotPasswordUiState>,
    viewModel: ForgotPasswordViewModel,
    navigator: Navigator,
    compact: Boolean,
    feedbackAnimationMillis: Int
) {
    // Consuming the incoming padding as window insets stops inset-aware modifiers further down,
    // such as imePadding, from adding that same space a second time. TopCenter centres the column
    // horizontally when compact mode caps its width.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .consumeWindowInsets(padding),
        contentAlignment = Alignment.TopCenter
    ) {
        // Modifier order matters here. In compact mode widthIn comes before fillMaxSize, so on a
        // window 800dp wide the column fills only 560dp and the Box centres it. The background is
        // drawn before imePadding and scrolling, so it covers the whole column. The content
        // padding sits inside verticalScroll, so it scrolls along with the fields.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier
                .then(if (compact) Modifier.widthIn(max = 560.dp) else Modifier)
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .then(if (compact) Modifier.imePadding() else Modifier)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = if (compact) 20.dp else 24.dp, vertical = if (compact) 24.dp else 16.dp)
        ) {
            // Compact mode uses the shared AuthIntro header. The wider layout builds its own icon,
            // title and longer instructions inline, followed by a 24dp gap before the fields.
            if (compact) {
                AuthIntro(
                    icon = Icons.Default.LockReset,
                    title = "Get back to your business",
                    subtitle = "Verify your mobile number to set a new password."
                )
            } else {
                Icon(Icons.Default.LockReset, null, Modifier.size(48.dp), MaterialTheme.colorScheme.primary)
                Spacer(Modifier.height(12.dp))
                Text("Forgot Password?", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
                Text(
                    "Enter your registered mobile number and a new password. " +
                            "Once updated, use the new password to login.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(Modifier.height(24.dp))
            }

            // ── Mobile number + Get OTP button ────────────────────────────────────
            AuthFieldWithAction(
                field = {
                    // While on the OTP step the mobile number is locked.
                    OutlinedTextField(
                        value = uiState.value.mobile,
                        onValueChange = remember(viewModel) { viewModel::onMobileChange },
                        label = { Text("Mobile Number") },
                        leadingIcon = { Icon(Icons.Default.Phone, null) },
                        singleLine = true,
                        readOnly = uiState.value.otpSent,
                        shape = RoundedCornerShape(12.dp),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { viewModel.sendOtp() }),
                        isError = uiState.value.mobileError != null,
                        supportingText = uiState.value.mobileError?.let { { Text(it) } },
                        modifier = Modifier.fillMaxWidth()
                    )
                },
                action = {
                    when {
                        // Once the OTP is verified, the action slot shows a check icon in place of
                        // the button, so no further resend is possible from this row.
                        uiState.value.isOtpVerified ->
                            Icon(
                                Icons.Default.CheckCircle,
                                contentDescription = "Verified",
                                tint = MaterialTheme.colorScheme.primary
                            )
                        else ->
                            OutlinedButton(
                                onClick = remember(viewModel) { viewModel::sendOtp },
                                // Disabled while loading or once the OTP is verified.
                                enabled = !uiState.value.isLoading && !uiState.value.isOtpVerified,
                                shape = RoundedCornerShape(10.dp),
                                contentPadding = PaddingValues(horizontal = 12.dp)
                            ) {
                                // The same sendOtp handler serves both labels. Only the text
                                // changes after the first send sets otpSent.
                                Text(if (uiState.value.otpSent) "Resend OTP" else "Get OTP", fontSize = 13.sp)
                            }
                    }
                }
            )

            Spacer(Modifier.height(16.dp))

            // ── Inline OTP entry ──────────────────────────────────────────────────
            AnimatedVisibility(
                visible = uiState.value.otpSent,
                enter = if (compact) fadeIn(tween(feedbackAnimationMillis)) else fadeIn() + expandVertically(),
                exit = if (compact) fadeOut(tween(feedbackAnimationMillis)) else fadeOut() + shrinkVertically()
            ) {
                // The OTP section only composes while otpSent is true, or while it is playing its
                // exit animation. It reads the shared state holder directly rather than getting
                // copied values.
                ForgotPasswordOtpSection(viewModel, uiState, compact)
            }

            // ── New password fields ───────────────────────────────────────────────
            DukanTextField(
                value = uiState.value.newPassword,
                onValueChange = remember(viewModel) { viewModel::onNewPasswordChange },
                label = "New Password",
                isPassword = true,
                isError = uiState.value.passwordError != null,
                errorMessage = uiState.value.passwordError,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Next),
                mobile = compact
            )
            Spacer(Modifier.height(16.dp))

            // Done is the IME action on the last field, but this field has no keyboardActions.
            // Submitting still goes through the update button below.
            DukanTextField(
                value = uiState.value.confirmPassword,
                onValueChange = remember(viewModel) { viewModel::onConfirmPasswordChange },
                label = "Confirm New Password",
                isPassword = true,
                isError = uiState.value.confirmPasswordError != null,
                errorMessage = uiState.value.confirmPasswordError,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                mobile = compact
            )

            Spacer(Modifier.height(16.dp))

            // The general error panel shows whenever error is non-null. ForgotPasswordErrorMessage
            // gets the State itself and reads the message from it.
            AnimatedVisibility(
                visible = uiState.value.error != null,
                enter = if (compact) fadeIn(tween(feedbackAnimationMillis)) else fadeIn() + expandVertically(),
                exit = if (compact) fadeOut(tween(feedbackAnimationMillis)) else fadeOut() + shrinkVertically()
            ) {
                ForgotPasswordErrorMessage(compact = compact, uiState = uiState)
            }

            // The success panel appears whenever successMessage is set. The compact flag is passed
            // as the mobile argument, matching how the password fields receive it.
            AnimatedVisibility(
                visible = uiState.value.successMessage != null,
                enter = if (compact) fadeIn(tween(feedbackAnimationMillis)) else fadeIn() + expandVertically(),
                exit = if (compact) fadeOut(tween(feedbackAnimationMillis)) else fadeOut() + shrinkVertically()
            ) {
                ForgotPasswordStage(mobile = compact, uiState = uiState)
            }

            Spacer(Modifier.height(24.dp))

            // The button's label and enabled flag both come from two booleans. With isOtpVerified
            // true and isSuccess false, it is enabled and reads "Update Password". After success
            // it reads "Password Updated" and stays disabled, which blocks a second reset. Before
            // verification it is disabled whatever the other fields hold. ResetPasswordAction is
            // built once per viewModel through remember.
            PrimaryButton(
                text = if (uiState.value.isSuccess) "Password Updated" else "Update Password",
                onClick = remember(viewModel) { ResetPasswordAction(viewModel) },
                isLoading = uiState.value.isLoading,
                enabled = !uiState.value.isSuccess && uiState.value.isOtpVerified
            )

            Spacer(Modifier.height(12.dp))

            // The outer braces are remember's calculation and the inner lambda is the click
            // handler. It pops this screen off the Voyager navigator to return to the previous
            // screen.
            SecondaryButton(
                text = "Back to Login",
                onClick = remember(navigator) { { navigator.pop() } }
            )
        }
    }
}
