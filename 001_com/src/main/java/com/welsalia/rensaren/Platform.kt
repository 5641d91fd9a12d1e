package com.welsalia.rensaren

/**
 * Implementations supply only name and kind; isMobile is derived from kind.
 */
interface Platform {
    // Human-readable platform label.
    val name: String
    // Platform classification.
    val kind: PlatformKind

    // True on every platform except Desktop.
    val isMobile: Boolean
        get() = kind != PlatformKind.Desktop
}
