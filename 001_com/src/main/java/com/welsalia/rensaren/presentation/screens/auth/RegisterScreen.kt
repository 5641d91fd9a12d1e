/*
 * Renders a two-step shop registration flow whose state comes from a RegisterViewModel injected
 * through Koin and collected as Compose state. Step 0 gathers personal details and verifies the
 * phone number by OTP. Step 1 gathers shop details plus an optional photo and certificate file.
 * Inputs and buttons call view model methods, and the screen redraws from whatever uiState the
 * view model emits. A consent dialog appears while showConsentDialog is set, and when isRegistered
 * turns true the navigator stack is replaced with HomeScreen. Layout switches between a mobile
 * design and a wider variant through LocalMobileDesign, and LocalReducedMotion shortens the mobile
 * animations to zero-duration tweens.
 */
package com.welsalia.rensaren.presentation.screens.auth

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Store
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.collectAsState
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.Button
import androidx.compose.material3.TextButton
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import coil3.compose.AsyncImage
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.welsalia.rensaren.presentation.components.AppTopBar
import com.welsalia.rensaren.presentation.components.DukanTextField
import com.welsalia.rensaren.presentation.components.ErrorBanner
import com.welsalia.rensaren.presentation.components.LoadingOverlay
import com.welsalia.rensaren.presentation.components.PrimaryButton
import com.welsalia.rensaren.presentation.components.SecondaryButton
import com.welsalia.rensaren.presentation.screens.home.HomeScreen
import com.welsalia.rensaren.presentation.theme.LocalDarkTheme
import com.welsalia.rensaren.presentation.theme.LocalMobileDesign
import com.welsalia.rensaren.presentation.theme.LocalReducedMotion
import com.welsalia.rensaren.presentation.theme.MobileDesign
import com.welsalia.rensaren.presentation.util.FilePicker
import org.koin.compose.koinInject

/**
 * Voyager Screen with no fields or constructor arguments. Form data, step position and loading
 * flags are read from the injected view model rather than kept on the screen object.
 */
class RegisterScreen : Screen {

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun Content() {
        // currentOrThrow throws if this screen is composed outside a Voyager Navigator. The step
        // composables below also read it from the same local.
        val navigator = LocalNavigator.currentOrThrow
        // koinInject is remembered across recompositions. Whether other screens receive the same
        // instance depends on how RegisterViewModel is declared in the Koin module.
        val viewModel: RegisterViewModel = koinInject()
        // collectAsState with no initial value works on a StateFlow. Each new emission recomposes
        // this function and every helper that is passed uiState.
        val uiState by viewModel.uiState.collectAsState()
        // Read once here and again inside each helper. Any change to the local recomposes both the
        // layout choice and the styling choices.
        val isMobile = LocalMobileDesign.current
        val reducedMotion = LocalReducedMotion.current

        // Navigate after registration
        LaunchedEffect(uiState.isRegistered) {
            // replaceAll clears the back stack, so Back from home cannot return to registration.
            // The effect is keyed on isRegistered, so it runs again only when that flag changes.
            if (uiState.isRegistered) navigator.replaceAll(HomeScreen())
        }

        // Box stacking order matters: the form column is drawn first, then the loading overlay on
        // top of it, then the consent dialog.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.background)
                    .then(if (isMobile) Modifier.navigationBarsPadding().imePadding() else Modifier),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                if (isMobile) {
                    // On mobile, the app bar back action is ignored while isLoading is true, so
                    // the user cannot pop the screen while a request is running.
                    AppTopBar(
                        title = "Create account",
                        onBack = { if (!uiState.isLoading) navigator.pop() }
                    )
                } else {
                    // The wide layout uses a plain Material TopAppBar, and its back icon calls
                    // navigator.pop() without any isLoading check.
                    TopAppBar(
                        title = { Text("Create account") },
                        navigationIcon = {
                            IconButton(onClick = { navigator.pop() }) {
                                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                            }
                        }
                    )
                }
                // totalSteps is fixed at 2. This matches the when block below, where step 0 is
                // personal details and any other value is shop details.
                StepIndicator(uiState.currentStep, totalSteps = 2)

                // Animated step content
                AnimatedContent(
                    targetState = uiState.currentStep,
                    modifier = if (isMobile) Modifier.weight(1f) else Modifier,
                    transitionSpec = {
                        if (isMobile) {
                            // With reduced motion the duration is 0 ms, so switching steps becomes
                            // an instant cut. Otherwise both the fade-in and the fade-out run for
                            // 210 ms together.
                            val duration = if (reducedMotion) 0 else 210
                            fadeIn(animationSpec = tween(duration)).togetherWith(fadeOut(animationSpec = tween(duration)))
                        } else if (targetState > initialState) {
                            (slideInHorizontally { it } togetherWith slideOutHorizontally { -it })
                        } else {
                            (slideInHorizontally { -it } togetherWith slideOutHorizontally { it })
                        }
                    }
                ) { step ->
                    when (step) {
                        // Only 0 selects personal details. Any other step value, including one
                        // outside 0..1, falls through to the shop details step.
                        0 -> PersonalDetailsStep(uiState, viewModel)
                        else -> ShopDetailsStep(uiState, viewModel)
                    }
                }
            }

