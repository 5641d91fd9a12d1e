/*
 * Lays out the Add Defaulter form as one vertically scrolling column. It holds a
 * pending-verification banner, a heading row with artwork on mobile, four form sections each
 * wrapped in DefaulterFormSection, an error banner and a submit button. Every section gets the
 * same screen, viewModel and uiState, so field edits and submission all go through the one shared
 * view model and read one state object. The submit button's loading flag and the error banner both
 * read uiState.value, so a new state updates them together. The mobile flag changes the column's
 * width handling, whether the heading row appears, and the embedded argument of the second
 * section.
 */
package com.welsalia.rensaren.presentation.screens.defaulter

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welsalia.rensaren.presentation.components.PrimaryButton
import com.welsalia.rensaren.presentation.components.ShopObjectArtwork
import com.welsalia.rensaren.presentation.components.ShopObjectVariant
import com.welsalia.rensaren.util.SharedPrefs

/**
 * Scrollable body of the Add Defaulter screen, placed inside the scaffold's content padding.
 */
@Composable
fun AddDefaulterContentLambda(
    /** Mobile layout: centred, width-limited column with the hero row. */
    mobile: Boolean,
    /** Whether the user's account is verified. */
    isUserVerified: Boolean,
    /** Shared Add Defaulter view model. */
    viewModel: AddDefaulterViewModel,
    /** App prefs; a read-only subscription disables the submit button. */
    sharedPrefs: SharedPrefs,
    /** Binding screen state. */
    screen: AddDefaulterScreen,
    /** Message shown while the account is not yet verified. */
    pendingMessage: String,
    /** Current UI state. */
    uiState: State<AddDefaulterUiState>,
    contentPadding: PaddingValues
) {
    // Modifier order matters. contentPadding comes before verticalScroll, so the scrolling area
    // stays inside the scaffold's padding. The 20.dp horizontal padding comes after it, so that
    // padding scrolls with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(contentPadding)
            .then(
                if (mobile) {
                    // On mobile the column pads for the on-screen keyboard, centres itself, caps
                    // its width and then fills up to that cap. For example, in a 900.dp-wide
                    // window it ends up 640.dp wide and centred.
                    Modifier
                        .imePadding()
                        .wrapContentWidth(Alignment.CenterHorizontally)
                        .widthIn(max = 640.dp)
                        .fillMaxWidth()
                } else {
                    // Other layouts add nothing here, so the column spans the full width inside
                    // contentPadding.
                    Modifier
                }
            )
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(modifier = Modifier.height(16.dp))

        // ── Pending alert banner ─────────────────────────────────
        AnimatedVisibility(visible = !isUserVerified) {
            // Visible only while isUserVerified is false, and it animates in or out when that flag
            // changes.
            PendingAccountBanner(screen = screen, message = pendingMessage)
        }



        // ── Hero (Mobile only) ──────────────────────────────────────────
        if (mobile) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the two texts all the width left beside the fixed 72.dp
                // artwork, so long text wraps instead of pushing the image aside.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "Add a defaulter",
                        style = MaterialTheme.typography.titleLarge
                    )
                    Text(
                        "Add a party to the defaulter list",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                ShopObjectArtwork(
                    variant = ShopObjectVariant.People,
                    modifier = Modifier.size(72.dp)
                )
            }
        }
        // ── Section 1 ──────────────────────────────────────────
        DefaulterFormSection {
            DefaulterNameCompanySection(
                screen = screen,
                viewModel = viewModel,
                uiState = uiState
            )
        }

        // ── Section 2 ──────────────────────────────────────────
        DefaulterFormSection {
            // This is the only section that takes the mobile flag, passed in as embedded.
            DefaulterAltNamesLocationSection(
                screen = screen,
                embedded = mobile,
                viewModel = viewModel,
                uiState = uiState
            )
        }

        // ── Section 3 ──────────────────────────────────────────
        DefaulterFormSection {
            DefaulterPhoneSection(
                screen = screen,
                viewModel = viewModel,
                uiState = uiState
            )
        }

        // ── Section 4 ──────────────────────────────────────────
        DefaulterFormSection {
            DefaulterDetailsSection(
                screen = screen,
                viewModel = viewModel,
                uiState = uiState
            )
        }

        // ── Error ──────────────────────────────────────────────────────
        AnimatedVisibility(visible = uiState.value.error != null) {
            // Shown whenever uiState holds a non-null error, and it hides again once the error is
            // cleared.
            DefaulterFormErrorBanner(uiState = uiState)
        }

        // Below this gap the submit button is enabled only when the account is verified and the
        // saved subscription is not read-only, so either condition alone disables it. While
        // uiState reports isLoading, the button shows its loading state.
        Spacer(modifier = Modifier.height(32.dp))

        // ── Submit ───────────────────────────────────────────────────
        PrimaryButton(
            text = "Add Defaulter",
            onClick = viewModel::submit,
            isLoading = uiState.value.isLoading,
            enabled = isUserVerified && !sharedPrefs.subscriptionReadOnly,
            icon = Icons.Default.PersonAdd,
        )

        // Trailing space keeps the submit button clear of the bottom edge when scrolled to the
        // end.
        Spacer(modifier = Modifier.height(32.dp))
    }
}
