/*
 * Shows a shop illustration chosen by variant, scaled with Fit to stay inside the caller's bounds.
 */
package com.welsalia.rensaren.presentation.components

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import rensaren.composeapp.generated.resources.Res
import rensaren.composeapp.generated.resources.shop_records
import rensaren.composeapp.generated.resources.shop_welcome
import org.jetbrains.compose.resources.painterResource

@Composable
fun ShopArtwork(
    variant: ShopArtworkVariant,
    modifier: Modifier = Modifier,
) {
    // Exhaustive when: a new enum constant won't compile until it is mapped to a drawable here.
    val res = when (variant) {
        ShopArtworkVariant.Store -> Res.drawable.shop_welcome
        ShopArtworkVariant.Records -> Res.drawable.shop_records
    }
    // A null contentDescription means screen readers skip the image.
    Image(
        painter = painterResource(res),
        contentDescription = null,
        modifier = modifier,
        contentScale = ContentScale.Fit,
    )
}
