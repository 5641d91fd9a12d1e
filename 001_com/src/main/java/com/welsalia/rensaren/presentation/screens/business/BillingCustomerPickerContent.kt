/*
 * Renders a chooser for a customer or supplier: a title, a search field, a lazily built list of
 * matches, a footer row and a close control. The caller owns every piece of state through the
 * MutableState holders passed in, and this class only reads and writes them. Typing a query clears
 * the list, sets page back to 1, clears more and sets loading to true. The mobile flag switches
 * between the app's own field and button components and the Material ones.
 */
package com.welsalia.rensaren.presentation.screens.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welsalia.rensaren.data.model.CustomerModel
import com.welsalia.rensaren.presentation.components.DukanTextField
import com.welsalia.rensaren.presentation.components.PrimaryButton

/**
 * Six of these holders (loading, error, retry, more, page, customers) are handed on to
 * PickerFooter, so both classes read and write the same state.
 */
internal class BillingCustomerPickerContent(
    private val mobile: Boolean,
    private val onSelect: (CustomerModel) -> Unit,
    private val onDismiss: () -> Unit,
    private val query: MutableState<String>,
    private val page: MutableState<Int>,
    private val customers: MutableState<List<CustomerModel>>,
    private val more: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val retry: MutableState<Int>,
) {
  @Composable
  operator fun invoke() {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
        modifier =
            Modifier.fillMaxWidth().fillMaxHeight(0.85f).padding(16.dp)) {
          Text(
              text = "Choose customer / supplier",
              style = MaterialTheme.typography.titleMedium,
          )
          if (mobile) {
            DukanTextField(value = query.value, onValueChange = {
              // A new search restarts paging from the first page
              query.value = it
              page.value = 1
              customers.value = emptyList()
              more.value = false
              loading.value = true
            }, label = "Search customer / supplier",
                placeholder = "Name, mobile or group", leadingIcon = Icons.Default.Search,
                modifier = Modifier.padding(vertical = 12.dp))
          } else {
            // This lambda repeats the mobile reset, so any change to how a new query resets paging
            // must be made in both branches.
            OutlinedTextField(value = query.value, onValueChange = {
              query.value = it
              page.value = 1
              customers.value = emptyList()
              more.value = false
              loading.value = true
            }, label = { Text("Search customer / supplier") },
                singleLine = true, modifier = Modifier.fillMaxWidth())
          }
          // A weight of 1 gives the list whatever space the title, search field and close control
          // leave, so the close control stays on screen.
          LazyColumn(modifier = Modifier.weight(1f)) {
            // Rows are keyed by customer id, and Compose rejects duplicate keys, so ids must be
            // unique within the list.
            items(customers.value.size, key = { customers.value[it].id }) { index ->
              BillingCustomerItem(customers.value, onSelect, mobile)(this, index)
            }
            // The footer is always the last item, so it still shows when the list is empty.
            item {
              PickerFooter(loading, error, retry, more, page, customers)(this)
            }
          }
          if (mobile) {
            PrimaryButton(text = "Close", onClick = onDismiss,
                modifier = Modifier.padding(top = 12.dp))
          } else {
            // The TextButton is aligned to the column's end edge, while the other children use the
            // column's start alignment.
            TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) {
              Text("Close")
            }
          }
        }
  }
}
