/*
 * Renders the sign-in form inside the caller's column: phone and password fields, a
 * forgot-password link, an animated error banner, a device-limit dialog and the login button. Data
 * goes one way: each field shows a value from uiState and sends edits to the view model's change
 * handlers, and login starts from the password field's Done key or the button. The mobile flag
 * switches copy, styling and animation, and controls whether inputs lock while a request is
 * loading. When errorCode is "DEVICE_LIMIT_REACHED", a modal offers to manage sessions, open the
 * contact policy or cancel, and cancelling calls clearError.
 */
package com.welsalia.rensaren.presentation.screens.auth

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DevicesOther
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.PhonelinkLock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.navigator.Navigator
import com.welsalia.rensaren.presentation.components.DukanButton
import com.welsalia.rensaren.presentation.components.DukanTextField
import com.welsalia.rensaren.presentation.components.PrimaryButton
import com.welsalia.rensaren.presentation.components.SecondaryButton
import com.welsalia.rensaren.presentation.theme.LocalDarkTheme
import com.welsalia.rensaren.presentation.screens.sessions.SessionsScreen
import com.welsalia.rensaren.presentation.screens.settings.PolicyScreen
import com.welsalia.rensaren.presentation.screens.settings.PolicyType
import com.welsalia.rensaren.presentation.theme.MobileDesign

/**
 * uiState is passed as a State rather than a value, so the click and key lambdas below read .value
 * when they run and see the current flags, not the ones from the last composition. feedbackMillis
 * is used only for the mobile banner fades.
 */
