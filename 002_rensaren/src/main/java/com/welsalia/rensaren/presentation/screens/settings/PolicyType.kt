/*
 * Lists the policy screens and maps each one to the content it shows.
 */
package com.welsalia.rensaren.presentation.screens.settings

enum class PolicyType {
    TERMS, PRIVACY, DISCLAIMER, ABOUT, CONTACT;

    /**
     * This when has no else branch, so adding a constant stops compilation until it gets a
     * matching branch.
     */
    fun config(): PolicyConfig= when (this) {
        TERMS      -> termsConfig()
        PRIVACY    -> privacyConfig()
        DISCLAIMER -> disclaimerConfig()
        ABOUT      -> aboutConfig()
        CONTACT    -> contactConfig()
    }
}
