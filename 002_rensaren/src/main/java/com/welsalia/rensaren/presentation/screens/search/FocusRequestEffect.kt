/*
 * Asks the given focus requester to take input focus, from suspending code.
 */
package com.welsalia.rensaren.presentation.screens.search

import androidx.compose.ui.focus.FocusRequester

internal suspend fun focusRequestEffect(focusRequester: FocusRequester) {
    focusRequester.requestFocus()
}
