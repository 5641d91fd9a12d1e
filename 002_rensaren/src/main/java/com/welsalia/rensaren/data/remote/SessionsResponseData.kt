/*
 * Serializable payload with a list of sessions, a device limit and an add-on price.
 */
package com.welsalia.rensaren.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SessionsResponseData(val sessions: List<SessionModel>, val maxDevices: Int, val addonPrice: Int)
