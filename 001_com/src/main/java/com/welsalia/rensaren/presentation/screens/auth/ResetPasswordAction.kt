/*
 * Function object that forwards each invocation to the view model's resetPassword.
 */
package com.welsalia.rensaren.presentation.screens.auth

internal class ResetPasswordAction(private val viewModel: ForgotPasswordViewModel) : () -> Unit {
    override fun invoke() = viewModel.resetPassword()
}
