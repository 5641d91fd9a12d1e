/*
 * Acts as the root object for the generated resources. `readBytes` and `getUri` prepend the
 * module's resource directory to a relative path. The nested objects act as receivers for the
 * resource extension properties, such as the drawables.
 */
package rensaren.composeapp.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(InternalResourceApi::class)
public object Res {
  @OptIn(InternalResourceApi::class)
  public suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("composeResources/rensaren.composeapp.generated.resources/$path")

  @OptIn(InternalResourceApi::class)
  public fun getUri(path: String): String =
      getResourceUri("composeResources/rensaren.composeapp.generated.resources/$path")

  public object drawable

  public object string

  public object array

  public object plurals

  public object font
}
