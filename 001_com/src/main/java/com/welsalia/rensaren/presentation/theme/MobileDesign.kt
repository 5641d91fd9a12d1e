/*
 * Defines the mobile look for the app's Compose theme: spacing and shape values, a typography
 * override, light and dark color schemes, and composition locals for mode flags. MobileDesign
 * holds the values, and MobileShapes reuses its control and dialog shapes, so changing either one
 * there also changes the theme's medium and extraLarge shapes. The style helpers read
 * MobileTypography when passed true and otherwise MaterialTheme.typography, so the false case
 * takes its styles from whatever MaterialTheme encloses the caller. LocalMobileDesign and
 * LocalDarkTheme read false until a provider sets them.
 */
package com.welsalia.rensaren.presentation.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Dp values are fixed here, not scaled by this object; minimumTouchTarget at 48.dp is the smallest
 * edge a tappable control should get.
 */
object MobileDesign {
    val pagePadding = 20.dp
    val sectionGap = 24.dp
    val cardPadding = 16.dp
    val controlShape = RoundedCornerShape(12.dp)
    val dialogShape = RoundedCornerShape(20.dp)
    val minimumTouchTarget = 48.dp
    /**
     * As const vals these are compile-time Int durations in milliseconds, usable wherever a
     * constant expression is required.
     */
    const val transitionMillis = 210
    const val feedbackMillis = 150
    // Gap between stacked items in menus and dialog bodies.
    val menuSpacing = 8.dp

    // Text styles by role: mobile takes MobileTypography, otherwise the current theme's typography.
    @Composable
    fun controlLabelStyle(mobile: Boolean): TextStyle =
        if (mobile) MobileTypography.labelLarge else MaterialTheme.typography.labelLarge

    @Composable
    fun bodyStyle(mobile: Boolean): TextStyle =
        if (mobile) MobileTypography.bodyMedium else MaterialTheme.typography.bodyMedium

    @Composable
    fun captionStyle(mobile: Boolean): TextStyle =
        if (mobile) MobileTypography.bodySmall else MaterialTheme.typography.bodySmall
}

/**
 * Being static locals, providing a new value recomposes the whole subtree under the provider
 * rather than tracking readers; false means desktop sizing and light colors when nothing is
 * provided.
 */
val LocalMobileDesign = staticCompositionLocalOf { false }

val LocalDarkTheme = staticCompositionLocalOf { false }

/**
 * Corner radii grow with size, 4, 8, 12, 16 and 20 dp, with the middle and largest tied to
 * MobileDesign.
 */
val MobileShapes = Shapes(
    extraSmall = RoundedCornerShape(4.dp),
    small = RoundedCornerShape(8.dp),
    medium = MobileDesign.controlShape,
    large = RoundedCornerShape(16.dp),
    extraLarge = MobileDesign.dialogShape,
)

/**
 * All twelve headline, title, body and label roles are replaced by whole TextStyles, so only the
 * size, line height and weight set here survive; other attributes of those roles in appTypography
 * are not merged, while the display roles stay as appTypography has them.
 */
val MobileTypography = appTypography.copy(
    headlineLarge = TextStyle(fontSize = 28.sp, lineHeight = 34.sp, fontWeight = FontWeight.Bold),
    headlineMedium = TextStyle(fontSize = 24.sp, lineHeight = 30.sp, fontWeight = FontWeight.SemiBold),
    headlineSmall = TextStyle(fontSize = 22.sp, lineHeight = 28.sp, fontWeight = FontWeight.SemiBold),
    titleLarge = TextStyle(fontSize = 22.sp, lineHeight = 28.sp, fontWeight = FontWeight.SemiBold),
    titleMedium = TextStyle(fontSize = 18.sp, lineHeight = 24.sp, fontWeight = FontWeight.SemiBold),
    titleSmall = TextStyle(fontSize = 16.sp, lineHeight = 22.sp, fontWeight = FontWeight.Medium),
    bodyLarge = TextStyle(fontSize = 16.sp, lineHeight = 24.sp),
    bodyMedium = TextStyle(fontSize = 14.sp, lineHeight = 20.sp),
    bodySmall = TextStyle(fontSize = 12.sp, lineHeight = 16.sp),
    labelLarge = TextStyle(fontSize = 16.sp, lineHeight = 22.sp, fontWeight = FontWeight.SemiBold),
    labelMedium = TextStyle(fontSize = 14.sp, lineHeight = 20.sp, fontWeight = FontWeight.Medium),
    labelSmall = TextStyle(fontSize = 12.sp, lineHeight = 16.sp, fontWeight = FontWeight.Medium),
)

