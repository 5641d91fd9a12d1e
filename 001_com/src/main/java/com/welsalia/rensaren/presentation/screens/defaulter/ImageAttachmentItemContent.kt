/*
 * Shows one attachment photo through Coil's AsyncImage, cropped to a fixed 160 by 180 dp box.
 */
package com.welsalia.rensaren.presentation.screens.defaulter

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage

@Composable
internal fun ColumnScope.ImageAttachmentItemContent(url: String?, path: String?, index: Int) {
    // The url is used when present and the path only when url is null. The description counts from
    // one, so index 0 reads Photo 1.
    AsyncImage(
        model = url ?: path,
        contentDescription = "Photo ${index + 1}",
        modifier = Modifier.size(width = 160.dp, height = 180.dp),
        contentScale = ContentScale.Crop
    )
}
