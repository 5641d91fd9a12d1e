/*
 * Serializable record of one session, encoded and decoded with kotlinx serialization.
 */
package com.welsalia.rensaren.data.remote

import kotlinx.serialization.Serializable

/**
 * When ip or isCurrentSession is missing, decoding uses its default value.
 */
@Serializable
data class SessionModel(
    val _id: String,
    val deviceName: String,
    val ip: String = "Unknown",
    val lastActive: String,
    val deviceDetails: String,
    val isCurrentSession: Boolean = false
)
