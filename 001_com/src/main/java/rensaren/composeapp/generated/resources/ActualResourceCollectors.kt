/*
 * Builds name-keyed lookup maps of the module's resources and exposes them as extension properties
 * on `Res`. Only the drawable map is filled, through the drawable collector; the string, string
 * array, plural and font maps stay empty. Each map is built once, on first read, by `lazy`, and
 * later reads share that same instance.
 */
@file:OptIn(InternalResourceApi::class)

package rensaren.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

private val allDrawableResourcesLazy: Lazy<Map<String, DrawableResource>> = lazy {
  val map = mutableMapOf<String, DrawableResource>()
  // Keys are bare names such as "app_icon", not the "drawable:app_icon" resource ids.
  _collectCommonMainDrawable0Resources(map)
  map
}

private val allStringResourcesLazy: Lazy<Map<String, StringResource>> = lazy {
  val map = mutableMapOf<String, StringResource>()
  map
}

private val allStringArrayResourcesLazy: Lazy<Map<String, StringArrayResource>> = lazy {
  val map = mutableMapOf<String, StringArrayResource>()
  map
}

private val allPluralStringResourcesLazy: Lazy<Map<String, PluralStringResource>> = lazy {
  val map = mutableMapOf<String, PluralStringResource>()
  map
}

private val allFontResourcesLazy: Lazy<Map<String, FontResource>> = lazy {
  val map = mutableMapOf<String, FontResource>()
  map
}

/**
 * The first read runs the collector, which in turn initializes each drawable's own lazy property.
 */
public val Res.allDrawableResources: Map<String, DrawableResource> by allDrawableResourcesLazy

public val Res.allStringResources: Map<String, StringResource> by allStringResourcesLazy

public val Res.allStringArrayResources: Map<String, StringArrayResource> by
    allStringArrayResourcesLazy

public val Res.allPluralStringResources: Map<String, PluralStringResource> by
    allPluralStringResourcesLazy

public val Res.allFontResources: Map<String, FontResource> by allFontResourcesLazy
