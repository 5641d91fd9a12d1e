/*
 * Declares four drawables as lazily created `DrawableResource` extension properties on
 * `Res.drawable`, each pointing to one file under a shared path prefix. A collector function
 * registers all four by name into a caller-supplied map, which the aggregate
 * `allDrawableResources` lookup uses to build its contents.
 */
@file:OptIn(InternalResourceApi::class)

package rensaren.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * This matches the prefix that `Res.readBytes` and `getUri` prepend, so these item paths resolve
 * in the same directory.
 */
private const val MD: String = "composeResources/rensaren.composeapp.generated.resources/"

internal val Res.drawable.app_icon: DrawableResource by lazy {
      // The id is "drawable:" plus the property name, and the single item has an empty qualifier
      // set.
      DrawableResource("drawable:app_icon", setOf(
        ResourceItem(setOf(), "${MD}drawable/app_icon.png", -1, -1),
      ))
    }

internal val Res.drawable.compose_multiplatform: DrawableResource by lazy {
      // The file name uses a hyphen while the id and property use an underscore, so the path has
      // to be kept separately from the name.
      DrawableResource("drawable:compose_multiplatform", setOf(
        ResourceItem(setOf(), "${MD}drawable/compose-multiplatform.xml", -1, -1),
      ))
    }

internal val Res.drawable.shop_records: DrawableResource by lazy {
      DrawableResource("drawable:shop_records", setOf(
        ResourceItem(setOf(), "${MD}drawable/shop_records.png", -1, -1),
      ))
    }

internal val Res.drawable.shop_welcome: DrawableResource by lazy {
      DrawableResource("drawable:shop_welcome", setOf(
        ResourceItem(setOf(), "${MD}drawable/shop_welcome.png", -1, -1),
      ))
    }

@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // Each key is the property name, and calling this again with the same map overwrites these four
  // entries.
  map.put("app_icon", Res.drawable.app_icon)
  map.put("compose_multiplatform", Res.drawable.compose_multiplatform)
  map.put("shop_records", Res.drawable.shop_records)
  map.put("shop_welcome", Res.drawable.shop_welcome)
}
