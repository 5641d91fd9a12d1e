package com.welsalia.rensaren.util

import com.welsalia.rensaren.data.model.ActiveSession

// ─── Generic Result Wrapper ───────────────────────────────────────────────────
sealed class Result<out T> {
    /**
     * Because of covariant out T, Error and Loading, typed Result<Nothing>, fit any Result<T>.
     */
    data class Success<T>(val data: T) : Result<T>()

    /**
     * @param errorCode       Machine-readable error code, if any
     * @param temporaryToken  Temporary token returned with the error, if any
     * @param activeSessions  Active sessions returned with the error, if any
     */
    data class Error(
        val message: String,
        val code: Int = -1,
        val errorCode: String? = null,
        val temporaryToken: String? = null,
        val activeSessions: List<ActiveSession>? = null
    ) : Result<Nothing>()
    /**
     * Loading carries no data; onSuccess and onError both pass it through untouched.
     */
    data object Loading : Result<Nothing>()
}
