// Stand-in for the compose-cupertino icons library (see CupertinoIcons.kt): the filled chevrons
// the app calls, drawn with Material's arrows.
package io.github.alexzhirkevich.cupertino.icons.filled

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.ui.graphics.vector.ImageVector
import io.github.alexzhirkevich.cupertino.icons.CupertinoIcons

val CupertinoIcons.Filled.ChevronDown: ImageVector get() = Icons.Filled.KeyboardArrowDown

val CupertinoIcons.Filled.ChevronUp: ImageVector get() = Icons.Filled.KeyboardArrowUp
