/*
 * Wraps the auth API calls and copies the results of successful login, registration and profile
 * calls into SharedPrefs, so later code can read them without a network call. Login and register
 * store the token and user id and then cache the user and shop fields. getProfile only refreshes
 * the cached fields. Logout calls prefs.clear(), and the read-only properties read back from those
 * same prefs.
 */
package com.welsalia.rensaren.data.repository

import com.welsalia.rensaren.data.model.AuthData
import com.welsalia.rensaren.data.model.LoginRequest
import com.welsalia.rensaren.data.model.RegisterRequest
import com.welsalia.rensaren.data.model.ResetPasswordRequest
import com.welsalia.rensaren.data.model.UserModel
import com.welsalia.rensaren.data.remote.AuthApi
import com.welsalia.rensaren.util.Result
import com.welsalia.rensaren.util.SharedPrefs

class AuthRepository(
    private val authApi: AuthApi,
    private val prefs: SharedPrefs
) {
    /**
     * Only a Success result writes to prefs. An error result is returned unchanged and leaves any
     * earlier stored session as it was.
     */
    suspend fun login(request: LoginRequest): Result<AuthData> {
        val result = authApi.login(request.phone, request.password)
        if (result is Result.Success) {
            saveSession(result.data)
        }
        return result
    }

    suspend fun register(request: RegisterRequest): Result<AuthData> {
        val result = authApi.register(request)
        if (result is Result.Success) {
            saveSession(result.data)
        }
        return result
    }

    suspend fun resetPassword(request: ResetPasswordRequest): Result<Unit> =
        authApi.resetPassword(request)

    suspend fun sendOtp(phone: String): Result<Unit> = authApi.sendOtp(phone)

    suspend fun verifyOtp(phone: String, otp: String): Result<Unit> =
        authApi.verifyOtp(phone, otp)

    /**
     * This refreshes the cached display fields but leaves the stored token and user id untouched.
     */
    suspend fun getProfile(): Result<UserModel> {
        val result = authApi.getProfile()
        if (result is Result.Success) cacheUser(result.data)
        return result
    }

    private fun saveSession(authData: AuthData) {
        prefs.token = authData.token
        prefs.userId = authData.user.id
        cacheUser(authData.user)
    }

    /**
     * Both saveSession and getProfile use this method, so both keep the same set of cached fields.
     */
    private fun cacheUser(user: UserModel) {
        prefs.userName = user.name
        prefs.userPhone = user.phone
        prefs.shopName = user.shop.name
        prefs.shopAddress = user.shop.address
        prefs.shopGstNumber = user.shop.gstNumber
        prefs.shopStatus = user.shopStatus
        prefs.canChargeExtraGst = user.canChargeExtraGst
    }

    suspend fun logout(): Result<Unit> {
        val result = authApi.logout()
        // Local session is cleared whatever the server answered
        prefs.clear()
        return result
    }

    val isLoggedIn: Boolean get() = prefs.isLoggedIn
    val currentUserName: String? get() = prefs.userName
    val currentShopName: String? get() = prefs.shopName
}
