package com.welsalia.rensaren.presentation.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.welsalia.rensaren.presentation.theme.LocalMobileDesign

/**
 * As a data class, two instances with the same type compare equal.
 */
data class PolicyScreen(val type: PolicyType) : Screen {

    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val config = type.config()
        val isMobileDesign = LocalMobileDesign.current

        if (isMobileDesign) {
            // Keyed on navigator so the same back lambda is reused across recompositions and
            // rebuilt only when the navigator changes.
            val onBack = remember<() -> Unit>(navigator) { { navigator.pop() } }
            MobilePolicy(config, type, onBack)
            // Ends here on mobile, so the Scaffold below is never composed on that path.
            return
        }

        Scaffold(
            topBar = {
                PolicyTopBar(config, navigator)
            },
            content = { innerPadding ->
                PolicyContent(config, innerPadding)
            }
        )
    }

    @Composable
    private fun PolicySection(section: PolicySection) {
        Column(modifier = Modifier.padding(horizontal = 16.dp)) {
            // A blank heading skips the whole heading row, icon included; the card below is still
            // drawn.
            if (section.heading.isNotBlank()) {
                Row(
                    modifier = Modifier.padding(bottom = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    section.headingIcon?.let { icon ->
                        Icon(
                            icon,
                            null,
                            Modifier.size(18.dp),
                            MaterialTheme.colorScheme.primary
                        )
                        // The gap sits inside the let, so a heading without an icon starts flush
                        // left.
                        Spacer(Modifier.width(8.dp))
                    }
                    Text(
                        section.heading,
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.primary
                    )
                }
            }
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
            ) {
                Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                    // An empty item list still draws an empty, padded card.
                    section.items.forEach { item ->
                        PolicyItem(item)
                    }
                }
            }
        }
    }

    @Composable
    private fun PolicyItem(item: PolicyItem) {
        when (item) {
            is PolicyItem.Paragraph -> {
                Text(
                    text = item.text,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                    lineHeight = 22.sp
                )
            }

            is PolicyItem.BulletList -> {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    item.items.forEach { bullet ->
                        Row(verticalAlignment = Alignment.Top) {
                            // Top alignment plus the 1dp offset keeps the bullet beside the first
                            // line when the text wraps.
                            Text(
                                text = "•",
                                modifier = Modifier.padding(top = 1.dp, end = 8.dp),
                                color = MaterialTheme.colorScheme.primary,
                                style = MaterialTheme.typography.bodyMedium
                            )
                            // The weight makes long text wrap in the width left after the bullet
                            // instead of pushing past the row.
                            Text(
                                text = bullet,
                                modifier = Modifier.weight(1f),
                                color = MaterialTheme.colorScheme.onSurface,
                                lineHeight = 20.sp,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }
                }
            }

            is PolicyItem.Warning -> {
                // The error container colour sets warnings apart from ordinary paragraphs.
                Surface(
                    shape = RoundedCornerShape(10.dp),
                    color = MaterialTheme.colorScheme.errorContainer
                ) {
                    PolicyWarningContent(item)
                }
            }

            is PolicyItem.InfoRow -> {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The null content description marks the icon as decorative; the label and
                    // value carry the meaning.
                    Icon(
                        item.icon,
                        null,
                        Modifier.size(20.dp),
                        MaterialTheme.colorScheme.primary
                    )
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text(
                            item.label,
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        Text(
                            item.value,
                            style = MaterialTheme.typography.bodyMedium,
                            fontWeight = FontWeight.Medium,
                            color = MaterialTheme.colorScheme.onSurface
                        )
                    }
                }
            }
        }
    }
}
