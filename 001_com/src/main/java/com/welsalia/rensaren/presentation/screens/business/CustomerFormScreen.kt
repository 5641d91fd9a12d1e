/*
 * Voyager screen that shows CustomerEditor for the given customerId and pops itself when the
 * editor calls either of its two callbacks.
 */
package com.welsalia.rensaren.presentation.screens.business

import androidx.compose.runtime.Composable

import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

class CustomerFormScreen(private val customerId: String? = null,
                         private val onSaved: (() -> Unit)? = null) : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        // The first lambda only pops; the second calls onSaved, if set, before popping, so the
        // callback runs while this screen is still on the navigator stack.
        CustomerEditor(
            customerId,
            { navigator.pop() },
            { onSaved?.invoke(); navigator.pop() }
        )
    }
}
