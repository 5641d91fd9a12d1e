/*
 * Renders two payment-entry buttons and reports taps by writing into two MutableState holders
 * owned by the caller. Each tap stores a fresh random request id and then the entry type, for
 * whatever code reads those states. Both buttons are disabled while state.isSaving is true.
 */
package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.welsalia.rensaren.presentation.components.PrimaryButton
import com.welsalia.rensaren.presentation.components.SecondaryButton
import com.welsalia.rensaren.presentation.screens.business.BusinessUiState
import com.welsalia.rensaren.util.SharedPrefs

import kotlin.random.Random

/**
 * This class only writes the two shared MutableState values and never reads them.
 */
class LedgerEntryButtons(
    private val sharedPrefs: SharedPrefs,
    private val state: BusinessUiState,
    private val entryRequestId: MutableState<String>,
    private val pendingEntryType: MutableState<String?>
) {
    @Composable
    operator fun invoke() {
        // Payment entry buttons are shown only to users allowed to create entries
        if (sharedPrefs.can("entries.create")) {
            HorizontalDivider(
              color = MaterialTheme.colorScheme.outlineVariant
            )

            // Equal weights split the width left after the 12dp gap, so each button gets half.
            Row(
              modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 12.dp),
              horizontalArrangement = Arrangement.spacedBy(12.dp),
              verticalAlignment = Alignment.Top
            ) {
              SecondaryButton(
                text = "You gave \u20b9",
                onClick = remember(entryRequestId, pendingEntryType) {
                  {
                    // Two random longs make a new id on every tap, so the id changes even when the
                    // same type is chosen twice in a row.
                    entryRequestId.value = "payment-${Random.nextLong()}-${Random.nextLong()}"
                    pendingEntryType.value = "you_gave"
                  }
                },
                modifier = Modifier.weight(1f),
                enabled = !state.isSaving,
              )
              // Works like the first button but records you_got.
              PrimaryButton(
                text = "You got \u20b9",
                onClick = remember(entryRequestId, pendingEntryType) {
                  {
                    entryRequestId.value = "payment-${Random.nextLong()}-${Random.nextLong()}"
                    pendingEntryType.value = "you_got"
                  }
                },
                modifier = Modifier.weight(1f),
                enabled = !state.isSaving,
              )
            }
          }
    }
}
