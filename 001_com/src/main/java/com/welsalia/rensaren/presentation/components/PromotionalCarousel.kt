/*
 * Fetches promotions over HTTP and shows them as a swipeable, auto-advancing banner pager with
 * arrow, dot and pause controls. PromotionalCarousel owns the load state: it fetches once the
 * lifecycle reaches RESUMED and again on each Retry tap, then shows a spinner, an error row or the
 * pager. PromotionPages keeps the pager position, the pause flag and a link-open error message
 * that it shares with the page content. It also runs a four-second timer that starts again after
 * every settle. promotionLink turns a raw link string into either that trimmed string or null.
 */
package com.welsalia.rensaren.presentation.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.welsalia.rensaren.data.model.Promotion
import com.welsalia.rensaren.data.remote.PromotionsApi
import com.welsalia.rensaren.presentation.theme.LocalMobileDesign
import com.welsalia.rensaren.presentation.theme.LocalReducedMotion
import com.welsalia.rensaren.presentation.theme.MobileDesign
import com.welsalia.rensaren.util.Result
import io.ktor.client.HttpClient
import io.ktor.http.URLProtocol
import io.ktor.http.Url
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

@Composable
fun PromotionalCarousel(
    modifier: Modifier = Modifier,
    visible: Boolean = true,
) {
    val client = koinInject<HttpClient>()
    val api = remember(client) { PromotionsApi(client) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Collecting the lifecycle as state recomposes on every lifecycle transition, so canLoad flips
    // whenever the screen enters or leaves RESUMED.
    val lifecycleState by lifecycleOwner.lifecycle.currentStateFlow.collectAsState()
    val canLoad = lifecycleState.isAtLeast(Lifecycle.State.RESUMED)

    var promotions by remember { mutableStateOf<List<Promotion>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    var loadFailed by remember { mutableStateOf(false) }
    // Only a counter bump from Retry changes this, and any change relaunches the load effect
    // below.
    var loadAttempt by remember { mutableStateOf(0) }

    // The effect is cancelled and relaunched whenever a key changes. Each return to RESUMED
    // therefore fetches again, and leaving RESUMED cancels an in-flight load. A cancelled load
    // never reaches the final assignment, so isLoading stays true until the next run.
    LaunchedEffect(api, canLoad, loadAttempt) {
        if (!canLoad) return@LaunchedEffect
        isLoading = true
        loadFailed = false
        when (val response = api.list()) {
            is Result.Success -> promotions = response.data
            is Result.Error -> {
                promotions = emptyList()
                loadFailed = true
            }
            else -> loadFailed = true
        }
        isLoading = false
    }

    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        when {
            // The spinner appears only when there is nothing to show. A reload with an existing
            // list keeps the pages on screen, and auto-advance is held off until the reload ends.
            isLoading && promotions.isEmpty() -> {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(64.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                }
            }
            // This branch comes before the list branch, so a failure hides even a kept list.
            // Loaded-but-empty, with no failure, renders nothing inside the Box.
            loadFailed -> {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = "Promotions are unavailable right now.",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    TextButton(onClick = { loadAttempt++ }) { Text("Retry") }
                }
            }
            promotions.isNotEmpty() -> {
                // Keying on the id sequence discards PromotionPages' remembered state, including
                // pager position, pause flag and error, whenever the set or order of promotions
                // changes. Then the pager never holds an index for a different list.
                key(promotions.map(Promotion::id)) {
                    // Auto-advance needs all three: screen resumed, caller visibility, and no
                    // reload in progress.
                    PromotionPages(promotions, canLoad && visible && !isLoading)
                }
            }
        }
    }
}

