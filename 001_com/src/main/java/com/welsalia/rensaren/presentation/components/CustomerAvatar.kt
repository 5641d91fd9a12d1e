/*
 * Resolves a stored customer photo value into an image URL and draws it as a circular avatar that
 * falls back to initials. CustomerAvatar calls customerPhotoUrl on each composition and lets Coil
 * load the result. The load callbacks flip a remembered flag that decides whether the initials
 * stay visible, and a null URL skips loading, so the initials remain.
 */
package com.welsalia.rensaren.presentation.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.welsalia.rensaren.util.Constants
import io.ktor.http.URLBuilder
import io.ktor.http.URLProtocol
import io.ktor.http.Url

/**
 * Turns a stored customer photo value into a loadable URL. Upload paths are resolved
 * against the API host; absolute links to the API host take its scheme and port.
 */
internal fun customerPhotoUrl(photo: String?): String? {
    // Backslashes become forward slashes before any prefix test, so "uploads\a.jpg" still matches
    // the uploads branch; null or blank input yields null.
    val value =
        photo
            ?.trim()
            ?.replace('\\', '/')
            ?.takeIf(String::isNotEmpty)
            ?: return null
    // Leading "./" and slashes are stripped only for the relative checks; the else branch still
    // works on the untrimmed value.
    val relativePath = value.removePrefix("./").trimStart('/')

    return when {
        // For example, "/uploads/a.jpg" becomes UPLOADS_URL + "/a.jpg", while "customers/b.jpg"
        // keeps its prefix and becomes UPLOADS_URL + "/customers/b.jpg".
        relativePath.startsWith("uploads/") ->
            "${Constants.UPLOADS_URL}/${relativePath.removePrefix("uploads/")}"
        relativePath.startsWith("customers/") ->
            "${Constants.UPLOADS_URL}/$relativePath"
        else -> {
            // Protocol-relative links such as "//host/p.png" are given https, and anything without
            // an http or https scheme, or that Url cannot parse, returns null.
            val absoluteUrl =
                if (value.startsWith("//")) {
                    "https:$value"
                } else {
                    value
                }
            if (
                !absoluteUrl.startsWith("https://", ignoreCase = true) &&
                !absoluteUrl.startsWith("http://", ignoreCase = true)
            ) {
                return null
            }

            val parsed = runCatching { Url(absoluteUrl) }.getOrNull() ?: return null
            if (parsed.protocol != URLProtocol.HTTP && parsed.protocol != URLProtocol.HTTPS) {
                return null
            }

            val apiBase = Url(Constants.UPLOADS_URL)
            if (parsed.host.equals(apiBase.host, ignoreCase = true) && apiBase.protocol == URLProtocol.HTTPS) {
                URLBuilder(absoluteUrl).apply {
                    protocol = apiBase.protocol
                    port = apiBase.port
                }.buildString()
            } else {
                absoluteUrl
            }
        }
    }
}

@Composable
fun CustomerAvatar(
    name: String,
    photo: String?,
    size: Dp = 48.dp,
    onClickLabel: String? = "View customer details for $name",
    onClick: (() -> Unit)? = null,
) {
    val photoUrl = customerPhotoUrl(photo)
    // Keyed on photoUrl, so a new URL resets the flag and shows the initials again until that
    // image loads.
    var imageLoaded by remember(photoUrl) { mutableStateOf(false) }

    val parts = name.trim().split(Regex("\\s+")).filter { !it.isBlank() }
    // For example, "ada  lovelace" gives "AL", "cher" gives "CH" and a blank name gives "?"; only
    // the first two words count.
    val initials =
        when (parts.size) {
            0 -> "?"
            1 -> parts.first().take(2).uppercase()
            else -> parts.take(2).joinToString(separator = "") { it.take(1) }.uppercase()
        }

    val clickModifier =
        if (onClick != null) {
            Modifier.clickable(
                role = Role.Button,
                onClickLabel = onClickLabel,
                onClick = onClick,
            )
        } else {
            Modifier
        }

    // Because sizeIn comes before size, a requested size below 48.dp is still laid out at 48.dp,
    // and clip comes before background and click so both stay circular.
    Box(
        modifier =
            Modifier
                .sizeIn(minWidth = 48.dp, minHeight = 48.dp)
                .size(size)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .then(clickModifier),
        contentAlignment = Alignment.Center,
    ) {
        // The initials sit under the image in the Box and are removed once the load succeeds,
        // while onError brings them back.
        if (!imageLoaded) {
            Text(
                text = initials,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
        }

        if (photoUrl != null) {
            AsyncImage(
                model = photoUrl,
                contentDescription = "$name photo",
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
                onSuccess = { imageLoaded = true },
                onError = { imageLoaded = false },
            )
        }
    }
}
