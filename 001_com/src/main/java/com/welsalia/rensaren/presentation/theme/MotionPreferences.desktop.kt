package com.welsalia.rensaren.presentation.theme

import androidx.compose.runtime.Composable

// Desktop always reports that motion is not reduced.
@Composable
fun rememberReducedMotion(): Boolean = false
