/*
 * Keeps the locally stored session in step with the authentication API. Login and register write
 * the returned token to SharedPrefs and activate the returned user in BusinessContext. Profile
 * refresh and logout note the token before their network call and change local state only if that
 * token is unchanged afterwards, so a session switch made mid-request is not overwritten. OTP and
 * password-reset calls pass straight through.
 */
package com.welsalia.rensaren.data.repository

import com.welsalia.rensaren.data.model.AuthData
import com.welsalia.rensaren.data.model.LoginRequest
import com.welsalia.rensaren.data.model.RegisterRequest
import com.welsalia.rensaren.data.model.ResetPasswordRequest
import com.welsalia.rensaren.data.model.UserModel
import com.welsalia.rensaren.data.remote.AuthApi
import com.welsalia.rensaren.util.BusinessContext
import com.welsalia.rensaren.util.Result
import com.welsalia.rensaren.util.SharedPrefs

class AuthRepository(
    private val authApi: AuthApi,
    private val prefs: SharedPrefs,
    private val businessContext: BusinessContext,
) {
    suspend fun login(request: LoginRequest): Result<AuthData> {
        val result = authApi.login(
            phone = request.phone,
            password = request.password,
        )
        // Only a successful result changes stored state; a failure is returned as is and leaves
        // any earlier session in place.
        if (result is Result.Success) saveSession(result.data)
        return result
    }

    suspend fun register(request: RegisterRequest): Result<AuthData> {
        val result = authApi.register(request)
        if (result is Result.Success) saveSession(result.data)
        return result
    }

    suspend fun resetPassword(request: ResetPasswordRequest): Result<Unit> =
        authApi.resetPassword(request)

    suspend fun sendOtp(phone: String): Result<Unit> = authApi.sendOtp(phone)

    suspend fun verifyOtp(phone: String, otp: String): Result<Unit> =
        authApi.verifyOtp(phone, otp)

    /** Applies the fetched profile only if the session token did not change during the request */
    suspend fun getProfile(): Result<UserModel> {
        // The business id is read before the call, so the profile is applied to the business that
        // was active when the request started, not one selected meanwhile.
        val requestedBusinessId = prefs.businessId
        val requestedToken = prefs.token
        val result = authApi.getProfile()
        if (
            result is Result.Success &&
            requestedToken != null &&
            prefs.token == requestedToken
        ) {
            businessContext.refreshProfile(result.data, requestedBusinessId)
        }
        return result
    }

    private fun saveSession(auth: AuthData) {
        prefs.token = auth.token
        businessContext.activate(auth.user)
    }

    suspend fun logout(): Result<Unit> {
        // With no stored token there is nothing to end, so the server is not called and success is
        // reported.
        val requestedToken = prefs.token ?: return Result.Success(Unit)
        val result = authApi.logout()
        // Local state is cleared even when the server call failed, but not if a different token
        // was stored while it ran.
        if (prefs.token == requestedToken) {
            businessContext.clear()
        }
        return result
    }

    val isLoggedIn: Boolean get() = prefs.isLoggedIn
    val currentUserName: String? get() = prefs.userName
    val currentShopName: String? get() = prefs.shopName
}
