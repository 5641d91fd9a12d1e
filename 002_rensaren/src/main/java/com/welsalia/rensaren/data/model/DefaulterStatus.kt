/*
 * Pairs each defaulter status with a lowercase value and a label; APPROVED is labelled Active.
 */
package com.welsalia.rensaren.data.model

enum class DefaulterStatus(val value: String, val displayName: String) {
    ALL("all", "All"),
    PENDING("pending", "Pending"),
    APPROVED("approved", "Active"),
    SETTLED("settled", "Settled"),
    CLOSED("closed", "Closed")
}
