/*
 * Turns a PolicyConfig (title, optional subtitle, header icon and ordered sections of Paragraph,
 * BulletList, Warning and InfoRow items) into a scrollable read-only screen, and builds such
 * configs for the terms, privacy, disclaimer, about and contact pages. PolicyScreen resolves its
 * PolicyType to a config and checks the LocalMobileDesign flag. When the flag is set, MobilePolicy
 * draws everything; otherwise a Scaffold body flows through PolicyContent, PolicySection and
 * PolicyItem. Both paths draw the same item kinds in separate when blocks with their own styling.
 * The only action is back, which pops the current Voyager Navigator.
 */
package com.welsalia.rensaren.presentation.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.ChildCare
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.ContactSupport
import androidx.compose.material.icons.filled.DataUsage
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.EventBusy
import androidx.compose.material.icons.filled.FactCheck
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material.icons.filled.GppBad
import androidx.compose.material.icons.filled.HeadsetMic
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.MoneyOff
import androidx.compose.material.icons.filled.Payment
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material.icons.filled.Report
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Stars
import androidx.compose.material.icons.filled.Store
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material.icons.filled.Update
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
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
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.welsalia.rensaren.presentation.components.AppTopBar
import com.welsalia.rensaren.presentation.components.ShopObjectArtwork
import com.welsalia.rensaren.presentation.components.ShopObjectVariant
import com.welsalia.rensaren.presentation.theme.LocalMobileDesign
import com.welsalia.rensaren.presentation.theme.MobileDesign

/**
 * A Voyager Screen whose only parameter is the policy kind; as a data class, two instances with
 * the same type are equal, and the type alone decides which content and which artwork variant
 * appear.
 */
data class PolicyScreen(val type: PolicyType) : Screen {

    /**
     * Voyager calls this composable when the screen is on top of the stack; it picks one of two
     * whole layouts on each composition.
     */
    @Composable
    override fun Content() {
        // currentOrThrow throws if no Navigator is provided above this point, so the screen works
        // only when shown inside a Voyager Navigator.
        val navigator = LocalNavigator.currentOrThrow
        // Not wrapped in remember, so the config is read again on every recomposition of Content
        // rather than cached for the screen's lifetime.
        val config = type.config()
        // Composition-local flag that chooses the layout; when its value changes, the whole body
        // switches between the MobilePolicy tree and the Scaffold tree.
        val isMobileDesign = LocalMobileDesign.current

        if (isMobileDesign) {
            // Remembered with navigator as key, so recompositions pass the same onBack instance to
            // MobilePolicy and a new one only when the Navigator changes; the explicit type
            // argument fixes the remembered value's type as () -> Unit.
            val onBack = remember<() -> Unit>(navigator) { { navigator.pop() } }
            MobilePolicy(config, type, onBack)
            // Returning here keeps the Scaffold below out of this composition, so only one of the
            // two layouts exists at a time.
            return
        }

        // The top bar and the scrollable body are separate slots, so the Scaffold can measure the
        // bar first and hand its size to the body as innerPadding.
        Scaffold(
            topBar = {
                PolicyTopBar(config, navigator)
            },
            content = { innerPadding ->
                PolicyContent(config, innerPadding)
            }
        )
    }

    /**
     * The back handler is remembered on navigator, as in the mobile branch, so AppTopBar receives
     * a stable lambda across recompositions.
     */
    @Composable
    private fun PolicyTopBar(config: PolicyConfig, navigator: Navigator) {
        // The title comes from the same config as the body header, so the bar text and the heading
        // below always match.
        AppTopBar(
            title = config.title,
            onBack = remember(navigator) { { navigator.pop() } }
        )
    }

