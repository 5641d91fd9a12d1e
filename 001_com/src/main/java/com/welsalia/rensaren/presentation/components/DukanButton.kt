/*
 * Filled and outlined buttons share one label. DukanButton wraps a Material Button, and
 * ButtonLabel, also used by SecondaryButton, draws a spinner, an icon or neither before the text.
 * The shape follows LocalMobileDesign, and the height is at least minHeight, which defaults to
 * MobileDesign.minimumTouchTarget.
 */
package com.welsalia.rensaren.presentation.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.welsalia.rensaren.presentation.theme.LocalMobileDesign
import com.welsalia.rensaren.presentation.theme.MobileDesign

/**
 * Filled button. While loading it is disabled and shows a spinner in place of the icon.
 */
@Composable
fun DukanButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    leadingIcon: ImageVector? = null,
    minHeight: Dp = MobileDesign.minimumTouchTarget,
) {
    // Loading wins over enabled: with enabled true and loading true the button is still disabled,
    // so taps while a request runs do not call onClick.
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = minHeight),
        enabled = enabled && !loading,
        shape = if (LocalMobileDesign.current) MobileDesign.controlShape else ButtonDefaults.shape,
    ) {
        ButtonLabel(text, loading, leadingIcon)
    }
}

/**
 * Button content shared by DukanButton and SecondaryButton: spinner or icon, then the text.
 */
@Composable
internal fun ButtonLabel(text: String, loading: Boolean, icon: ImageVector?) {
    // While loading, the icon is skipped even when one is given, so the label never shows both.
    // Either branch adds an 8 dp gap before the text.
    if (loading) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            strokeWidth = 2.dp,
            color = LocalContentColor.current,
        )
        Spacer(Modifier.width(8.dp))
    } else if (icon != null) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
    }
    Text(text)
}
