package com.welsalia.rensaren.data.model

import kotlinx.serialization.Serializable

/**
 * Who published a defaulter record; every field may be absent.
 */
@Serializable
data class PublisherInfo(
    val shopName: String? = null,
    val name: String? = null,
    val phone: String? = null,
    val shopAddress: String? = null
)
