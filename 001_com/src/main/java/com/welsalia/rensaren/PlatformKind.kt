/*
 * Classifies the host; Platform.isMobile counts every kind but Desktop as mobile.
 */
package com.welsalia.rensaren

enum class PlatformKind {
    Android,
    Ios,
    Desktop,
}
