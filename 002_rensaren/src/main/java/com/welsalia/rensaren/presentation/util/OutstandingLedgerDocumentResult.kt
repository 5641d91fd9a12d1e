/*
 * Outcome of a document action, with a message or an error.
 */
package com.welsalia.rensaren.presentation.util

data class OutstandingLedgerDocumentResult(
    val message: String? = null,
    val error: String? = null
)