@Composable
fun ColumnScope.LoginFormContent(
    mobile: Boolean,
    viewModel: LoginViewModel,
    focusManager: FocusManager,
    uiState: State<LoginUiState>,
    feedbackMillis: Int,
    navigator: Navigator,
) {
    // Form
    Column(Modifier.padding(if (mobile) 0.dp else 24.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Mobile and desktop use different wording and text styles for the same heading and
        // subtitle.
        Text(if (mobile) "Welcome back" else "Welcome Back", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text(if (mobile) "Sign in to manage your shops" else "Sign in to your account",
            style = if (mobile) MaterialTheme.typography.bodyLarge else MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(24.dp))
        // The phone field shows an error whenever phoneError is non-null and uses phoneError as
        // its message. Mobile shows a "+91 " prefix and no icon; desktop shows a phone icon and no
        // prefix. The field is disabled only when mobile and isLoading are both true, so on
        // desktop it stays editable during a request. The Next key moves focus down to the
        // password field.
        DukanTextField(
            value = uiState.value.phone, onValueChange = viewModel::onPhoneChange,
            label = "Mobile Number", placeholder = "10-digit mobile number",
            leadingIcon = if (mobile) null else Icons.Default.Phone,
            prefix = if (mobile) "+91 " else null,
            isError = uiState.value.phoneError != null, errorMessage = uiState.value.phoneError,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Next),
            keyboardActions = KeyboardActions(onNext = { focusManager.moveFocus(FocusDirection.Down) }),
            enabled = !(mobile && uiState.value.isLoading),
            mobile = mobile,
        )
        Spacer(Modifier.height(16.dp))
        // The Done key first clears focus, which closes the keyboard, then calls login. It skips
        // login under the same condition that disables the field (mobile and loading), so a mobile
        // user cannot start a second request from the keyboard.
        DukanTextField(
            value = uiState.value.password, onValueChange = viewModel::onPasswordChange,
            label = "Password", isPassword = true,
            isError = uiState.value.passwordError != null, errorMessage = uiState.value.passwordError,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus(); if (!(mobile && uiState.value.isLoading)) viewModel.login() }),
            enabled = !(mobile && uiState.value.isLoading),
            mobile = mobile,
        )
        Spacer(Modifier.height(8.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            // Pushes a new ForgotPasswordScreen onto the navigator stack on each tap. Like the
            // fields, the link is disabled only on mobile while loading.
            TextButton(
                onClick = { navigator.push(ForgotPasswordScreen()) },
                enabled = !(mobile && uiState.value.isLoading),
            ) { Text("Forgot Password?", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold) }
        }
        // The banner appears when error becomes non-null. On mobile it only fades, over
        // feedbackMillis (for example, 300 gives a 300 ms fade). On desktop the default fade is
        // combined with expand and shrink, so the content below slides instead of jumping.
        AnimatedVisibility(
            visible = uiState.value.error != null,
            enter = if (mobile) fadeIn(tween(feedbackMillis)) else fadeIn() + expandVertically(),
            exit = if (mobile) fadeOut(tween(feedbackMillis)) else fadeOut() + shrinkVertically(),
        ) {
            if (mobile) {
                Surface(
                    Modifier.fillMaxWidth(),
                    shape = MobileDesign.controlShape,
                    color = MaterialTheme.colorScheme.errorContainer,
                ) {
                    // During the exit animation the content is still composed after error has gone
                    // null, so the elvis fallback lets the text render empty while it fades out.
                    Text(
                        uiState.value.error ?: "",
                        color = MaterialTheme.colorScheme.onErrorContainer,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(12.dp),
                    )
                }
            } else {
                // The desktop variant tints the card with errorContainer at 35% alpha and adds a
                // small error icon before the message.
                Card(Modifier.fillMaxWidth(), colors = CardDefaults.outlinedCardColors(containerColor = MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.35f))) {
                    Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.ErrorOutline, null, tint = MaterialTheme.colorScheme.error, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(8.dp))
                        Text(uiState.value.error ?: "", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }

        // Device Limit Reached dialog
        if (uiState.value.errorCode == "DEVICE_LIMIT_REACHED") {
            // Mobile uses its own dialog shape; desktop uses the Material default.
            val shape = if (mobile) MobileDesign.dialogShape else AlertDialogDefaults.shape
            // Only the mobile dark theme uses surfaceContainer for the background; the other three
            // combinations of mobile and theme use the default dialog color.
            val containerColor = if (mobile && LocalDarkTheme.current) {
                MaterialTheme.colorScheme.surfaceContainer
            } else {
                AlertDialogDefaults.containerColor
            }
            // The dialog is shown for as long as errorCode equals "DEVICE_LIMIT_REACHED". Tapping
            // outside or pressing back calls clearError, the same as the cancel button. The body
            // text uses deviceLimitMessage and falls back to a fixed two-device message when that
            // is null.
            AlertDialog(
                onDismissRequest = { viewModel.clearError() },
                icon = if (mobile) {
                    {
                        Surface(
                            shape = RoundedCornerShape(18.dp),
                            color = MaterialTheme.colorScheme.primaryContainer,
                        ) {
                            Icon(
                                Icons.Default.PhonelinkLock,
                                contentDescription = null,
                                tint = MaterialTheme.colorScheme.primary,
                                modifier = Modifier.padding(12.dp),
                            )
                        }
                    }
                } else {
                    // Desktop dialogs have no header icon.
                    null
                },
                title = {
                    Text(
                        text = "Device Limit Reached",
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth(),
                    )
                },
                text = {
                    Text(
                        text = uiState.value.deviceLimitMessage ?: "You are already signed in on 2 devices. Please log out another device before continuing.",
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                },
                confirmButton = {
                    if (mobile) {
                        // On mobile the two actions are stacked full-width with 10 dp between
                        // them. The cancel button is placed separately, in dismissButton.
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // The token comes from markDeviceLimitHandled at click time and is
                            // passed to SessionsScreen. The call comes before push so the new
                            // screen gets that value.
                            PrimaryButton(
                                text = "Manage Signed-in Devices",
                                onClick = {
                                    val newToken = viewModel.markDeviceLimitHandled()
                                    navigator.push(SessionsScreen(newToken))
                                },
                                icon = Icons.Default.DevicesOther,
                            )
                            // Opens the contact policy screen without calling the view model. The
                            // device-limit error code is left as it is, so the dialog still shows
                            // when the user navigates back.
                            SecondaryButton(
                                text = "Continue without logging out",
                                icon = Icons.Default.ErrorOutline,
                                onClick = { navigator.push(PolicyScreen(PolicyType.CONTACT)) },
                                minHeight = 48.dp,
                            )
                        }
                    } else {
                        // Desktop offers a single action with the same click behavior as the
                        // mobile primary button: it gets the token from markDeviceLimitHandled
                        // first, then pushes SessionsScreen with it.
                        DukanButton(
                            text = "Manage Signed-in Devices",
                            onClick = {
                                val newToken = viewModel.markDeviceLimitHandled()
                                navigator.push(SessionsScreen(newToken))
                            },
                            leadingIcon = Icons.Default.DevicesOther,
                            minHeight = 44.dp,
                        )
                    }
                },
                dismissButton = {
                    if (mobile) {
                        // The mobile cancel button is full-width at 48 dp, matching the secondary
                        // button's minimum height above it.
                        OutlinedButton(
                            onClick = { viewModel.clearError() },
                            modifier = Modifier.fillMaxWidth().height(48.dp),
                            shape = RoundedCornerShape(16.dp),
                        ) {
                            Text("Cancel Login")
                        }
                    } else {
                        // The desktop cancel button spans the width and centers a logout icon next
                        // to its label. Like the mobile one, it only clears the error.
                        TextButton(
                            onClick = { viewModel.clearError() },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
                                Icon(Icons.Default.Logout, contentDescription = null)
                                Spacer(Modifier.width(6.dp))
                                Text("Cancel Login")
                            }
                        }
                    }
                },
                shape = shape,
                containerColor = containerColor,
            )
        }
        Spacer(Modifier.height(24.dp))
        val loginButtonText = "Login"
        // The button calls login directly and, unlike the Done key, has no mobile loading guard
        // here. It reads isLoading from the same state that locks the mobile fields.
        PrimaryButton(loginButtonText, viewModel::login, isLoading = uiState.value.isLoading)
    }
}
