/*
 * Reports a bill document action's outcome as an optional message or error.
 */
package com.welsalia.rensaren.presentation.util

data class BillDocumentResult(val message: String? = null, val error: String? = null)
