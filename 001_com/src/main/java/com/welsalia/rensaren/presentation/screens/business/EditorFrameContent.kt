/*
 * Draws an editor's footer: an optional error line above a row with a Cancel control and a save
 * button. Both Cancel variants call requestClose, which ignores clicks while saving. Otherwise it
 * either sets the shared discardState to true or calls onBack. Content width is capped at 640dp on
 * mobile and 800dp otherwise.
 */
package com.welsalia.rensaren.presentation.screens.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welsalia.rensaren.presentation.components.PrimaryButton

@Composable
internal fun EditorFrameContent(
    error: String?,
    mobile: Boolean,
    saving: Boolean,
    dirty: Boolean,
    onBack: () -> Unit,
    saveLabel: String,
    onSave: () -> Unit,
    canSave: Boolean,
    discardState: MutableState<Boolean>,
) {
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // With a null error no text is laid out, so the button row sits right under the outer
        // padding.
        if (error != null) {
            Text(
                text = error,
                color = MaterialTheme.colorScheme.error,
                modifier =
                    Modifier
                        .widthIn(max = (if (mobile) 640 else 800).dp)
                        .fillMaxWidth()
                        .padding(bottom = 12.dp),
            )
        }
        androidx.compose.foundation.layout
            .Row(
                modifier =
                    Modifier
                        .widthIn(max = (if (mobile) 640 else 800).dp)
                        .fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Mobile uses a compact text button that keeps its natural width, while the wider
                // layout gives Cancel and Save equal halves through weight(1f).
                if (mobile) {
                    // The click lambda is remembered with saving, dirty and onBack as keys, so it
                    // is rebuilt whenever they change and never acts on stale values.
                    TextButton(
                        onClick = remember(saving, dirty, onBack) { { requestClose(saving, dirty, onBack, discardState) } },
                        enabled = !saving,
                        content = { Text("Cancel") },
                    )
                } else {
                    com.welsalia.rensaren.presentation.components
                        .SecondaryButton(
                            text = "Cancel",
                            onClick = remember(saving, dirty, onBack) { { requestClose(saving, dirty, onBack, discardState) } },
                            enabled = !saving,
                            modifier = Modifier.weight(1f),
                        )
                }
                // Enablement comes only from canSave, and saving only switches on the loading
                // state; saveLabel is shown on mobile, while the wider layout always reads "Save
                // changes".
                PrimaryButton(
                    text = if (mobile) saveLabel else "Save changes",
                    onClick = onSave,
                    enabled = canSave,
                    isLoading = saving,
                    modifier = Modifier.weight(1f),
                )
            }
    }
}

// Leaves the editor, asking for confirmation first when there are unsaved changes.
internal fun requestClose(
    saving: Boolean,
    dirty: Boolean,
    onBack: () -> Unit,
    discardState: MutableState<Boolean>,
) {
    // This check repeats the disabled Cancel button, so a click handled before recomposition still
    // cannot close the editor mid-save.
    if (saving) return
    // For example, dirty = true only sets discardState and does not call onBack; dirty = false
    // calls onBack at once.
    if (dirty) discardState.value = true else onBack()
}
