/*
 * Mirrors the signed-in user's account, business, role, permissions, subscription and shop details
 * into SharedPrefs and announces changes through counter flows. activate and clear always bump
 * revision. refreshProfile first drops profiles that do not match the current account and
 * business, then caches the user. It always bumps profileRevision but bumps revision only when
 * access-related fields differ from what was stored.
 */
package com.welsalia.rensaren.util

import com.welsalia.rensaren.data.model.UserModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class BusinessContext(private val prefs: SharedPrefs) {

    /**
     * Each increment sets a new Long, so the StateFlow always emits; observers can treat any new
     * value as a trigger.
     */
    private val _revision = MutableStateFlow(0L)
    val revision = _revision.asStateFlow()

    private val _profileRevision = MutableStateFlow(0L)
    val profileRevision = _profileRevision.asStateFlow()

    /**
     * Only requestAccessRefresh changes this counter; nothing here reacts to it.
     */
    private val _accessRefreshRequests = MutableStateFlow(0L)
    val accessRefreshRequests = _accessRefreshRequests.asStateFlow()

    fun requestAccessRefresh() {
        _accessRefreshRequests.value += 1
    }

    fun activate(user: UserModel) {
        cache(user)
        _revision.value += 1
    }

    fun refreshProfile(
        user: UserModel,
        expectedBusinessId: String? = prefs.businessId
    ) {
        // Ignore profiles of another account or for a business that is no longer the active one
        if (prefs.accountId != null && prefs.accountId != (user.accountId ?: user.id)) return
        // The default is read from prefs at call time, so the check only fails when a caller
        // passes an id captured before the business switched.
        if (prefs.businessId != expectedBusinessId) return

        val serverBusinessId = user.businessId ?: user.id
        // Role "none" skips this check because cache then stores a null business id; e.g. expected
        // "b1", businessId null, id "u2", role "owner" gives "u2" ≠ "b1", so the profile is
        // dropped.
        if (user.accessRole != "none" && expectedBusinessId != null && serverBusinessId != expectedBusinessId) return

        // This comparison must run before cache overwrites the prefs it reads.
        val changed = prefs.accessRole != user.accessRole ||
            prefs.permissions != user.permissions.toSet() ||
            prefs.subscriptionReadOnly != user.subscriptionReadOnly ||
            prefs.businessId != if (user.accessRole == "none") null else user.businessId ?: user.id
        cache(user)
        _profileRevision.value += 1
        if (changed) _revision.value += 1
    }

    private fun cache(user: UserModel) {
        val effectiveBusinessId = if (user.accessRole == "none") null else user.businessId ?: user.id
        prefs.businessId = effectiveBusinessId
        prefs.accountId = user.accountId ?: user.id
        // Runs after businessId is assigned, so userId holds the effective business id, null for
        // role "none".
        prefs.userId = prefs.businessId
        prefs.accessRole = user.accessRole
        prefs.permissions = user.permissions.toSet()
        prefs.subscriptionReadOnly = user.subscriptionReadOnly
        prefs.subscriptionMessage = user.subscriptionMessage
        prefs.accountName = user.accountName ?: user.name
        prefs.accountPhone = user.accountPhone ?: user.phone
        prefs.userName = user.name
        prefs.userPhone = user.ownerPhone ?: user.phone
        prefs.shopName = user.shop?.name
        prefs.shopLogoUrl = user.shop?.logoUrl
        prefs.shopAddress = user.shop?.address
        prefs.shopGstNumber = user.shop?.gstNumber
        prefs.shopStatus = user.shopStatus
        prefs.canChargeExtraGst = user.canChargeExtraGst
    }

    fun clear() {
        prefs.clear()
        _revision.value += 1
    }
}
