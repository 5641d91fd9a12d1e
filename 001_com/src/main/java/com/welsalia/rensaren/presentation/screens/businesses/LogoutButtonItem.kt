/*
 * Draws a full-width logout button as an item of a lazy list. Clicking it calls the supplied
 * callback and nothing else, so the caller decides what logging out does.
 */
package com.welsalia.rensaren.presentation.screens.businesses

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welsalia.rensaren.presentation.theme.MobileDesign

// Logout entry of the profile list, drawn in the error container colours.
@Composable
internal fun LazyItemScope.LogoutButtonItem(
    onLogout: () -> Unit,
) {
    // The button keeps no state of its own. Its height is at least 52 dp but may grow with the
    // label, and 16 dp of padding sits on every side.
    Button(
        onClick = onLogout,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp),
        shape = MobileDesign.controlShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.errorContainer,
            contentColor = MaterialTheme.colorScheme.onErrorContainer,
        ),
        contentPadding = PaddingValues(16.dp),
    ) {
        // The label takes the button's content colour, onErrorContainer.
        Text("Log out")
    }
}
