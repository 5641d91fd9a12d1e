/*
 * Counts transaction changes as a revision number that observers can collect. Each `changed()`
 * call raises it by one, starting from zero.
 */
package com.welsalia.rensaren.util

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class TransactionChanges {
    private val current = MutableStateFlow(0L)
    val revision: StateFlow<Long> = current.asStateFlow()

    fun changed() {
        // `update` retries until its compare-and-set succeeds, so concurrent calls do not lose
        // increments.
        current.update { it + 1L }
    }
}
