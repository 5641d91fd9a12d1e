/*
 * Draws the subscriptions top bar, whose back action pops the navigator only while locked is
 * false.
 */
package com.welsalia.rensaren.presentation.screens.subscriptions

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import cafe.adriel.voyager.navigator.Navigator

import com.welsalia.rensaren.presentation.components.AppTopBar

@Composable
internal fun SubscriptionsTopBarContent(
    locked: Boolean,
    navigator: Navigator
) {
    // The click handler is remembered for each locked and navigator pair, so AppTopBar gets the
    // same lambda across recompositions until one of them changes.
    AppTopBar(
        title = "Subscriptions",
        // Back navigation is ignored while the screen is locked.
        onBack = remember(locked, navigator) { { if (!locked) navigator.pop() } }
    )
}
