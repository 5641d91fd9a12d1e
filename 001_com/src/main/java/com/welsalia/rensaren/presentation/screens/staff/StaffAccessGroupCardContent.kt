/*
 * Renders the body of a staff permission group card in Compose: a title row, the group's
 * description and a one-line summary of which of the group's actions the permission set grants.
 * The ColumnScope extension builds a StaffAccessGroupCardContent from its arguments and invokes it
 * at once, so each instance lives for one call only. The permission set is only read here, through
 * a MutableState the caller owns.
 */
package com.welsalia.rensaren.presentation.screens.staff

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welsalia.rensaren.data.model.StaffPermissionGroup
import com.welsalia.rensaren.data.model.StaffPermissions

/** Card content for one permission group: title, description and a summary of the granted actions. */
private class StaffAccessGroupCardContent(
  private val group: StaffPermissionGroup,
  private val mobile: Boolean,
  private val permissions: MutableState<Set<String>>,
) {
  @Composable
  operator fun invoke(
    outlinedCard: ColumnScope,
  ) {
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
      Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // Weight 1f lets the title fill the row so the chevron sits at its end; the title is
        // semibold only in mobile layout.
        Text(text = group.title, modifier = Modifier.weight(1f), fontWeight = if (mobile) FontWeight.SemiBold else FontWeight.Normal, style = MaterialTheme.typography.titleSmall)
        if (mobile) {
          // The chevron is decorative, so it has no content description.
          Icon(imageVector = Icons.Default.ChevronRight, contentDescription = null, modifier = Modifier.size(20.dp))
        }
      }
      Text(
        text = group.description,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
      )
      // Granted actions are stored as "<groupKey>.<action>"
      val summary =
        group.actions.filter { action -> group.key + "." + action in permissions.value }.joinToString(" · ") { action -> StaffPermissions.label(action) }.ifEmpty { "No access" }
      // Reading permissions.value during composition recomposes this text when the set changes.
      // Labels follow the order of group.actions. Example: key "orders", actions [view, edit] and
      // set {"orders.view"} give only the label of view. With no match the text is "No access".
      Text(text = summary, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
    }
  }
}

/** The card body of [group] inside its OutlinedCard (the private class above does the drawing). */
@Composable
internal fun ColumnScope.StaffPermissionGroupContent(
  group: StaffPermissionGroup,
  mobile: Boolean,
  permissions: MutableState<Set<String>>,
) = StaffAccessGroupCardContent(group, mobile, permissions)(this)
