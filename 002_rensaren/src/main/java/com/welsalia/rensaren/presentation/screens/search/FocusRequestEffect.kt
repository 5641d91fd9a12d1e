package com.welsalia.rensaren.presentation.screens.search

import androidx.compose.ui.focus.FocusRequester

private suspend fun focusRequestEffect(focusRequester: FocusRequester) {
    // Throws if this requester is not yet attached through Modifier.focusRequester.
    focusRequester.requestFocus()
}
