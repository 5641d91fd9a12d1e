/*
 * Holds the reduced-motion flag as a composition local, false unless provided.
 */
package com.welsalia.rensaren.presentation.theme

import androidx.compose.runtime.staticCompositionLocalOf

val LocalReducedMotion = staticCompositionLocalOf { false }
