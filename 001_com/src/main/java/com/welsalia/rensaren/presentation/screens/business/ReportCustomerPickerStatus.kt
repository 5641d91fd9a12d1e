/*
 * Chooses one footer row from shared states checked in priority order. Its buttons only write
 * state: retry bumps a counter, and load more sets loading and bumps the page, so nothing here
 * fetches data.
 */
package com.welsalia.rensaren.presentation.screens.business

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.welsalia.rensaren.data.model.CustomerModel
import com.welsalia.rensaren.presentation.components.InlineLoadingIndicator

// Footer item of the customer picker list: loading indicator, error with retry, load more, or empty message.
internal class ReportCustomerPickerStatus(
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val retry: MutableState<Int>,
    private val more: MutableState<Boolean>,
    private val page: MutableState<Int>,
    private val items: MutableState<List<CustomerModel>>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The first true branch wins, so loading hides an error; with items present and nothing
        // pending, no row is drawn.
        when {
            loading.value -> InlineLoadingIndicator(modifier = Modifier.fillMaxWidth())
            error.value != null -> {
                Text(error.value!!, color = MaterialTheme.colorScheme.error)
                          // remember keeps one lambda across recompositions, and it reads the
                          // states at click time.
                          val onRetry
  = remember<() -> Unit> {
  {
  retry.value++
  }
  };TextButton(onClick = onRetry) { Text("Retry") }}
            more.value -> {
                         val onMore
  = remember<() -> Unit> {
  {
  // Loading is set first so the next recomposition shows the indicator, not a second Load more
  // button.
  loading.value = true
  page.value++
  }
  };TextButton(onClick = onMore) { Text("Load more") }}
            items.value.isEmpty() -> Text("No matching customers.")
        }
    }
}
