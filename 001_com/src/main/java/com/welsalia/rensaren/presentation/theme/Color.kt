package com.welsalia.rensaren.presentation.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Palette read by LightColorScheme and DarkColorScheme in Theme.kt (desktop look).

// ── Brand ─────────────────────────────────────────────────────────────────────
val primaryNavy = Color(0xFF134754)
val primaryNavyLight = Color(0xFFD5ECF2)
val primaryNavyDark = Color(0xFF083540)
val secondaryTeal = Color(0xFF2B7A76)
val accentAmber = Color(0xFFB07A12)

// ── Light surfaces ────────────────────────────────────────────────────────────
val lightBackground = Color(0xFFFAF8F4)
val lightSurface = Color(0xFFFFFFFF)
val lightSurfaceVariant = Color(0xFFF2EEE7)
val lightSurfaceContainer = Color(0xFFF6F3EE)
val lightOnSurface = Color(0xFF1D2428)
val lightOnSurfaceVariant = Color(0xFF5A656A)
val lightOutline = Color(0xFF7D878C)

// ── Dark surfaces ─────────────────────────────────────────────────────────────
val darkBackground = Color(0xFF111A1D)
val darkSurface = Color(0xFF172125)
val darkSurfaceVariant = Color(0xFF222D32)
val darkSurfaceContainer = Color(0xFF1D282C)
val darkOnSurface = Color(0xFFE2E8EA)
val darkOnSurfaceVariant = Color(0xFFB9C5CA)
val darkOutline = Color(0xFF5E6D73)

// ── Error ─────────────────────────────────────────────────────────────────────
val errorRed = Color(0xFFB3261E)
val errorRedContainer = Color(0xFFF9DEDC)

/**
 * Colour roles read from the current colour scheme, so they follow light, dark and mobile.
 */
object AppColors {
    val textSecondary: Color
        @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant
}
