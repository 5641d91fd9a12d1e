/*
 * Carries one registration: owner, OTP, shop and consent data, plus an optional certificate and
 * shop image given as bytes with their MIME type and file name.
 */
package com.welsalia.rensaren.data.model

/**
 * The generated equals and hashCode compare the ByteArray fields by reference, not by content.
 */
data class RegisterRequest(
    val name: String,
    val phone: String,
    val email: String?,
    val password: String,
    val otp: String,
    val shopName: String,
    val shopAddress: String,
    val gstNumber: String?,
    val establishmentCertPath: String?,
    val establishmentCertBytes: ByteArray? = null,
    val establishmentCertMimeType: String? = null,
    val establishmentCertFileName: String? = null,
    val shopImageBytes: ByteArray? = null,
    val shopImageMimeType: String? = null,
    val shopImageFileName: String? = null,
    val consentAccepted: Boolean,
    val consentVersion: String? = null
)
