/*
 * Wraps a key-value Settings store holding the signed-in user's token, identity and shop details,
 * using keys from Constants.Prefs. Each nullable string property reads the stored value or null,
 * and assigning null removes the key instead of storing an empty value. isLoggedIn and
 * isUserVerified are recomputed from the stored token and shop status on every read, so they
 * reflect writes at once. clear() wipes every key in the wrapped Settings, not only the ones named
 * here.
 */
package com.welsalia.rensaren.util

import com.russhwolf.settings.Settings

// ─── Preferences ─────────────────────────────────────────────────────────────
class SharedPrefs(private val settings: Settings) {

    /**
     * Assigning null deletes the key, so a later read returns null rather than a blank string.
     * Every string property below follows the same pattern.
     */
    var token: String?
        get() = settings.getStringOrNull(Constants.Prefs.TOKEN)
        set(v) = if (v != null) settings.putString(Constants.Prefs.TOKEN, v)
                 else settings.remove(Constants.Prefs.TOKEN)

    var userId: String?
        get() = settings.getStringOrNull(Constants.Prefs.USER_ID)
        set(v) = if (v != null) settings.putString(Constants.Prefs.USER_ID, v)
                 else settings.remove(Constants.Prefs.USER_ID)

    var userName: String?
        get() = settings.getStringOrNull(Constants.Prefs.USER_NAME)
        set(v) = if (v != null) settings.putString(Constants.Prefs.USER_NAME, v)
                 else settings.remove(Constants.Prefs.USER_NAME)

    var userPhone: String?
        get() = settings.getStringOrNull(Constants.Prefs.USER_PHONE)
        set(v) = if (v != null) settings.putString(Constants.Prefs.USER_PHONE, v)
                 else settings.remove(Constants.Prefs.USER_PHONE)

    var shopName: String?
        get() = settings.getStringOrNull(Constants.Prefs.SHOP_NAME)
        set(v) = if (v != null) settings.putString(Constants.Prefs.SHOP_NAME, v)
                 else settings.remove(Constants.Prefs.SHOP_NAME)

    var shopAddress: String?
        get() = settings.getStringOrNull(Constants.Prefs.SHOP_ADDRESS)
        set(v) = if (v != null) settings.putString(Constants.Prefs.SHOP_ADDRESS, v)
                 else settings.remove(Constants.Prefs.SHOP_ADDRESS)

    var shopGstNumber: String?
        get() = settings.getStringOrNull(Constants.Prefs.SHOP_GST_NUMBER)
        set(v) = if (v != null) settings.putString(Constants.Prefs.SHOP_GST_NUMBER, v)
                 else settings.remove(Constants.Prefs.SHOP_GST_NUMBER)

    var shopStatus: String?
        get() = settings.getStringOrNull(Constants.Prefs.SHOP_STATUS)
        set(v) = if (v != null) settings.putString(Constants.Prefs.SHOP_STATUS, v)
                 else settings.remove(Constants.Prefs.SHOP_STATUS)

    /**
     * Whether this shop is allowed to charge an additional GST amount.
     * Defaults to false when not stored.
     */
    var canChargeExtraGst: Boolean
        get() = settings.getBoolean("can_charge_extra_gst", false)
        set(v) = settings.putBoolean("can_charge_extra_gst", v)

    /**
     * A token made only of whitespace counts as logged out; for example, a stored " " gives false.
     */
    val isLoggedIn: Boolean get() = !token.isNullOrBlank()

    /** True when the shop status is "approved" (case-insensitive). */
    val isUserVerified: Boolean
        get() = shopStatus?.equals("approved", ignoreCase = true) == true

    /**
     * Removes every stored key, including can_charge_extra_gst, which then reads back as its
     * default of false.
     */
    fun clear() = settings.clear()
}
