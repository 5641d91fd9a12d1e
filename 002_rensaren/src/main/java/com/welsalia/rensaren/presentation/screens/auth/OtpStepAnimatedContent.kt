/*
 * Renders the OTP row of the registration form from a RegisterUiState and sends the user's edits
 * and verify taps to RegisterViewModel. Both objects are fixed at construction, so a redraw with
 * new state needs a new instance. The row switches on isOtpVerified: before verification it shows
 * an editable field and a Verify button; afterwards it shows a locked field and a check icon.
 */
package com.welsalia.rensaren.presentation.screens.auth

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.welsalia.rensaren.presentation.components.DukanTextField

/**
 * Animated content of the personal details step: OTP field with a verify
 * button, or a verified icon once the OTP has been confirmed.
 */
internal class OtpStepAnimatedContent(
    private val uiState: RegisterUiState,
    private val viewModel: RegisterViewModel
) {

    /**
     * Being an operator invoke, an instance can be called like a composable function, as in
     * content(scope), from inside an animated visibility block.
     */
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        val uiState = uiState
        val viewModel = viewModel
        Column {
                    // OTP field + verify button
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // weight(1f) gives the field all the row width left after the button or
                        // icon, so the trailing control keeps its natural size.
                        Box(modifier = Modifier.weight(1f)) {
                            // The field shows uiState.otp and passes each edit to onOtpChange. It
                            // is disabled once the code is verified, so a confirmed code cannot be
                            // changed afterwards.
                            DukanTextField(
                                value = uiState.otp,
                                onValueChange = { viewModel.onOtpChange(it) },
                                label = "Enter OTP *",
                                leadingIcon = Icons.Default.Lock,
                                keyboardOptions = KeyboardOptions(
                                    keyboardType = KeyboardType.Number,
                                    imeAction = ImeAction.Next
                                ),
                                enabled = !uiState.isOtpVerified
                            )
                        }

                        // The Verify button and the check icon never appear together.
                        // isOtpVerified picks exactly one of them.
                        if (!uiState.isOtpVerified) {
                            // The button is enabled only for exactly six characters with no check
                            // in flight. For example, "12345" leaves it disabled and "123456"
                            // enables it. While isVerifyingOtp is true it is disabled again, which
                            // blocks repeated verifyOtp calls.
                            Button(
                                onClick = { viewModel.verifyOtp() },
                                enabled = uiState.otp.length == 6 && !uiState.isVerifyingOtp,
                                shape = RoundedCornerShape(8.dp),
                                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 14.dp),
                            ) {
                                // While a check runs, a small spinner replaces the label inside
                                // the same button.
                                if (uiState.isVerifyingOtp) {
                                    // The onPrimary colour keeps the spinner visible against the
                                    // button's primary background.
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(18.dp),
                                        color = MaterialTheme.colorScheme.onPrimary,
                                        strokeWidth = 2.dp
                                    )
                                } else {
                                    Text("Verify", style = MaterialTheme.typography.labelMedium)
                                }
                            }
                        } else {
                            // The tint is a fixed green rather than a theme colour. The "Verified"
                            // description gives screen readers the state.
                            Icon(
                                Icons.Default.CheckCircle,
                                contentDescription = "Verified",
                                tint = Color(0xFF4CAF50),
                                modifier = Modifier.padding(8.dp)
                            )
                        }
                    }
                // Adds fixed space below the row, inside the same Column.
                Spacer(modifier = Modifier.height(16.dp))
        }
    }
}
