/*
 * Accepts an enabled flag and a back callback, but its body is empty, so onBack never runs.
 */
package com.welsalia.rensaren.presentation.util

import androidx.compose.runtime.Composable

@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
}