@Composable
private fun PromotionPages(promotions: List<Promotion>, autoAdvance: Boolean) {
    val reducedMotion = LocalReducedMotion.current
    val mobileDesign = LocalMobileDesign.current
    val pagerState = rememberPagerState(pageCount = { promotions.size })
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    val interactionSource = remember { MutableInteractionSource() }
    // The same source is handed to the page content, so holding a finger on a banner counts as
    // pressed and stops auto-advance.
    val pressed by interactionSource.collectIsPressedAsState()
    val dragged by pagerState.interactionSource.collectIsDraggedAsState()
    var paused by rememberSaveable { mutableStateOf(false) }
    // A plain MutableState is passed into the page content so it can report a failed link open.
    // The message is shown under the dots and cleared on every page settle.
    val openError = remember { mutableStateOf<String?>(null) }
    // One page: the banner image and the title row with its link.
    val pageContent = remember(promotions, interactionSource, uriHandler) {
        PromotionPageContent(promotions, interactionSource, uriHandler, openError)
    }

    // Jumps without animation when reduced motion is on.
    suspend fun moveToPage(reducedMotion: Boolean, pager: PagerState, index: Int) {
        if (reducedMotion) pager.scrollToPage(index) else pager.animateScrollToPage(index)
    }

    // The timer loop works through these keys: finishing an animated move changes settledPage,
    // which cancels this run and starts a fresh four-second wait. A press, drag or pause cancels a
    // pending wait, and releasing it starts the full delay over.
    LaunchedEffect(pagerState.settledPage, autoAdvance, paused, pressed, dragged, reducedMotion) {
        if (promotions.size > 1 && autoAdvance && !paused && !pressed && !dragged && !reducedMotion) {
            delay(4_000)
            if (!pagerState.isScrollInProgress) {
                // The modulo wraps from the last page to the first. With 3 promotions and settled
                // page 2, (2 + 1) % 3 = 0.
                pagerState.animateScrollToPage((pagerState.settledPage + 1) % promotions.size)
            }
        }
    }
    LaunchedEffect(pagerState.settledPage) { openError.value = null }

    Column(
        modifier = Modifier.widthIn(max = 900.dp).fillMaxWidth(),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        val shape = if (mobileDesign) MobileDesign.controlShape else MaterialTheme.shapes.large
        val border = if (mobileDesign) BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant) else null
        Surface(
            shape = shape,
            tonalElevation = if (mobileDesign) 0.dp else 1.dp,
            border = border,
        ) {
            // One page on each side is composed ahead of time, and the id key ties each page's
            // composed state to its promotion rather than to its index.
            HorizontalPager(
                state = pagerState,
                beyondViewportPageCount = 1,
                key = { promotions[it].id },
            ) { page -> pageContent(this, page) }
        }

        if (promotions.size > 1) {
            BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                // On the mobile design, 144 dp is reserved for three 48 dp controls (previous,
                // next, pause), or 96 dp when reduced motion hides pause, and each dot takes 48
                // dp. For example, at 360 dp wide: (360 − 144) / 48 = 4.5, which truncates to 4.
                // The result is clamped to 1..5.
                val dotSlots = when {
                    !mobileDesign -> 5
                    reducedMotion -> ((maxWidth.value - 96f) / 48f).toInt()
                    else -> ((maxWidth.value - 144f) / 48f).toInt()
                }.coerceIn(1, 5)
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = {
                        scope.launch {
                            // Both arrows use currentPage rather than settledPage, so a tap during
                            // an animation steps from the page currently centred. Previous wraps
                            // from 0 to the last index.
                            val previous = if (pagerState.currentPage == 0) {
                                promotions.lastIndex
                            } else {
                                pagerState.currentPage - 1
                            }
                            moveToPage(reducedMotion, pagerState, previous)
                        }
                    }) {
                        Icon(Icons.Default.KeyboardArrowLeft, "Previous promotion")
                    }

                    // The visible dots form a window centred on the current page and clamped to
                    // the list. With 10 promotions, 5 slots and page 8: 8 − 2 = 6, capped at 10 −
                    // 5 = 5, so the dots shown are 5..9. With 3 promotions and 5 slots, the cap
                    // coerces to 0, and lastDotExclusive becomes 3.
                    val firstDot = (pagerState.currentPage - dotSlots / 2)
                        .coerceAtLeast(0)
                        .coerceAtMost((promotions.size - dotSlots).coerceAtLeast(0))
                    val lastDotExclusive = minOf(firstDot + dotSlots, promotions.size)
                    Row(
                        modifier = Modifier.weight(1f),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        for (page in firstDot until lastDotExclusive) {
                            Box(
                                modifier = Modifier
                                    .size(width = if (mobileDesign) 48.dp else 32.dp, height = 48.dp)
                                    .semantics {
                                        contentDescription = "Promotion ${page + 1} of ${promotions.size}"
                                        selected = pagerState.currentPage == page
                                    }
                                    .clickable(role = Role.Tab) {
                                        scope.launch { moveToPage(reducedMotion, pagerState, page) }
                                    },
                                contentAlignment = Alignment.Center,
                            ) {
                                Box(
                                    modifier = Modifier
                                        .size(if (pagerState.currentPage == page) 9.dp else 6.dp)
                                        .clip(CircleShape)
                                        .background(
                                            if (pagerState.currentPage == page) {
                                                MaterialTheme.colorScheme.primary
                                            } else {
                                                MaterialTheme.colorScheme.outlineVariant
                                            }
                                        ),
                                )
                            }
                        }
                    }

                    IconButton(onClick = {
                        scope.launch {
                            moveToPage(reducedMotion, pagerState, (pagerState.currentPage + 1) % promotions.size)
                        }
                    }) {
                        Icon(Icons.Default.KeyboardArrowRight, "Next promotion")
                    }
                    // Pause is offered only when motion is allowed, because auto-advance never
                    // runs under reduced motion. The flag is saveable, so it survives
                    // configuration changes.
                    if (!reducedMotion) {
                        IconButton(onClick = { paused = !paused }) {
                            Icon(
                                if (paused) Icons.Default.PlayArrow else Icons.Default.Pause,
                                if (paused) "Resume promotions" else "Pause promotions",
                            )
                        }
                    }
                }
            }
        }
        openError.value?.let {
            Text(
                text = it,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}

// Accepts only http(s) links with a host and no embedded credentials.
internal fun promotionLink(value: String?): String? {
    // Whitespace-only or null input returns null before any parsing.
    val raw = value?.trim()?.takeIf(String::isNotEmpty) ?: return null
    // A parse exception is caught and treated as no link.
    val url = runCatching { Url(raw) }.getOrNull() ?: return null
    val safe = (url.protocol == URLProtocol.HTTPS || url.protocol == URLProtocol.HTTP) &&
        url.host.isNotBlank() &&
        url.user.isNullOrEmpty() &&
        url.password.isNullOrEmpty()
    // The trimmed input string is returned as written, not Ktor's re-serialised form of the parsed
    // Url.
    return raw.takeIf { safe }
}
