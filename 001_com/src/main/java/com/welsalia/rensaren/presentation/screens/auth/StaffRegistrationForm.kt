/*
 * Renders a staff sign-up form in Compose, with one layout for mobile and another for wider
 * screens. All field values and flags live in MutableState holders passed in by the caller, so the
 * form only reads and writes shared state. Data moves from the phone number to an OTP request,
 * then through the name, OTP, password and consent checks to a registration call, which stores the
 * session token and activates the returned user. The busy flag disables every input and button
 * while either coroutine runs, and message and error hold the latest outcome. Countdown is set
 * from the OTP response and never lowered here.
 */
package com.welsalia.rensaren.presentation.screens.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.welsalia.rensaren.data.remote.AuthApi
import com.welsalia.rensaren.data.remote.StaffAccessApi
import com.welsalia.rensaren.presentation.components.DukanTextField
import com.welsalia.rensaren.presentation.components.InlineLoadingIndicator
import com.welsalia.rensaren.presentation.screens.settings.PolicyScreen
import com.welsalia.rensaren.presentation.screens.settings.PolicyType
import com.welsalia.rensaren.presentation.theme.MobileDesign
import com.welsalia.rensaren.util.BusinessContext
import com.welsalia.rensaren.util.SharedPrefs
import kotlinx.coroutines.launch

/**
 * Holds the collaborators and state holders for one form; call the instance like a function from
 * inside a composable to draw it.
 */
