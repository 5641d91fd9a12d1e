package com.welsalia.rensaren.util

object Constants {
    /** The server: system property rensaren.api or environment variable RENSAREN_API overrides it. */
    val BASE_URL = System.getProperty("rensaren.api") ?: System.getenv("RENSAREN_API") ?: "https://backend.example"
    val API_V1          = "$BASE_URL/api/v1"
    val UPLOADS_URL     = "$BASE_URL/uploads"
    /** The hosted payment page: system property rensaren.checkout or environment variable RENSAREN_CHECKOUT overrides it. */
    val CHECKOUT_URL = System.getProperty("rensaren.checkout") ?: System.getenv("RENSAREN_CHECKOUT") ?: "https://checkout.example/checkout.html"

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