            // The overlay is always composed and receives isLoading. Whether it draws anything is
            // decided inside LoadingOverlay.
            LoadingOverlay(isLoading = uiState.isLoading)

            if (uiState.showConsentDialog) {
                // The dialog exists only while showConsentDialog is true. Ticking the box,
                // cancelling and confirming are all routed to the view model, which also supplies
                // consentError.
                ConsentDialog(
                    isChecked = uiState.consentChecked,
                    errorMessage = uiState.consentError,
                    onCheckedChange = viewModel::onConsentChecked,
                    onDismiss = viewModel::dismissConsentDialog,
                    onConfirm = viewModel::confirmConsentAndRegister
                )
            }
        }
    }

    /**
     * Shows progress for a 0-based currentStep. For example, with currentStep 1 and totalSteps 2,
     * both markers are active, the first shows a check because 0 < 1, and the second shows "2".
     */
    @Composable
    private fun StepIndicator(currentStep: Int, totalSteps: Int) {
        val isMobile = LocalMobileDesign.current
        if (isMobile) {
            Row(
                modifier = Modifier
                    .widthIn(max = 560.dp)
                    .fillMaxWidth()
                    .padding(20.dp)
                    .semantics { stateDescription = "Step ${currentStep + 1} of $totalSteps" },
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top
            ) {
                repeat(totalSteps) { index ->
                    val active = index <= currentStep
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Surface(
                            shape = CircleShape,
                            color = if (active) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant,
                            contentColor = if (active) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant
                        ) {
                            Box(contentAlignment = Alignment.Center) {
                                // The check icon appears only for steps strictly before the
                                // current one. The current step keeps its number.
                                if (index < currentStep) {
                                    Icon(Icons.Default.Check, contentDescription = null, modifier = Modifier.size(18.dp))
                                } else {
                                    Text("${index + 1}", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
                                }
                            }
                        }
                        Text(
                            text = if (index == 0) "Your details" else "Shop details",
                            style = MaterialTheme.typography.labelMedium,
                            color = if (active) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
        } else {
            // The wide indicator is a segmented bar. Each segment has weight 1f, so segments share
            // the width equally, and segments up to and including currentStep use the primary
            // colour.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                repeat(totalSteps) { index ->
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(4.dp)
                            .background(
                                if (index <= currentStep) MaterialTheme.colorScheme.primary
                                else MaterialTheme.colorScheme.surfaceVariant,
                                RoundedCornerShape(2.dp)
                            )
                    )
                }
            }
            // A caption row under the bar, placed directly in the caller's Column. The right-hand
            // title has only two cases, keyed on currentStep == 0.
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text(
                    text = "Step ${currentStep + 1} of $totalSteps",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Text(
                    text = if (currentStep == 0) "Personal Info" else "Shop Details",
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.primary
                )
            }
        }
    }

    /**
     * First step: name, phone with OTP send and verify, email and passwords. Moving on requires
     * the view model to have marked the phone verified.
     */
    @Composable
    private fun PersonalDetailsStep(uiState: RegisterUiState, viewModel: RegisterViewModel) {
        val isMobile = LocalMobileDesign.current
        val navigator = LocalNavigator.currentOrThrow
        val reducedMotion = LocalReducedMotion.current
        // Shared duration for the mobile fade of the OTP section and the error banner. Reduced
        // motion makes it 0 ms.
        val feedbackMillis = if (reducedMotion) 0 else 150
        Column(
            modifier = Modifier
                .then(if (isMobile) Modifier.widthIn(max = 560.dp) else Modifier)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(if (isMobile) 20.dp else 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            if (isMobile) {
                Text("Let’s set up your account", style = MaterialTheme.typography.headlineSmall)
                Spacer(Modifier.height(8.dp))
                Text(
                    text = "Use one number for all your shops.",
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(Modifier.height(24.dp))
            }

            // Full Name
            DukanTextField(
                value = uiState.name,
                onValueChange = viewModel::onNameChange,
                label = "Full Name *",
                leadingIcon = if (isMobile) null else Icons.Default.Person,
                isError = uiState.nameError != null,
                errorMessage = uiState.nameError,
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Words,
                    imeAction = ImeAction.Next
                ),
                mobile = isMobile
            )
            // The phone field below shows phoneError first and falls back to the general error, so
            // a send failure reported through error also marks the field. The field is locked
            // while an OTP is being sent and after verification, so a verified number cannot be
            // edited.
            Spacer(Modifier.height(16.dp))

            // Phone + OTP Send button
            AuthFieldWithAction(
                field = {
                    DukanTextField(
                        value = uiState.phone,
                        onValueChange = phoneChangeHandler(viewModel),
                        label = "Phone Number *",
                        leadingIcon = if (isMobile) null else Icons.Default.Phone,
                        isError = uiState.phoneError != null || uiState.error != null,
                        errorMessage = uiState.phoneError ?: uiState.error,
                        enabled = !uiState.isSendingOtp && !uiState.isOtpVerified,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Phone,
                            imeAction = ImeAction.Next
                        )
                    )
                },
                action = {
                    if (isMobile) {
                        // The label follows a priority order: sending wins over verified, which
                        // wins over sent. The button also needs phone.length >= 10 by character
                        // count. For example, "987654321" (9 characters) keeps it disabled, and
                        // checking for digits is left to the view model.
                        SecondaryButton(
                            text = when {
                                uiState.isSendingOtp -> "Sending..."
                                uiState.isOtpVerified -> "Verified"
                                uiState.isOtpSent -> "Resend"
                                else -> "Send"
                            },
                            onClick = viewModel::sendOtp,
                            enabled = !uiState.isSendingOtp && uiState.phone.length >= 10 && !uiState.isOtpVerified,
                            isLoading = uiState.isSendingOtp,
                            icon = Icons.Default.Phone,
                            modifier = Modifier.widthIn(min = 104.dp)
                        )
                    } else {
                        // Same enable rule as the mobile button. While sending, the label is
                        // replaced by an 18 dp spinner instead of text.
                        FilledTonalButton(
                            onClick = viewModel::sendOtp,
                            enabled = !uiState.isSendingOtp && uiState.phone.length >= 10 && !uiState.isOtpVerified,
                            modifier = Modifier.padding(top = 8.dp)
                        ) {
                            if (uiState.isSendingOtp) {
                                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                            } else {
                                Text(
                                    when {
                                        uiState.isOtpVerified -> "✓ OK"
                                        uiState.isOtpSent -> "Resend"
                                        else -> "Send"
                                    },
                                    style = MaterialTheme.typography.labelMedium
                                )
                            }
                        }
                    }
                }
            )
            // The OTP section appears once isOtpSent is true and stays in place after
            // verification, where it switches to a confirmation card.
            Spacer(Modifier.height(16.dp))

            // OTP section (shown after OTP sent)
            AnimatedVisibility(
                visible = uiState.isOtpSent,
                enter = if (isMobile) fadeIn(tween(feedbackMillis)) else fadeIn() + expandVertically(),
                exit = if (isMobile) fadeOut(tween(feedbackMillis)) else fadeOut() + shrinkVertically()
            ) {
                Column {
                    if (uiState.devOtp != null && !IS_RELEASE) {
                        val isSnackbar = uiState.devOtp!!.startsWith("Sending SMS via")
                        val prefix = if (isSnackbar) "" else "🛠 Dev OTP: "
                        Text(
                            text = prefix + uiState.devOtp,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.tertiary,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.semantics {
                                liveRegion = LiveRegionMode.Polite
                            }
                        )
                        if (!isSnackbar) Spacer(Modifier.height(16.dp))
                    }

                    // Verify is enabled only at exactly 6 characters. uiState.error also feeds the
                    // phone field and the banner below, so one message can appear in both places.
                    if (!uiState.isOtpVerified) {
                        // OtpStepAnimatedContent(uiState, viewModel) returns a composable
                        // function, and it is invoked here with the enclosing AnimatedVisibility
                        // scope.
                        OtpStepAnimatedContent(uiState, viewModel)(this@AnimatedVisibility)
                    } else {
                        // Once isOtpVerified is true, this card replaces the OTP input.
                        Card(
                            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
                            shape = RoundedCornerShape(12.dp)
                        ) {
                            Row(
                                modifier = Modifier.padding(if (isMobile) 12.dp else 14.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Icon(Icons.Default.CheckCircle, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                                Spacer(Modifier.width(8.dp))
                                Text(
                                    "Phone number verified",
                                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                                    style = MaterialTheme.typography.bodyMedium
                                )
                            }
                        }
                        Spacer(Modifier.height(16.dp))
                    }
                }
            }

            // Email
            DukanTextField(
                value = uiState.email,
                onValueChange = viewModel::onEmailChange,
                label = "Email (Optional)",
                leadingIcon = if (isMobile) null else Icons.Default.Email,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Email,
                    imeAction = ImeAction.Next
                ),
                mobile = isMobile
            )
            // The password and confirmation fields each bind their own error from the view model.
            // Confirmation uses ImeAction.Done because it is the last field in this step.
            Spacer(Modifier.height(16.dp))

            // Password
            DukanTextField(
                value = uiState.password,
                onValueChange = viewModel::onPasswordChange,
                label = "Password *",
                isPassword = true,
                isError = uiState.passwordError != null,
                errorMessage = uiState.passwordError,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password,
                    imeAction = ImeAction.Next
                ),
                mobile = isMobile
            )
            Spacer(Modifier.height(16.dp))

            // Confirm Password
            DukanTextField(
                value = uiState.confirmPassword,
                onValueChange = viewModel::onConfirmPasswordChange,
                label = "Confirm Password *",
                isPassword = true,
                isError = uiState.confirmPasswordError != null,
                errorMessage = uiState.confirmPasswordError,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password,
                    imeAction = ImeAction.Done
                ),
                mobile = isMobile
            )

            // Error banner
            AnimatedVisibility(
                visible = uiState.error != null,
                enter = if (isMobile) fadeIn(tween(feedbackMillis)) else fadeIn() + expandVertically(),
                exit = if (isMobile) fadeOut(tween(feedbackMillis)) else fadeOut() + shrinkVertically()
            ) {
                // Visibility depends only on uiState.error, so the banner goes away only when the
                // view model sets error to null. The empty-string fallback covers the fade-out,
                // during which error is already null but the content is still drawn.
                ErrorBanner(
                    message = uiState.error ?: "",
                    onDismiss = null,
                    modifier = Modifier
                        .padding(top = 12.dp)
                        .semantics { liveRegion = LiveRegionMode.Assertive }
                )
            }

            Spacer(Modifier.height(32.dp))

            // The only condition checked here is OTP verification. Whether name and passwords are
            // accepted is left to nextStep.
            PrimaryButton(
                text = "Next: Shop Details",
                onClick = viewModel::nextStep,
                enabled = uiState.isOtpVerified,
                icon = Icons.Default.ArrowForward
            )

            // The mobile-only login link pops this screen, returning to whichever screen pushed
            // registration.
            if (isMobile) {
                Spacer(Modifier.height(12.dp))
                SecondaryButton(text = "Already registered? Login", onClick = { navigator.pop() })
            }

            Spacer(Modifier.height(24.dp))
        }
    }

    /**
     * Second step: shop name, address, GST number, an optional photo and an optional certificate.
     * From here, Create Account leads to register and the consent dialog flow in the view model.
     */
    @Composable
    private fun ShopDetailsStep(uiState: RegisterUiState, viewModel: RegisterViewModel) {
        val isMobile = LocalMobileDesign.current
        val reducedMotion = LocalReducedMotion.current
        val feedbackMillis = if (reducedMotion) 0 else 150
        Column(
            modifier = Modifier
                .then(if (isMobile) Modifier.widthIn(max = 560.dp) else Modifier)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(if (isMobile) 20.dp else 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The heading text depends on layout. The wide layout adds a separate subtitle below
            // it instead.
            Text(
                text = if (isMobile) "Tell us about your shop" else "Shop Information",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold
            )
            if (!isMobile) {
                Text(
                    "Tell us about your shop",
                    style = if (isMobile) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Spacer(Modifier.height(24.dp))

            // Shop Name
            DukanTextField(
                value = uiState.shopName,
                onValueChange = viewModel::onShopNameChange,
                label = "Shop Name *",
                leadingIcon = if (isMobile) null else Icons.Default.Store,
                isError = uiState.shopNameError != null,
                errorMessage = uiState.shopNameError,
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Words,
                    imeAction = ImeAction.Next
                ),
                mobile = isMobile
            )
            // The address field allows up to three lines and is not single-line, unlike the other
            // text fields on this screen.
            Spacer(Modifier.height(16.dp))

            // Shop Address
            DukanTextField(
                value = uiState.shopAddress,
                onValueChange = viewModel::onShopAddressChange,
                label = "Shop Address *",
                leadingIcon = if (isMobile) null else Icons.Default.LocationOn,
                isError = uiState.shopAddressError != null,
                errorMessage = uiState.shopAddressError,
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Sentences,
                    imeAction = ImeAction.Next
                ),
                maxLines = 3,
                singleLine = false,
                mobile = isMobile
            )
            // The GST field asks the keyboard for capital letters. That is only an IME hint, so
            // the stored value is whatever the view model keeps from onGstChange.
            Spacer(Modifier.height(16.dp))

            // GST Number
            DukanTextField(
                value = uiState.gstNumber,
                onValueChange = viewModel::onGstChange,
                label = "GST Number (Optional)",
                isError = uiState.gstError != null,
                errorMessage = uiState.gstError,
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Characters,
                    imeAction = ImeAction.Done
                ),
                mobile = isMobile
            )
            Spacer(Modifier.height(20.dp))

            // Shop image picker
            Text("Shop Front Photo (Optional)", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Medium)
            Text(
                "A clear storefront photo speeds up verification.",
                style = if (isMobile) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.height(8.dp))
            // The photo preview is chosen by whether image bytes are present. The picker appears
            // again as soon as shopImageBytes is null.
            if (uiState.shopImageBytes != null) {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
                ) {
                    ShopImagePreview(uiState, viewModel)
                }
            } else {
                // The picked file's name, bytes and MIME type go unchanged to onShopImageSelected.
                // Only image types are offered.
                FilePicker(
                    label = "Upload shop photo",
                    allowedTypes = listOf("image/*"),
                    onFilePicked = { name, bytes, mime ->
                        viewModel.onShopImageSelected(name, bytes, mime)
                    }
                )
            }
            Spacer(Modifier.height(20.dp))

            // Certificate picker
            Text("Establishment Certificate (Optional)", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Medium)
            Text(
                "PDF or Image file only",
                style = if (isMobile) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.height(8.dp))
            // Unlike the photo, the certificate branch is keyed on certFileName rather than on the
            // file's bytes.
            if (uiState.certFileName != null) {
                Card(
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
                ) {
                    CertPreview(uiState, viewModel)
                }
            } else {
                // Accepts PDF or any image type, forwarding name, bytes and MIME type to
                // onCertSelected.
                FilePicker(
                    label = "Select PDF / Image",
                    allowedTypes = listOf("application/pdf", "image/*"),
                    onFilePicked = { name, bytes, mime ->
                        viewModel.onCertSelected(name, bytes, mime)
                    }
                )
            }

            // Error banner
            AnimatedVisibility(
                visible = uiState.error != null,
                enter = if (isMobile) fadeIn(tween(feedbackMillis)) else fadeIn() + expandVertically(),
                exit = if (isMobile) fadeOut(tween(feedbackMillis)) else fadeOut() + shrinkVertically()
            ) {
                // Same banner as step 0, reading the same uiState.error, so an error set before
                // the step change is still shown after it.
                ErrorBanner(
                    message = uiState.error ?: "",
                    onDismiss = null,
                    modifier = Modifier
                        .padding(top = 12.dp)
                        .semantics { liveRegion = LiveRegionMode.Assertive }
                )
            }

            Spacer(Modifier.height(32.dp))

            // Create Account is not disabled while loading; isLoading only shows progress on the
            // button. What happens on a repeat tap is up to register.
            PrimaryButton(
                text = "Create Account",
                onClick = viewModel::register,
                isLoading = uiState.isLoading,
                icon = Icons.Default.CheckCircle
            )

            Spacer(Modifier.height(12.dp))
            // Back changes the step through prevStep instead of popping the navigator. The view
            // model keeps both steps' field values, so nothing typed is lost.
            SecondaryButton(text = "Back", onClick = viewModel::prevStep)
            Spacer(Modifier.height(24.dp))
        }
    }

    /**
     * Stateless dialog: the ticked state and the error message come in as arguments, and every
     * action goes out through callbacks.
     */
    @Composable
    private fun ConsentDialog(
        isChecked: Boolean,
        errorMessage: String?,
        onCheckedChange: (Boolean) -> Unit,
        onDismiss: () -> Unit,
        onConfirm: () -> Unit
    ) {
        val isMobile = LocalMobileDesign.current
        // Mobile uses the app's dialog shape. Otherwise the Material default shape is used.
        val shape = if (isMobile) MobileDesign.dialogShape else androidx.compose.material3.AlertDialogDefaults.shape
        // Dark-theme container is only used in the mobile layout
        val colors = if (isMobile && LocalDarkTheme.current) {
            MaterialTheme.colorScheme.surfaceContainer
        } else {
            androidx.compose.material3.AlertDialogDefaults.containerColor
        }
        // A tap outside the dialog or the system back action goes to onDismiss, the same callback
        // the Cancel button uses.
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = { ConsentConfirmButton(isMobile, onConfirm, isChecked, onDismiss) },
            dismissButton = { ConsentDismissButton(isMobile, onDismiss) },
            icon = { ConsentIcon() },
            title = { ConsentTitle() },
            text = { ConsentDialogContent(isMobile, isChecked, onCheckedChange, errorMessage) },
            shape = shape,
            containerColor = colors
        )
    }

    /**
     * Shows a cropped 72 dp thumbnail of the picked bytes, the file name, and a control that
     * clears the photo through removeShopImage.
     */
    @Composable
    private fun ShopImagePreview(uiState: RegisterUiState, viewModel: RegisterViewModel) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Coil decodes the ByteArray model directly, so nothing is written to disk to show the
            // preview.
            AsyncImage(
                model = uiState.shopImageBytes,
                contentDescription = "Selected shop photo",
                modifier = Modifier.size(72.dp).clip(RoundedCornerShape(12.dp)),
                contentScale = ContentScale.Crop
            )
            Spacer(Modifier.width(12.dp))
            // If no file name was recorded, "Shop photo" is shown instead.
            Text(uiState.shopImageFileName ?: "Shop photo", modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            IconButton(onClick = viewModel::removeShopImage) {
                Icon(Icons.Default.Close, contentDescription = "Remove shop photo")
            }
        }
    }

    /**
     * A certificate row with a document icon, the file name, and a remove control wired to
     * removeCert.
     */
    @Composable
    private fun CertPreview(uiState: RegisterUiState, viewModel: RegisterViewModel) {
        Row(modifier = Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Description, contentDescription = null, tint = MaterialTheme.colorScheme.onPrimaryContainer)
            Spacer(Modifier.width(8.dp))
            // The caller shows this row only when certFileName is non-null, so orEmpty only
            // satisfies the nullable type.
            Text(uiState.certFileName.orEmpty(), color = MaterialTheme.colorScheme.onPrimaryContainer, style = MaterialTheme.typography.bodyMedium)
            IconButton(onClick = viewModel::removeCert) {
                Icon(Icons.Default.Close, contentDescription = "Remove certificate", tint = MaterialTheme.colorScheme.onPrimaryContainer)
            }
        }
    }

    // The confirm button stays enabled while the box is unticked, so the view model can show
    // consentError; isChecked and onDismiss are not needed by it.
    @Composable
    private fun ConsentConfirmButton(isMobile: Boolean, onConfirm: () -> Unit, isChecked: Boolean, onDismiss: () -> Unit) {
        // Mobile shows "Agree and create account" through PrimaryButton. The wide layout uses a
        // plain Button labelled "Agree & Register".
        if (isMobile) PrimaryButton(text = "Agree and create account", onClick = onConfirm)
        else Button(onClick = onConfirm) { Text("Agree & Register") }
    }

    @Composable
    private fun ConsentDismissButton(isMobile: Boolean, onDismiss: () -> Unit) {
        // Cancel calls the same onDismiss used by onDismissRequest, so both ways of closing the
        // dialog behave alike.
        if (isMobile) SecondaryButton(text = "Cancel", onClick = onDismiss)
        else TextButton(onClick = onDismiss) { Text("Cancel") }
    }

    @Composable
    private fun ConsentIcon() {
        // Decorative icon with no description; the title next to it carries the meaning.
        Icon(Icons.Default.VerifiedUser, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
    }

    @Composable
    private fun ConsentTitle() {
        Text("Terms & Privacy")
    }
}

// No build variant sets a development flag here, so the dev OTP line never shows.
private const val IS_RELEASE = true
