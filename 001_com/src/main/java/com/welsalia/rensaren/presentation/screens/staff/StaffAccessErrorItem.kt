/*
 * Shows a load failure message in the error color above a Retry button.
 */
package com.welsalia.rensaren.presentation.screens.staff

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.StaffAccessErrorItem(
    message: String,
    reload: MutableState<Int>,
) {
    Text(message, color = MaterialTheme.colorScheme.error)
    // Each tap increments reload, giving its readers a new value to react to.
    TextButton(onClick = { reload.value++ }) { Text("Retry") }
}
