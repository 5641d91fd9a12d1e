package com.welsalia.rensaren.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The envelope every API answer comes in: the success flag, the payload, a message for the user,
 * a machine-readable error code and, on paged lists, the pagination meta.
 */
@Serializable
data class ApiResponse<T>(
    @SerialName("success") val isSuccess: Boolean = false,
    val data: T? = null,
    val message: String = "",
    val errorCode: String? = null,
    val meta: PaginationMeta? = null
)
