/*
 * Signals that the user must sign in again: expireSession raises loginRequired and wipes business
 * state, and markLoginRedirectHandled lowers the flag afterwards.
 */
package com.welsalia.rensaren.util

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class SessionManager(
    private val sharedPrefs: SharedPrefs,
    private val businessContext: BusinessContext
) {
    private val _loginRequired = MutableStateFlow(false)
    val loginRequired = _loginRequired.asStateFlow()

    fun expireSession() {
        // Nothing happens when prefs already report no login.
        if (!sharedPrefs.isLoggedIn) return
        _loginRequired.value = true
        businessContext.clear()
    }

    fun markLoginRedirectHandled() {
        _loginRequired.value = false
    }
}