internal class StaffRegistrationForm(
    private val mobile: Boolean,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val auth: AuthApi,
    private val api: StaffAccessApi,
    private val prefs: SharedPrefs,
    private val context: BusinessContext,
    private val navigator: cafe.adriel.voyager.navigator.Navigator,
    private val name: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val phone: MutableState<String>,
    private val otp: MutableState<String>,
    private val message: MutableState<String?>,
    private val countdown: MutableState<Int>,
    private val error: MutableState<String?>,
    private val password: MutableState<String>,
    private val visible: MutableState<Boolean>,
    private val consent: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // Padding and consumeWindowInsets come before imePadding so the keyboard inset is not
        // added on top of space the padding already covers; scrolling keeps the lower fields and
        // buttons reachable when the keyboard shrinks the area.
        Column(
            Modifier.fillMaxSize().padding(padding).consumeWindowInsets(padding).imePadding().verticalScroll(rememberScrollState()).padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Caps the form at 560dp on wide screens, and the outer column's centred alignment
            // keeps it in the middle.
            Column(Modifier.widthIn(max = 560.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // The mobile layout uses the compact intro with an icon, while the wide layout
                // shows longer text that also points existing account holders to sign in instead.
                if (mobile) AuthIntro(
                    Icons.Filled.Groups,
                    "Your own login. Your assigned shops.",
                    "Ask your shop owner to add your number and enable access first.",
                ) else {
                Text("Your own login. Your assigned shops.", style = MaterialTheme.typography.headlineSmall)
                Text(
                    "Ask the shop owner to add your mobile number and enable access first. If you already have a RensaRen account, sign in with it instead.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                }
                // Only the length is limited while typing; the trimmed name is checked for at
                // least two characters at submit.
                if (mobile) DukanTextField(name.value, { name.value=it.take(100) }, "Your name", enabled=!busy.value, singleLine=true) else OutlinedTextField(name.value, { name.value=it.take(100) }, modifier=Modifier.fillMaxWidth(), enabled=!busy.value, label={ Text("Your name") }, singleLine=true)
                // Keeps only digits and the first ten of them, so pasting "+91 98765 43210" stores
                // "9198765432". Changing the number clears the OTP and the message because a code
                // belongs to the number it was sent to. The +91 prefix is displayed only, never
                // stored.
                if (mobile) DukanTextField(phone.value,{ phone.value=it.filter(Char::isDigit).take(10); otp.value=""; message.value=null },"Mobile number",placeholder="10-digit mobile number",keyboardOptions=KeyboardOptions(keyboardType=KeyboardType.Phone),enabled=!busy.value,singleLine=true,prefix="+91 ") else OutlinedTextField(
                    value = phone.value,
                    onValueChange = {
                        phone.value = it.filter { it.isDigit() }.take(10)
                        otp.value = ""
                        message.value = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy.value,
                    label = { Text("Mobile number") },
                    prefix = { Text("+91 ") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    singleLine = true,
                )
                // The pattern needs exactly ten digits starting with 6 to 9, so "5123456789" or a
                // nine-digit number keeps the button disabled, as does a running countdown.
                val canSend = !busy.value && countdown.value == 0 &&
                    Regex("^[6-9]\\d{9}$").matches(phone.value)
                // Busy is set before the coroutine starts, so the disabled state covers the whole
                // request and repeated taps cannot start a second one.
                OutlinedButton(
                    onClick = {
                        busy.value = true
                        error.value = null
                        message.value = null
                        scope.launch {
                            // Message and countdown change only if the call returns; any exception
                            // skips both and goes to onFailure.
                            runCatching {
                                val response = auth.sendRegistrationOtp(phone.value)
                                message.value = response.message
                                // The server's retry delay blocks resending until countdown is
                                // back to zero; a value of 0 re-enables the button at once.
                                countdown.value = response.retryAfterSeconds
                            }.onFailure {
                                // Uses the exception's own message when it has one, otherwise a
                                // fixed fallback.
                                error.value = it.message ?: "Failed to send OTP"
                            }
                            // Sits outside runCatching, so busy is cleared after both success and
                            // failure.
                            busy.value = false
                        }
                    },
                    enabled = canSend,
                ) {
                    // The label shows the remaining seconds while the countdown is above zero.
                    Text(
                        if (countdown.value > 0) "Resend OTP in ${countdown.value}s" else "Send OTP",
                    )
                }
                // Keeps at most six digits, which matches the exact length the submit check
                // requires.
                if (mobile) DukanTextField(otp.value,{ otp.value=it.filter(Char::isDigit).take(6) },"Enter OTP",placeholder="6-digit OTP",keyboardOptions=KeyboardOptions(keyboardType=KeyboardType.NumberPassword),enabled=!busy.value,singleLine=true) else OutlinedTextField(
                    value = otp.value,
                    onValueChange = { otp.value = it.filter { it.isDigit() }.take(6) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy.value,
                    label = { Text("Enter OTP") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true,
                )
                // The password is capped at 72 characters while typing, and the six-character
                // minimum is checked only at submit. The mobile field masks through its own flag
                // and shows the hint as a separate line, while the wide field uses the visible
                // toggle.
                if (mobile) { DukanTextField(password.value, { password.value=it.take(72) }, "Create password", isPassword=true, keyboardOptions=KeyboardOptions(keyboardType=KeyboardType.Password), enabled=!busy.value, singleLine=true); Text("At least 6 characters", color=MaterialTheme.colorScheme.onSurfaceVariant, style=MaterialTheme.typography.bodyMedium) } else OutlinedTextField(
                    value = password.value,
                    onValueChange = { password.value = it.take(72) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy.value,
                    label = { Text("Create password") },
                    // Toggles between masked and plain password text
                    trailingIcon = {
                        IconButton(onClick = { visible.value = !visible.value }) {
                            // The icon shows the action a tap will take, so it is VisibilityOff
                            // while the text is shown.
                            Icon(
                                if (visible.value) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                                contentDescription = if (visible.value) "Hide password" else "Show password",
                            )
                        }
                    },
                    supportingText = { Text("At least 6 characters") },
                    visualTransformation = if (visible.value) VisualTransformation.None else PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true,
                )
                // Consent is required by the submit check, so leaving it unchecked blocks
                // registration.
                Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(checked=consent.value,onCheckedChange={consent.value=it},enabled=!busy.value); Text("I agree to the Terms and Privacy Policy.",style=MaterialTheme.typography.bodyMedium) }
                // Each link pushes a policy screen on top of this one, so going back returns to
                // the form.
                Row(verticalAlignment=Alignment.Top) { TextButton(onClick={navigator.push(PolicyScreen(PolicyType.TERMS))},enabled=!busy.value){Text("Terms",textDecoration=TextDecoration.Underline)}; TextButton(onClick={navigator.push(PolicyScreen(PolicyType.PRIVACY))},enabled=!busy.value){Text("Privacy Policy",textDecoration=TextDecoration.Underline)} }
                // The OTP response text is shown in the primary colour, and errors are shown below
                // it in the error colour.
                message.value?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
                error.value?.let { Text(it, color=MaterialTheme.colorScheme.error) }
                // Only the wide layout shows a separate loading bar; on mobile the spinner inside
                // the submit button stands in for it.
                if (busy.value && !mobile) InlineLoadingIndicator(Modifier.fillMaxWidth())
                // On success the steps run in order: register, mark onboarding as seen, then keep
                // the session token and activate the user's business, which reopens the app on
                // home as after login. If register throws, the later steps are skipped and only
                // the error is shown.
                Button({
                    // Clears the old error first so each attempt shows only its own result.
                    error.value=null
                    // All checks share one error message. For example, a name of " A " trims to
                    // one character and fails, and password length is counted on the raw value,
                    // spaces included.
                    if(name.value.trim().length<2||!Regex("^[6-9]\\d{9}$").matches(phone.value)||otp.value.length!=6||password.value.length<6||!consent.value) error.value="Complete your name, mobile number, OTP and password, then accept the agreement."
                    else { busy.value=true; scope.launch { runCatching { val session = api.register(name.value.trim(),phone.value,password.value,otp.value); prefs.setHasSeenOnboarding(true); prefs.token = session.token; context.activate(session.user) }.onFailure{error.value=it.message ?: "Registration failed"}; busy.value=false } }
                }, modifier = Modifier.fillMaxWidth().then(if (mobile) Modifier.heightIn(min = 52.dp) else Modifier), enabled=!busy.value, shape = if (mobile) MobileDesign.controlShape else ButtonDefaults.shape, contentPadding = if (mobile) PaddingValues(16.dp) else ButtonDefaults.ContentPadding) { if(busy.value)InlineLoadingIndicator() else Text(if(mobile) "Create account" else "Create account and open dashboard") }
                // Pops this screen off the navigator and returns to the previous one.
                TextButton(onClick = { navigator.pop() }, modifier=Modifier.fillMaxWidth(), enabled=!busy.value) { Text("Back to owner sign in") }
            }
        }
    }
}
