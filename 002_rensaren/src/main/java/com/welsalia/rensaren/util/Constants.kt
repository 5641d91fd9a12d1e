package com.welsalia.rensaren.util

object Constants {
    const val BASE_URL        = "https://backend.example"
    const val API_V1          = "$BASE_URL/api/v1"
    const val UPLOADS_URL     = "$BASE_URL/uploads"

    const val CONSENT_VERSION = "2025-02-28"
    const val DEFAULT_PAGE_SIZE = 20

    /**
     * Renaming a key leaves values stored under the old key unread.
     */
    object Prefs {
        const val TOKEN           = "auth_token"
        const val USER_ID         = "user_id"
        const val USER_NAME       = "user_name"
        const val USER_PHONE      = "user_phone"
        const val SHOP_NAME       = "shop_name"
        const val SHOP_ADDRESS    = "shop_address"
        const val SHOP_GST_NUMBER = "shop_gst_number"
        const val SHOP_STATUS     = "shop_status"
    }
}