    /**
     * Lays out the header row and then every section in config order, inside the content padding
     * the Scaffold reports.
     */
    @Composable
    private fun PolicyContent(config: PolicyConfig, innerPadding: PaddingValues) {
        // Modifier order matters here. padding(innerPadding) comes before verticalScroll, so the
        // scroll viewport starts below the top bar. The vertical 16dp padding comes after it, so
        // that padding belongs to the scrolled content and moves with it instead of staying fixed
        // at the viewport edges.
        Column(
            modifier = Modifier.fillMaxSize().padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Header row: a 32dp primary-tinted icon, a 12dp gap, then the title with the optional
            // subtitle stacked beside it, all centred vertically on the icon.
            Row(
                modifier = Modifier.padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The content description is null, so screen readers skip the icon and rely on the
                // title text next to it.
                Icon(
                    config.headerIcon,
                    null,
                    Modifier.size(32.dp),
                    MaterialTheme.colorScheme.primary
                )
                Spacer(Modifier.width(12.dp))
                Column {
                    Text(
                        config.title,
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold
                    )
                    // A blank subtitle, including one made only of spaces, drops the second line
                    // entirely rather than leaving an empty Text under the title.
                    if (config.subtitle.isNotBlank()) {
                        Text(
                            config.subtitle,
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
            // Sections are drawn in list order, each 16dp from the previous one through the
            // column's spacedBy; an empty sections list leaves only the header.
            config.sections.forEach { section ->
                PolicySection(section)
            }
        }
    }

    /**
     * Inner content of a warning block; the caller wraps it in the errorContainer Surface that
     * supplies the background and rounded shape, and this part adds only the 12dp inset.
     */
    @Composable
    private fun PolicyWarningContent(item: PolicyItem.Warning) {
        // Top alignment keeps the icon beside the first line of text when a long warning wraps
        // onto several lines.
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The icon uses the error colour while the text below uses onErrorContainer; both are
            // picked to sit on the errorContainer background drawn by the caller.
            Icon(
                Icons.Default.Warning,
                null,
                Modifier.size(18.dp),
                MaterialTheme.colorScheme.error
            )
            Spacer(Modifier.width(8.dp))
            // weight(1f) gives the text all the width left after the 18dp icon and 8dp spacer, so
            // long text wraps inside the row instead of running past its edge.
            Text(
                text = item.text,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onErrorContainer
            )
        }
    }

    /**
     * Draws an optional heading row and then a card holding every item of the section, inset 16dp
     * on both sides.
     */
    @Composable
    private fun PolicySection(section: PolicySection) {
        // The 16dp side margin is applied per section here, not in PolicyContent, so the header
        // row and each section carry their own horizontal padding.
        Column(modifier = Modifier.padding(horizontal = 16.dp)) {
            // Sections whose heading is blank get no heading row, and their card sits directly
            // under the previous section.
            if (section.heading.isNotBlank()) {
                Row(
                    modifier = Modifier.padding(bottom = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The icon and its trailing 8dp spacer appear only when headingIcon is
                    // non-null, so a heading without an icon starts flush left.
                    section.headingIcon?.let { icon ->
                        Icon(
                            icon,
                            null,
                            Modifier.size(18.dp),
                            MaterialTheme.colorScheme.primary
                        )
                        Spacer(Modifier.width(8.dp))
                    }
                    // Heading text is bold primary-coloured titleSmall, the same tint as the
                    // optional icon before it.
                    Text(
                        section.heading,
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.primary
                    )
                }
            }
            // The card is drawn even when the section has no items; with 16dp inner padding on
            // every side, an empty card is still 32dp tall.
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
            ) {
                // The items column has no arrangement, so consecutive items touch and any visible
                // gap comes only from an item's own padding or shape.
                Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                    // Each item is rendered in list order by the PolicyItem dispatcher below.
                    section.items.forEach { item ->
                        PolicyItem(item)
                    }
                }
            }
        }
    }

    /**
     * Chooses the visual form of one item by its kind; each branch reads only the fields of that
     * kind.
     */
    @Composable
    private fun PolicyItem(item: PolicyItem) {
        when (item) {
            is PolicyItem.Paragraph -> {
                // The fixed 22sp line height overrides the bodyMedium default, giving paragraphs
                // more room than bullet text, which uses 20sp.
                Text(
                    text = item.text,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                    lineHeight = 22.sp
                )
            }

            is PolicyItem.BulletList -> {
                // Consecutive bullets are 6dp apart; an empty list draws nothing but still
                // occupies a zero-height column.
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    item.items.forEach { bullet ->
                        Row(verticalAlignment = Alignment.Top) {
                            // The bullet glyph is nudged 1dp down and kept 8dp from its text; with
                            // Alignment.Top it stays level with the first line of a wrapped
                            // bullet.
                            Text(
                                text = "•",
                                modifier = Modifier.padding(top = 1.dp, end = 8.dp),
                                color = MaterialTheme.colorScheme.primary,
                                style = MaterialTheme.typography.bodyMedium
                            )
                            // weight(1f) lets the bullet text take the rest of the row and wrap
                            // there, instead of measuring past the card edge.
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
                // The Surface gives warnings their errorContainer background and 10dp rounded
                // corners; the inner padding and icon come from PolicyWarningContent.
                Surface(
                    shape = RoundedCornerShape(10.dp),
                    color = MaterialTheme.colorScheme.errorContainer
                ) {
                    // The same Warning item is passed down, and the helper reads only its text.
                    PolicyWarningContent(item)
                }
            }

            is PolicyItem.InfoRow -> {
                // A 20dp icon followed by a label-over-value column, centred vertically on the
                // icon.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        item.icon,
                        null,
                        Modifier.size(20.dp),
                        MaterialTheme.colorScheme.primary
                    )
                    Spacer(Modifier.width(12.dp))
                    Column {
                        // The label uses the small labelSmall style in onSurfaceVariant so that
                        // the value below reads as the main text.
                        Text(
                            item.label,
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        // The value is medium-weight onSurface text, the emphasised half of the
                        // pair.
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

// ═════════════════════════════════════════════════════════════════════════════
//  GENERIC COMPOSABLES
// ═════════════════════════════════════════════════════════════════════════════
@Composable
fun MobilePolicy(
    config: PolicyConfig,
    type: PolicyType,
    onBack: () -> Unit
) {
    // Mobile layout. The top bar receives onBack directly, and the Scaffold padding is applied to
    // the outer Box before any scrolling, so the bar never scrolls away.
    Scaffold(topBar = { AppTopBar(config.title, onBack) }) { padding ->
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopCenter) {
            // widthIn(max = 720.dp) before fillMaxSize caps the column width, and the TopCenter
            // Box centres it. For example, in a 1000dp-wide window the column is 720dp with 140dp
            // free on each side, while a 400dp window is filled completely. The page padding and
            // 20dp vertical padding come after verticalScroll, so they scroll with the content.
            Column(
                modifier = Modifier.widthIn(max = 720.dp).fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = MobileDesign.pagePadding, vertical = 20.dp),
                verticalArrangement = Arrangement.spacedBy(24.dp)
            ) {
                // Header row: the title block and the 88dp artwork sit side by side, 16dp apart,
                // centred vertically.
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    // weight(1f) measures the text column after the fixed-size artwork, so long
                    // titles wrap instead of squeezing the image.
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(config.title, style = MaterialTheme.typography.headlineSmall)
                        // Same blank check as the desktop header: a whitespace-only subtitle is
                        // omitted, leaving the title alone in its column.
                        if (config.subtitle.isNotBlank()) {
                            Text(config.subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                    // ABOUT and CONTACT show the Stock variant, and every other policy type gets
                    // Bill; this is the only place the type parameter is read.
                    ShopObjectArtwork(
                        variant = if (type == PolicyType.ABOUT || type == PolicyType.CONTACT) ShopObjectVariant.Stock else ShopObjectVariant.Bill,
                        modifier = Modifier.size(88.dp)
                    )
                }

                // Each section is its own column with 12dp between its children, while the outer
                // column puts 24dp between sections and between the header and the first section.
                for (section in config.sections) {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        // A divider opens every section, including the first, so the header is
                        // also separated from the content by a line.
                        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                        // A blank heading skips the heading text, leaving the divider followed
                        // directly by the items. Unlike the desktop layout, no heading icon is
                        // drawn here, and items are not placed in a card.
                        if (section.heading.isNotBlank()) {
                            // Mobile headings use titleLarge in the primary colour, and
                            // headingIcon is ignored even when it is set.
                            Text(section.heading, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleLarge)
                        }
                        // Items go straight into the section column, so the 12dp spacing also
                        // separates consecutive items, unlike the unspaced desktop card.
                        for (item in section.items) {
                            // Each branch mirrors one branch of PolicyItem inside PolicyScreen;
                            // when an item kind gains fields, both places must be kept in step.
                            when (item) {
                                is PolicyItem.Paragraph -> {
                                    // Mobile paragraphs use bodyLarge with the theme's default
                                    // line height, not the fixed 22sp used on desktop.
                                    Text(item.text, style = MaterialTheme.typography.bodyLarge)
                                }
                                is PolicyItem.BulletList -> {
                                    // Bullets are 8dp apart here, against 6dp on desktop.
                                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                        for (bullet in item.items) {
                                            // The gap between glyph and text comes from
                                            // spacedBy(10.dp) rather than padding on the glyph,
                                            // and Top alignment keeps the bullet at the first line
                                            // of wrapped text.
                                            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                                                Text("•", color = MaterialTheme.colorScheme.primary)
                                                Text(bullet, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
                                            }
                                        }
                                    }
                                }
                                is PolicyItem.Warning -> {
                                    // Mobile warnings use the tertiary container colours and the
                                    // shared control shape from MobileDesign, not the error
                                    // colours and 10dp corners of the desktop warning.
                                    Surface(
                                        shape = MobileDesign.controlShape,
                                        color = MaterialTheme.colorScheme.tertiaryContainer
                                    ) {
                                        // The Row keeps the default Top alignment, so the icon
                                        // stays beside the first line when the warning text wraps.
                                        Row(Modifier.padding(14.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                            // Icons here also have null descriptions, so screen
                                            // readers announce only the text.
                                            Icon(Icons.Default.Warning, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.tertiary)
                                            Text(item.text, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                                        }
                                    }
                                }
                                is PolicyItem.InfoRow -> {
                                    // Each info row is a full-width band with 8dp above and below,
                                    // laid out as icon tile, 12dp gap, then the text column.
                                    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                        // The icon sits on a primaryContainer tile. Because
                                        // padding(8.dp) comes before size(18.dp), the tile
                                        // measures 8 + 18 + 8 = 34dp square around the 18dp icon.
                                        Surface(shape = MobileDesign.controlShape, color = MaterialTheme.colorScheme.primaryContainer) {
                                            Icon(item.icon, null, Modifier.padding(8.dp).size(18.dp), tint = MaterialTheme.colorScheme.onPrimaryContainer)
                                        }
                                        // weight(1f) gives the text column the width right of the
                                        // tile, so long values wrap inside the row.
                                        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                            // Here the label is the emphasised line in titleSmall
                                            // and the value is muted, the reverse of the desktop
                                            // emphasis.
                                            Text(item.label, style = MaterialTheme.typography.titleSmall)
                                            Text(item.value, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
                                        }
                                    }
                                    // Each info row is followed by its own divider, so a run of
                                    // info rows reads as a divided list. The last row's divider is
                                    // followed 24dp later by the next section's opening divider.
                                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                                }
                            }
                        }
                    }
                }
                // The footer is a fixed string drawn after the sections for every policy type; it
                // does not come from config, so editing it here changes every screen at once.
                Text("Effective Date: January 1, 2025\n© 2025 RensaRen. All rights reserved.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                // The spacer follows the column's 24dp gap, so the footer ends 24 + 8 + 20 = 52dp
                // above the bottom of the scrolled content, where the 20dp is the vertical padding
                // applied after verticalScroll.
                Spacer(Modifier.height(8.dp))
            }
        }
    }
}

// ═════════════════════════════════════════════════════════════════════════════
//  CONFIG: Terms & Conditions
// ═════════════════════════════════════════════════════════════════════════════
fun termsConfig() = PolicyConfig(
    title    = "Terms & Conditions",
    subtitle = "Last updated: January 1, 2025",
    headerIcon = Icons.Default.Description,
    sections = listOf(
        PolicySection("Acceptance of Terms", Icons.Default.Gavel, listOf(
            PolicyItem.Paragraph("By registering or using RensaRen, you confirm that you have read, understood, and agree to be bound by these Terms & Conditions. If you do not agree, you must immediately stop using the application.")
        )),
        PolicySection("Eligibility & Registration", Icons.Default.Person, listOf(
            PolicyItem.BulletList(listOf(
                "You must be at least 18 years of age to use this platform.",
                "You must provide accurate, truthful, and complete information during registration.",
                "One account per shop/business entity. Multiple accounts for the same business are prohibited.",
                "Shop accounts require admin approval before full platform access is granted."
            ))
        )),
        PolicySection("Authorized Use Only", Icons.Default.VerifiedUser, listOf(
            PolicyItem.Paragraph("RensaRen is designed exclusively for legitimate credit and defaulter tracking between shop owners and their customers. You are strictly prohibited from:"),
            PolicyItem.BulletList(listOf(
                "Using this platform to harass, threaten, extort, or intimidate any individual.",
                "Posting false, fabricated, or misleading information about any person.",
                "Using this platform for defamation, blackmail, or any form of abuse.",
                "Listing individuals as defaulters without genuine unpaid credit transactions.",
                "Sharing or misusing another person's Aadhar, PAN, or personal data obtained through this platform."
            )),
            PolicyItem.Warning("Violation of these rules will result in immediate account termination and may be reported to law enforcement authorities.")
        )),
        PolicySection("Accuracy of Information", Icons.Default.FactCheck, listOf(
            PolicyItem.BulletList(listOf(
                "All defaulter records you post must be based on real, verifiable credit transactions.",
                "You are solely responsible for the accuracy of information you submit.",
                "RensaRen does not independently verify the accuracy of any listings.",
                "Posting knowingly false information may result in account termination and potential legal action."
            ))
        )),
        PolicySection("Account Termination", Icons.Default.Block, listOf(
            PolicyItem.Paragraph("We reserve the right to suspend or permanently terminate your account without notice if:"),
            PolicyItem.BulletList(listOf(
                "You violate any of these Terms.",
                "Your account is used for illegal, fraudulent, or abusive purposes.",
                "You post false or defamatory information about any individual.",
                "We receive credible complaints about misuse of your account.",
                "You attempt to circumvent our systems or policies."
            ))
        )),
        PolicySection("Settlement & Payments", Icons.Default.Payment, listOf(
            PolicyItem.BulletList(listOf(
                "Settlements are processed via Razorpay, a secure third-party payment gateway.",
                "A 10% platform fee is charged on the defaulted amount for each settlement.",
                "All settlement transactions are final. Refunds are governed by Razorpay's refund policy.",
                "RensaRen does not guarantee recovery of any amount through the settlement process."
            ))
        )),
        PolicySection("Governing Law", Icons.Default.AccountBalance, listOf(
            PolicyItem.Paragraph("These Terms are governed by the laws of India. Any disputes shall be subject to the exclusive jurisdiction of the courts where RensaRen is registered. By using this app, you consent to this jurisdiction.")
        ))
    )
)

// ═════════════════════════════════════════════════════════════════════════════
//  CONFIG: Privacy Policy
// ═════════════════════════════════════════════════════════════════════════════
fun privacyConfig() = PolicyConfig(
    title      = "Privacy Policy",
    subtitle   = "We take your privacy seriously",
    headerIcon = Icons.Default.PrivacyTip,
    sections   = listOf(
        PolicySection("Information We Collect", Icons.Default.DataUsage, listOf(
            PolicyItem.Paragraph("When you register and use RensaRen, we collect the following information:"),
            PolicyItem.BulletList(listOf(
                "Name, phone number, and email address (provided during registration).",
                "Shop name, address, GST number, and establishment certificate.",
                "Defaulter records you create (names, phone numbers, Aadhar, PAN, notes, amounts).",
                "Uploaded files (photos, documents) associated with defaulter entries.",
                "Device information, app version, and anonymized usage analytics."
            ))
        )),
        PolicySection("How We Use Your Information", Icons.Default.Settings, listOf(
            PolicyItem.BulletList(listOf(
                "To verify your shop identity and approve your account.",
                "To provide defaulter listing, search, and settlement services.",
                "To send important account notifications and updates.",
                "To improve platform performance and prevent misuse.",
                "To comply with applicable laws and regulations."
            ))
        )),
        PolicySection("Data Sharing", Icons.Default.Share, listOf(
            PolicyItem.Paragraph("We do NOT sell your personal data to third parties. We may share data only:"),
            PolicyItem.BulletList(listOf(
                "With law enforcement agencies when legally required.",
                "With service providers (hosting, payments) under strict confidentiality agreements.",
                "Defaulter records marked 'Approved' are visible to other verified platform users.",
                "Settled defaulters appear with minimal info (name + settled status) only."
            )),
            PolicyItem.Warning("You are responsible for ensuring you have the right to share personal data of individuals you list as defaulters.")
        )),
        PolicySection("Data Security", Icons.Default.Security, listOf(
            PolicyItem.BulletList(listOf(
                "All data is transmitted over encrypted HTTPS connections.",
                "Passwords are stored using industry-standard bcrypt hashing.",
                "Files are stored on secure servers with restricted access.",
                "We implement technical and organizational measures to protect your data."
            ))
        )),
        PolicySection("Data Retention", Icons.Default.History, listOf(
            PolicyItem.BulletList(listOf(
                "Your account data is retained as long as your account is active.",
                "Deleted accounts have personal data purged within 30 days.",
                "Certain transaction records may be retained for legal compliance.",
                "You may request data deletion by contacting privacy@app.example."
            ))
        )),
        PolicySection("Your Rights", Icons.Default.AdminPanelSettings, listOf(
            PolicyItem.Paragraph("You have the right to:"),
            PolicyItem.BulletList(listOf(
                "Access the personal data we hold about you.",
                "Request correction of inaccurate information.",
                "Request deletion of your account and associated data.",
                "Object to processing of your personal data."
            )),
            PolicyItem.InfoRow(Icons.Default.Email, "Contact for Privacy Requests", "privacy@app.example")
        )),
        PolicySection("Children's Privacy", Icons.Default.ChildCare, listOf(
            PolicyItem.Paragraph("RensaRen is not intended for anyone under 18 years of age. We do not knowingly collect personal data from minors. If we discover that a minor has provided us data, it will be deleted immediately.")
        ))
    )
)

// ═════════════════════════════════════════════════════════════════════════════
//  CONFIG: Disclaimer
// ═════════════════════════════════════════════════════════════════════════════
fun disclaimerConfig() = PolicyConfig(
    title      = "Disclaimer",
    subtitle   = "Please read carefully before using this platform",
    headerIcon = Icons.Default.Shield,
    sections   = listOf(
        PolicySection(items = listOf(
            PolicyItem.Warning(
                "RensaRen is a business communication tool only. We are NOT responsible for any loss, damage, legal dispute, or consequence arising from the use or misuse of this platform."
            )
        )),
        PolicySection("No Responsibility for Illegal Use", Icons.Default.GppBad, listOf(
            PolicyItem.Paragraph("RensaRen strictly prohibits illegal use. Any user who uses this platform for:"),
            PolicyItem.BulletList(listOf(
                "Harassment, intimidation, or threatening of individuals.",
                "Extortion, blackmail, or coercion using defaulter information.",
                "Defamation or deliberate spreading of false information.",
                "Any activity that violates Indian Penal Code or applicable laws."
            )),
            PolicyItem.Warning(
                "Such users act entirely at their own legal risk and responsibility. RensaRen bears ZERO liability for misuse. Offenders face immediate termination and may be reported to law enforcement."
            )
        )),
        PolicySection("Spread of Misinformation", Icons.Default.Report, listOf(
            PolicyItem.BulletList(listOf(
                "Users must NOT post false or misleading information about any individual.",
                "Posting fabricated defaulter records is a serious violation of these terms.",
                "RensaRen reserves the right to remove any content deemed false or harmful.",
                "Users who spread false information may face account termination and legal action under the IT Act, 2000 and Indian defamation laws."
            )),
            PolicyItem.Warning(
                "Verified false listings will be removed and the responsible account terminated. The affected party may pursue civil or criminal remedies against the offender."
            )
        )),
        PolicySection("Not a Debt Recovery Service", Icons.Default.MoneyOff, listOf(
            PolicyItem.Paragraph("RensaRen is NOT a debt collection or recovery agency. We do not:"),
            PolicyItem.BulletList(listOf(
                "Guarantee or facilitate recovery of any outstanding amount.",
                "Provide legal enforcement of any financial claim.",
                "Act as an intermediary or mediator in financial disputes.",
                "Provide legal, financial, or credit bureau services of any kind."
            ))
        )),
        PolicySection("Third-Party Data Responsibility", Icons.Default.People, listOf(
            PolicyItem.Paragraph("Any personal information (Aadhar, PAN, phone numbers) of third parties entered by users is submitted solely on the responsibility of that user. RensaRen does not independently verify such information and is not liable for any consequences of its inaccuracy or misuse."),
            PolicyItem.Warning("Misusing someone's Aadhar or PAN data may constitute a criminal offence under Indian law. You are fully responsible for the data you enter.")
        )),
        PolicySection("Account Termination Conditions", Icons.Default.Block, listOf(
            PolicyItem.Paragraph("Accounts will be immediately terminated if found engaged in:"),
            PolicyItem.BulletList(listOf(
                "Any prohibited activity listed above.",
                "Attempting to bypass or hack our systems.",
                "Using automated tools or bots to scrape data.",
                "Any activity that brings legal risk or reputational harm to RensaRen.",
                "Repeated complaints from other users or third parties."
            )),
            PolicyItem.Paragraph("By continuing to use RensaRen, you acknowledge and fully accept this Disclaimer.")
        ))
    )
)

// ═════════════════════════════════════════════════════════════════════════════
//  CONFIG: About App
// ═════════════════════════════════════════════════════════════════════════════
fun aboutConfig() = PolicyConfig(
    title      = "About RensaRen",
    subtitle   = "Version 1.0.0",
    headerIcon = Icons.Default.Info,
    sections   = listOf(
        PolicySection("Our Mission", Icons.Default.Flag, listOf(
            PolicyItem.Paragraph("RensaRen empowers small and medium businesses across India with a simple, reliable tool to manage credit risk and protect their business interests — while promoting fair, transparent, and responsible business practices.")
        )),
        PolicySection("What We Do", Icons.Default.Store, listOf(
            PolicyItem.BulletList(listOf(
                "Allow registered and admin-verified shop owners to maintain defaulter records.",
                "Enable businesses to search and verify credit histories before extending new credit.",
                "Facilitate transparent, documented settlement of outstanding dues via secure payment.",
                "Provide a trusted network of verified merchants for safer credit decisions."
            ))
        )),
        PolicySection("Key Features", Icons.Default.Stars, listOf(
            PolicyItem.BulletList(listOf(
                "✓  Defaulter record management with optional photo and document support.",
                "✓  Secure payment-based settlement (10% platform fee).",
                "✓  Admin-verified shop accounts for trust and reliability.",
                "✓  Encrypted data storage and transmission.",
                "✓  Search across verified defaulter records.",
                "✓  Pagination and filter support for large datasets."
            ))
        )),
        PolicySection("App Information", Icons.Default.PhoneAndroid, listOf(
            PolicyItem.InfoRow(Icons.Default.Tag,      "Version",    "1.0.0"),
            PolicyItem.InfoRow(Icons.Default.Business, "Developer",  "Example Apps"),
            PolicyItem.InfoRow(Icons.Default.Language, "Website",    "www.app.example"),
            PolicyItem.InfoRow(Icons.Default.Email,    "Contact",    "hello@app.example"),
            PolicyItem.InfoRow(Icons.Default.LocationOn,"Country",  "India"),
            PolicyItem.InfoRow(Icons.Default.Update,   "Released",   "2025")
        )),
        PolicySection("Technology", Icons.Default.Code, listOf(
            PolicyItem.Paragraph("RensaRen is built using modern, secure, and open technologies:"),
            PolicyItem.BulletList(listOf(
                "Kotlin Multiplatform + Compose Multiplatform (Android & iOS).",
                "Node.js + Express.js backend with MongoDB database.",
                "Razorpay for secure payment processing.",
                "Industry-standard TLS encryption for all communications.",
                "Ktor HTTP client with JWT-based authentication."
            ))
        ))
    )
)

// ═════════════════════════════════════════════════════════════════════════════
//  CONFIG: Contact / Help
// ═════════════════════════════════════════════════════════════════════════════
fun contactConfig() = PolicyConfig(
    title      = "Contact & Support",
    subtitle   = "We're here to help",
    headerIcon = Icons.Default.ContactSupport,
    sections   = listOf(
        PolicySection("Support Channels", Icons.Default.HeadsetMic, listOf(
            PolicyItem.InfoRow(Icons.Default.Email,        "General Enquiries",      "hello@app.example"),
            PolicyItem.InfoRow(Icons.Default.SupportAgent, "Technical Support",      "support@app.example"),
            PolicyItem.InfoRow(Icons.Default.PrivacyTip,   "Privacy Concerns",       "privacy@app.example"),
            PolicyItem.InfoRow(Icons.Default.Gavel,        "Legal & Compliance",     "legal@app.example"),
            PolicyItem.InfoRow(Icons.Default.Report,       "Report Misuse",          "report@app.example")
        )),
        PolicySection("Support Hours", Icons.Default.Schedule, listOf(
            PolicyItem.InfoRow(Icons.Default.CalendarToday, "Working Days", "Monday to Saturday"),
            PolicyItem.InfoRow(Icons.Default.AccessTime,    "Hours",        "9:00 AM – 6:00 PM IST"),
            PolicyItem.InfoRow(Icons.Default.EventBusy,     "Closed On",    "Sundays & Public Holidays")
        )),
        PolicySection("Report False Listing", Icons.Default.Flag, listOf(
            PolicyItem.Paragraph("If you believe you have been falsely listed as a defaulter, or if you are aware of someone misusing this platform, contact us immediately."),
            PolicyItem.InfoRow(Icons.Default.Report, "Misuse / False Listing", "report@app.example"),
            PolicyItem.Paragraph("Include your full name, phone number, and a brief description. We investigate all reports seriously and respond within 48 business hours. Verified false listings are removed promptly."),
            PolicyItem.Warning("Please include your registered phone number and details of your concern so we can assist you faster.")
        )),
        PolicySection("Registered Address", Icons.Default.LocationOn, listOf(
            PolicyItem.InfoRow(Icons.Default.Business,    "Company", "RensaRen (Example Apps)"),
            PolicyItem.InfoRow(Icons.Default.LocationOn,  "Country", "India")
        ))
    )
)
