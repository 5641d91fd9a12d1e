package com.welsalia.rensaren.presentation.screens.auth

/**
 * Forwards phone number input unchanged to [RegisterViewModel.onPhoneChange].
 */
fun phoneChangeHandler(viewModel: RegisterViewModel): (String) -> Unit = viewModel::onPhoneChange
