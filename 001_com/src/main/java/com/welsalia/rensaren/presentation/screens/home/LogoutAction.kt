/*
 * Suspending helper that logs out by delegating to AuthRepository.
 */
package com.welsalia.rensaren.presentation.screens.home

import com.welsalia.rensaren.data.repository.AuthRepository

suspend fun logout(repository: AuthRepository) {
    repository.logout()
}
