package com.welsalia.rensaren.presentation.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.welsalia.rensaren.getPlatform

/**
 * The dark mobile palette is off: [RensaRenTheme] always uses the light colors on mobile.
 */
private const val MOBILE_DARK_THEME_ENABLED = false

/**
 * Used only off mobile when the theme is not dark; mobile takes mobileLightColors instead.
 */
private val LightColorScheme =
    lightColorScheme(
        // ── Primary: Navy Blue ────────────────────────────────────────────────────
        primary = primaryNavy, // Main actions, FABs, key buttons
        onPrimary = Color.White, // Text/icons on primary
        primaryContainer = primaryNavyLight, // Tinted surface areas
        onPrimaryContainer = primaryNavyDark,

        // ── Secondary: Teal ───────────────────────────────────────────────────────
        secondary = secondaryTeal, // Interactive secondary elements, links
        onSecondary = Color.White, // Text/icons on secondary
        secondaryContainer = Color(0xFFD4EEEC),
        onSecondaryContainer = Color(0xFF103B3A),

        // ── Tertiary: Amber ───────────────────────────────────────────────────────
        tertiary = accentAmber,
        onTertiary = Color(0xFF332300), // Very dark for contrast
        tertiaryContainer = Color(0xFFFFE7BE),
        onTertiaryContainer = Color(0xFF463100),

        // ── Backgrounds & Surfaces ────────────────────────────────────────────────
        background = lightBackground, // Page background
        onBackground = lightOnSurface, // Body text

        surface = lightSurface, // Cards, sheets
        onSurface = lightOnSurface, // Card text
        surfaceVariant = lightSurfaceVariant, // Chips, input fields
        onSurfaceVariant = lightOnSurfaceVariant, // Secondary labels

        // ── Outlines ──────────────────────────────────────────────────────────────
        outline = lightOutline, // Borders, dividers

        // ── Error ─────────────────────────────────────────────────────────────────
        error = errorRed,
        onError = Color.White,
        errorContainer = errorRedContainer,

        // Add explicit surface container values
        surfaceContainer = lightSurfaceContainer,
        surfaceContainerHigh = Color(0xFFF0ECE4),
        surfaceContainerHighest = Color(0xFFE7E0D7),
    )

// Dark palette for non-mobile platforms; mobile never enters the dark branch.
private val DarkColorScheme =
    darkColorScheme(
        // ── Primary ───────────────────────────────────────────────────────────────
        primary = Color(0xFF8AC8D7),
        onPrimary = Color(0xFF083540), // Dark text on light primary
        primaryContainer = Color(0xFF134754),
        onPrimaryContainer = Color(0xFFD5ECF2),

        // ── Secondary ─────────────────────────────────────────────────────────────
        secondary = Color(0xFF93D1CD),
        onSecondary = Color(0xFF133B3A), // Dark text
        secondaryContainer = Color(0xFF244E4C),
        onSecondaryContainer = Color(0xFFD4EEEC),

        // ── Tertiary: Amber ───────────────────────────────────────────────────────
        tertiary = Color(0xFFF0C46C),
        onTertiary = Color(0xFF3B2A00), // Dark text on amber
        tertiaryContainer = Color(0xFF574000), // Deep amber container
        onTertiaryContainer = Color(0xFFFFE7BE), // Light amber text

        // ── Backgrounds & Surfaces ────────────────────────────────────────────────
        background = darkBackground,
        onBackground = darkOnSurface,

        surface = darkSurface,
        onSurface = darkOnSurface,
        surfaceVariant = darkSurfaceVariant, // Elevated components
        onSurfaceVariant = darkOnSurfaceVariant, // Secondary text

        // ── Outlines ──────────────────────────────────────────────────────────────
        outline = darkOutline, // Subtle borders

        // ── Error ─────────────────────────────────────────────────────────────────
        error = Color(0xFFFFB4AB),
        onError = Color(0xFF690005),
        errorContainer = Color(0xFF93000A),

        // Add explicit surface container values
        surfaceContainer = darkSurfaceContainer,
        surfaceContainerHigh = Color(0xFF263136),
        surfaceContainerHighest = Color(0xFF2F3B41),
    )

/**
 * App theme: picks the mobile or desktop colors, typography and shapes and provides
 * the design composition locals.
 *
 * @param darkTheme Whether to use dark theme (ignored on mobile)
 * @param content Composable content to apply theme to
 */
@Composable
fun RensaRenTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // The platform does not change while the app runs, so it is read once.
    val isMobile = remember { getPlatform().isMobile }
    val reducedMotion = rememberReducedMotion()
    // On mobile this is always false, whatever darkTheme says, so mobile screens get light colors
    // and LocalDarkTheme reports false even when the system is dark.
    val shouldUseDarkTheme = darkTheme && !isMobile

    // The mobile checks come before the plain dark and light checks, so mobile never falls through
    // to DarkColorScheme or LightColorScheme.
    val colorScheme =
        when {
            isMobile && shouldUseDarkTheme -> MobileDarkColors
            isMobile -> MobileLightColors
            shouldUseDarkTheme -> DarkColorScheme
            else -> LightColorScheme
        }

    // The design locals wrap MaterialTheme, so everything in content can read them, including the
    // reduced-motion value that is passed down here.
    CompositionLocalProvider(
        LocalMobileDesign provides isMobile,
        LocalDarkTheme provides shouldUseDarkTheme,
        LocalReducedMotion provides reducedMotion,
    ) {
        val typography = if (isMobile) MobileTypography else appTypography
        // Non-mobile platforms get the default Material 3 shapes from Shapes().
        val shapes = if (isMobile) MobileShapes else Shapes()

        // Colors, shapes and typography follow the same isMobile flag, so mobile never mixes
        // desktop typography or shapes with mobile colors.
        MaterialTheme(
            colorScheme = colorScheme,
            shapes = shapes,
            typography = typography,
            content = content,
        )
    }
}
