/*
 * Shows a Reload button that requests a refresh by raising a shared counter, and it is disabled
 * while locked or loading.
 */
package com.welsalia.rensaren.presentation.screens.subscriptions

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.ReloadButton(
    locked: Boolean,
    loading: MutableState<Boolean>,
    reload: MutableState<Int>,
) {
    // Each click raises the counter by one, for example from 3 to 4, so code that reads
    // reload.value sees a new value on every press.
    TextButton(
        onClick = remember { { reload.value = reload.value + 1 } },
        enabled = !locked && !loading.value,
    ) { Text("Reload") }
}
