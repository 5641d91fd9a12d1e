/*
 * Wraps OutlinedTextField at full width, building optional slots only from non-null inputs. In
 * password mode the show/hide state lives inside the composable. The caller owns the text through
 * value and onValueChange, and the field owns only passwordVisible. The shape follows the mobile
 * argument, which defaults to LocalMobileDesign.
 */
package com.welsalia.rensaren.presentation.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import com.welsalia.rensaren.presentation.theme.LocalMobileDesign
import com.welsalia.rensaren.presentation.theme.MobileDesign

/**
 * Full-width outlined text field. errorMessage, when not null, is shown under the field. A password
 * field gets a show/hide button in place of trailingIcon.
 */
@Composable
fun DukanTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    leadingIcon: ImageVector? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    prefix: String? = null,
    isPassword: Boolean = false,
    isError: Boolean = false,
    errorMessage: String? = null,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    singleLine: Boolean = true,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    minLines: Int = 1,
    mobile: Boolean = LocalMobileDesign.current,
) {
    // passwordVisible starts false each time the field enters composition, so a password field
    // opens masked. The state survives recomposition but not the field leaving composition, and it
    // is read only when isPassword is true.
    var passwordVisible by remember { mutableStateOf(false) }
    // isError and errorMessage act independently. isError colours the field, and errorMessage
    // fills supportingText, so a message without isError shows in normal colours and isError
    // without a message shows no text. maxLines defaults to 1 for singleLine and to no limit
    // otherwise, so a multi-line field grows with its text unless the caller caps it.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        readOnly = readOnly,
        label = { Text(label) },
        placeholder = placeholder?.let { { Text(it) } },
        leadingIcon = leadingIcon?.let { { Icon(it, contentDescription = null) } },
        trailingIcon = if (isPassword) {
            {
                // Toggling passwordVisible switches both this icon and the visualTransformation
                // below, showing the typed characters instead of dots.
                IconButton(onClick = { passwordVisible = !passwordVisible }) {
                    Icon(
                        if (passwordVisible) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                        contentDescription = if (passwordVisible) "Hide password" else "Show password",
                    )
                }
            }
        } else {
            trailingIcon
        },
        prefix = prefix?.let { { Text(it) } },
        supportingText = errorMessage?.let { { Text(it) } },
        isError = isError,
        visualTransformation = if (isPassword && !passwordVisible) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = singleLine,
        maxLines = maxLines,
        minLines = minLines,
        shape = if (mobile) MobileDesign.controlShape else OutlinedTextFieldDefaults.shape,
    )
}
