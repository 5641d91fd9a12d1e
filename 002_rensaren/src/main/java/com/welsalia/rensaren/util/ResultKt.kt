/*
 * Extension helpers that run a callback on a Result's payload or error message, then return the
 * same Result so calls chain.
 */
@file:JvmName("ResultKt")

package com.welsalia.rensaren.util

// ─── Convenience: extension functions for safe unwrapping ─────────────────────

inline fun <T> Result<T>.onSuccess(action: (T) -> Unit): Result<T> {
    if (this is Result.Success) action(data)
    return this
}

inline fun <T> Result<T>.onError(action: (String) -> Unit): Result<T> {
    if (this is Result.Error) action(message)
    return this
}
