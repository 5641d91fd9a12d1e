/*
 * Draws a back-arrow icon button that, when tapped, pops the current screen off the given Voyager
 * navigator's stack, returning to the previous screen.
 */
package com.welsalia.rensaren.presentation.screens.auth

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import cafe.adriel.voyager.navigator.Navigator

@Composable
fun BackButton(navigator: Navigator) {
    IconButton(onClick = { navigator.pop() }) {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back"
        )
    }
}
