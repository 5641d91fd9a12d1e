/*
 * Draws a pager row for a report list. The Previous and Next buttons step the shared page counter,
 * and a label shows the current page against the total from rows. While loadingRows is true, both
 * buttons are disabled. Each click also launches a coroutine that scrolls the list back to its
 * first item, so the new page starts at the top. A note below the row says that exports cover all
 * matching rows.
 */
package com.welsalia.rensaren.presentation.screens.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.welsalia.rensaren.data.model.ReportPage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ReportsPagerRowItem(
    private val page: MutableState<Int>,
    private val scope: CoroutineScope,
    private val scroll: LazyListState,
    private val loadingRows: MutableState<Boolean>,
    private val rows: MutableState<ReportPage>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // Enabled only above page 1, so a click here runs only from page 2 up; for example, on
            // page 2 it sets page 1.
            TextButton(
                onClick = {
                    page.value -= 1
                    scope.launch { scroll.scrollToItem(0) }
                },
                enabled = page.value > 1 && !loadingRows.value
            ) { Text("Previous") }
            Text("Page ${page.value} / ${rows.value.pages}")
            // Enabled only while page is below rows.value.pages; with 5 pages, Next stops at page
            // 5.
            TextButton(
                onClick = {
                    page.value += 1
                    scope.launch { scroll.scrollToItem(0) }
                },
                enabled = page.value < rows.value.pages && !loadingRows.value
            ) { Text("Next") }
        }
        Text("Exports include all matching rows, in chronological order—not just this page.", style = MaterialTheme.typography.bodySmall)
    }
}
