// Stand-in for the compose-cupertino icons library (io.github.alexzhirkevich:cupertino-icons),
// which no registry here serves: only the members the app calls, each handing on to a Material
// icon. The icons themselves are extension properties in the filled package (ChevronIcons.kt).
package io.github.alexzhirkevich.cupertino.icons

object CupertinoIcons {
    object Filled
}