/**
 * surfaceTint is transparent, so tonal elevation adds no primary-colored overlay, and raised
 * surfaces differ only through the surfaceContainer levels below.
 */
val MobileLightColors = lightColorScheme(
    primary = Color(0xFF0F4C5C),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE5F3F1),
    onPrimaryContainer = Color(0xFF0F4C5C),
    secondary = Color(0xFF286963),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFE5F3F1),
    onSecondaryContainer = Color(0xFF174C47),
    tertiary = Color(0xFF8A5100),
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFFFFF2D9),
    onTertiaryContainer = Color(0xFF704200),
    background = Color(0xFFF5F7F6),
    onBackground = Color(0xFF1F2A30),
    surface = Color.White,
    onSurface = Color(0xFF1F2A30),
    surfaceVariant = Color(0xFFEDF3F1),
    onSurfaceVariant = Color(0xFF617176),
    surfaceTint = Color.Transparent,
    error = Color(0xFFB3261E),
    onError = Color.White,
    errorContainer = Color(0xFFFCE8E6),
    onErrorContainer = Color(0xFF7A1712),
    outline = Color(0xFF71858C),
    outlineVariant = Color(0xFFDEE6E3),
    surfaceContainer = Color(0xFFF0F5F3),
    surfaceContainerHigh = Color(0xFFEAF2EF),
    surfaceContainerHighest = Color(0xFFE2ECE8),
    surfaceContainerLow = Color(0xFFF8FAF9),
    surfaceContainerLowest = Color.White,
)

/**
 * The dark scheme mirrors the light one role for role, also with a transparent surfaceTint.
 */
val MobileDarkColors = darkColorScheme(
    primary = Color(0xFF8BD4D1),
    onPrimary = Color(0xFF07363E),
    primaryContainer = Color(0xFF254B51),
    onPrimaryContainer = Color(0xFFCCEEEA),
    secondary = Color(0xFF9ED8C8),
    onSecondary = Color(0xFF103C32),
    secondaryContainer = Color(0xFF234B41),
    onSecondaryContainer = Color(0xFFD6F0E7),
    tertiary = Color(0xFFF4CD89),
    onTertiary = Color(0xFF422D0B),
    tertiaryContainer = Color(0xFF43351C),
    onTertiaryContainer = Color(0xFFF4CD89),
    background = Color(0xFF10191C),
    onBackground = Color(0xFFE5EFF0),
    surface = Color(0xFF18262A),
    onSurface = Color(0xFFE5EFF0),
    surfaceVariant = Color(0xFF203237),
    onSurfaceVariant = Color(0xFFB2C4C8),
    surfaceTint = Color.Transparent,
    error = Color(0xFFFFB4AB),
    onError = Color(0xFF690005),
    errorContainer = Color(0xFF53221F),
    onErrorContainer = Color(0xFFFFDAD5),
    outline = Color(0xFF78949C),
    outlineVariant = Color(0xFF3D565D),
    surfaceContainer = Color(0xFF203237),
    surfaceContainerHigh = Color(0xFF283D42),
    surfaceContainerHighest = Color(0xFF30484E),
    surfaceContainerLow = Color(0xFF162226),
    surfaceContainerLowest = Color(0xFF10191C),
)
