/*
 * Keeps the signed-in user, account, active business, shop profile, role, permissions and
 * subscription state in a key-value `Settings` store. Every property reads or writes its key
 * directly, so nothing is cached in this object. Nullable string properties remove their key when
 * set to null, so a later read returns null. `can()` combines three pieces of this state: the
 * read-only subscription flag, the owner role and the stored staff permission set. `clear()`
 * empties the store, so afterwards `accessRole` reads back as its default "owner" and
 * `subscriptionReadOnly` as false.
 */
package com.welsalia.rensaren.util

import com.russhwolf.settings.Settings

class SharedPrefs(private val settings: Settings) {

    // Business role and permissions. Owners have every permission; staff
    // only have the permissions stored here.

    var accessRole: String
        get() = settings.getString("business_access_role", "owner")
        set(value) = settings.putString("business_access_role", value)

    /**
     * Stored as one comma-joined string in sorted order, so {"reports.view", "entries.add"} is
     * saved as "entries.add,reports.view". On reading, blank pieces are dropped, so a missing key
     * or an empty string gives an empty set.
     */
    var permissions: Set<String>
        get() = settings.getString("business_permissions", "")
            .split(',')
            .filter { it.isNotBlank() }
            .toSet()
        set(value) = settings.putString(
            "business_permissions",
            value.sorted().joinToString(","),
        )

    var accountName: String?
        get() = settings.getStringOrNull("account_name")
        set(value) {
            // `putString` returns Unit, which is non-null, so the elvis branch runs only when
            // `value` is null and the key is then removed.
            value?.let { settings.putString("account_name", it) }
                ?: settings.remove("account_name")
        }

    /**
     * With no account phone stored, this falls back to `userPhone`. Setting null removes only
     * "account_phone", so later reads return the user's phone again.
     */
    var accountPhone: String?
        get() = settings.getStringOrNull("account_phone") ?: userPhone
        set(value) {
            value?.let { settings.putString("account_phone", it) }
                ?: settings.remove("account_phone")
        }

    /**
     * The comparison is exact and case-sensitive. Because the default role is "owner", an unset
     * role counts as owner.
     */
    val isBusinessOwner: Boolean
        get() = accessRole == "owner"

    // Subscription entitlement. When read-only, only viewing and exporting
    // records is allowed.

    var subscriptionReadOnly: Boolean
        get() = settings.getBoolean("subscription_read_only", false)
        set(value) = settings.putBoolean("subscription_read_only", value)

    var subscriptionMessage: String?
        get() = settings.getStringOrNull("subscription_message")
        set(value) {
            value?.let { settings.putString("subscription_message", it) }
                ?: settings.remove("subscription_message")
        }

    fun can(permission: String): Boolean {
        // The action is the text after the last dot, so "entries.view" gives "view". A name with
        // no dot is taken whole as its own action.
        val action = permission.substringAfterLast('.')
        // This check runs before the role check, so read-only mode blocks non-view, non-export
        // actions for owners too.
        if (subscriptionReadOnly && action != "view" && action != "export") {
            return false
        }

        // For example, a staff member holding {"entries.view"} gets true for can("entries.view")
        // and false for can("entries.add"). Any role other than "owner" or "staff" always gets
        // false.
        return isBusinessOwner || (accessRole == "staff" && permission in permissions)
    }

    /**
     * Both checks are view actions, so they still pass in read-only mode when the role allows
     * them.
     */
    val canViewLedger: Boolean
        get() = can("entries.view") || can("reports.view")

    var businessId: String?
        get() = settings.getStringOrNull("active_business_id")
        set(value) {
            value?.let { settings.putString("active_business_id", it) }
                ?: settings.remove("active_business_id")
        }

    var accountId: String?
        get() = settings.getStringOrNull("account_id")
        set(value) {
            value?.let { settings.putString("account_id", it) }
                ?: settings.remove("account_id")
        }

    var token: String?
        get() = settings.getStringOrNull("auth_token")
        set(value) {
            value?.let { settings.putString("auth_token", it) }
                ?: settings.remove("auth_token")
        }

    var userId: String?
        get() = settings.getStringOrNull("user_id")
        set(value) {
            value?.let { settings.putString("user_id", it) }
                ?: settings.remove("user_id")
        }

    var userName: String?
        get() = settings.getStringOrNull("user_name")
        set(value) {
            value?.let { settings.putString("user_name", it) }
                ?: settings.remove("user_name")
        }

    var userPhone: String?
        get() = settings.getStringOrNull("user_phone")
        set(value) {
            value?.let { settings.putString("user_phone", it) }
                ?: settings.remove("user_phone")
        }

    var shopName: String?
        get() = settings.getStringOrNull("shop_name")
        set(value) {
            value?.let { settings.putString("shop_name", it) }
                ?: settings.remove("shop_name")
        }

    var shopLogoUrl: String?
        get() = settings.getStringOrNull("shop_logo_url")
        set(value) {
            value?.let { settings.putString("shop_logo_url", it) }
                ?: settings.remove("shop_logo_url")
        }

    var shopAddress: String?
        get() = settings.getStringOrNull("shop_address")
        set(value) {
            value?.let { settings.putString("shop_address", it) }
                ?: settings.remove("shop_address")
        }

    var shopGstNumber: String?
        get() = settings.getStringOrNull("shop_gst_number")
        set(value) {
            value?.let { settings.putString("shop_gst_number", it) }
                ?: settings.remove("shop_gst_number")
        }

    var shopStatus: String?
        get() = settings.getStringOrNull("shop_status")
        set(value) {
            value?.let { settings.putString("shop_status", it) }
                ?: settings.remove("shop_status")
        }

    var canChargeExtraGst: Boolean
        get() = settings.getBoolean("can_charge_extra_gst", false)
        set(value) = settings.putBoolean("can_charge_extra_gst", value)

    /**
     * A blank token counts as logged out, the same as a missing one.
     */
    val isLoggedIn: Boolean
        get() = !token.isNullOrBlank()

    /**
     * Only "approved" in any letter case counts as verified, and a missing status gives false.
     */
    val isUserVerified: Boolean
        get() = shopStatus?.equals("approved", ignoreCase = true) ?: false

    // Set when a staff member finishes setting up a login; nothing in this app reads it yet.
    fun setHasSeenOnboarding(seen: Boolean) = settings.putBoolean("has_seen_onboarding", seen)

    fun clear() {
        settings.clear()
    }
}
