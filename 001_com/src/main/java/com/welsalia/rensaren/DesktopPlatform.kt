package com.welsalia.rensaren

/**
 * Reports the Desktop kind, so the inherited isMobile getter returns false here.
 */
class DesktopPlatform : Platform {
    override val name: String = "Desktop"
    override val kind: PlatformKind = PlatformKind.Desktop
}

// This build runs only on desktop.
fun getPlatform(): Platform = DesktopPlatform()
