/*
 * Renders one page of a promotion pager, choosing the promotion from the list by page index. Each
 * page keeps its own state for image load success, failure and a retry counter, and all three
 * reset when the image URL changes. The link opens either from the banner, but only once its image
 * has loaded, or from the arrow button whenever a link exists. Both routes call the shared
 * UriHandler and, if that throws, write a message into the shared linkError state for the owner to
 * display.
 */
package com.welsalia.rensaren.presentation.components

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.welsalia.rensaren.data.model.Promotion

// One carousel page: the banner image (clickable once loaded, with a retry on failure) and a title row with a link button.
internal class PromotionPageContent(
    private val promotions: List<Promotion>,
    private val interactions: MutableInteractionSource,
    private val uriHandler: UriHandler,
    private val linkError: MutableState<String?>
) {
    @Composable
    @Suppress("LongMethod")
    operator fun invoke(pageScope: PagerScope, pageIndex: Int) {
        // pageIndex must lie in 0 until promotions.size, or the list lookup throws.
        val promotion = promotions[pageIndex]
        // A null result means the banner stays unclickable and no arrow button is drawn.
        val link = promotionLink(promotion.linkUrl)
        // Keyed on the image URL so a page showing a different image starts fresh instead of
        // inheriting the old load result.
        var failed by remember(promotion.imageUrl) { mutableStateOf(false) }
        var loaded by remember(promotion.imageUrl) { mutableStateOf(false) }
        // Only ever used as a key below: going from 0 to 1 discards the old image composable and
        // its request.
        var imageRetry by remember(promotion.imageUrl) { mutableStateOf(0) }

        Column {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(2.5f)
                    .background(MaterialTheme.colorScheme.surfaceContainer)
                    .then(
                        if (link != null && loaded) {
                            // Requiring loaded means a banner that is still spinning or has failed
                            // cannot be tapped.
                            Modifier.clickable(
                                interactionSource = interactions,
                                indication = LocalIndication.current,
                                onClickLabel = "Open ${promotion.title}",
                                role = Role.Button,
                                onClick = {
                                    runCatching { uriHandler.openUri(link) }
                                        .onFailure {
                                            // runCatching turns any exception from openUri, such
                                            // as no app handling the URI, into this shared message
                                            // instead of a crash.
                                            linkError.value = "This link could not be opened on this device."
                                        }
                                }
                            )
                        } else {
                            Modifier
                        }
                    ),
                contentAlignment = Alignment.Center
            ) {
                // After a retry both flags are false again, so the spinner reappears while the new
                // request runs.
                if (!loaded && !failed) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp),
                        strokeWidth = 2.dp
                    )
                }
                // A new key forces the image request to start over after a retry.
                key(imageRetry) {
                    // Each callback sets both flags together, so loaded and failed are never true
                    // at the same time.
                    AsyncImage(
                        model = customerPhotoUrl(promotion.imageUrl),
                        contentDescription = promotion.title,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                        onSuccess = {
                            loaded = true
                            failed = false
                        },
                        onError = {
                            loaded = false
                            failed = true
                        }
                    )
                }
                // Box draws children in order, so this button sits on top of the failed image
                // area.
                if (failed) {
                    // Clearing failed first brings the spinner back at once while the new request
                    // runs.
                    TextButton(onClick = {
                        failed = false
                        imageRetry = imageRetry + 1
                    }) {
                        Text("Retry")
                    }
                }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) takes the leftover width so the arrow stays at the row's end, and
                // long titles are cut to two lines.
                Text(
                    text = promotion.title,
                    modifier = Modifier.weight(1f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = MaterialTheme.typography.titleSmall
                )
                if (link != null) {
                    // Unlike the banner, this does not wait for the image, so the link stays
                    // reachable even when the image fails.
                    IconButton(onClick = {
                        runCatching { uriHandler.openUri(link) }
                            .onFailure {
                                linkError.value = "This link could not be opened on this device."
                            }
                    }) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowForward,
                            contentDescription = "Open ${promotion.title}"
                        )
                    }
                }
            }
        }
    }

}
