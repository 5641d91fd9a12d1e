/*
 * Key function that returns null for every item it receives.
 */
package com.welsalia.rensaren.presentation.screens.subscriptions

internal object ItemKeyNone : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
