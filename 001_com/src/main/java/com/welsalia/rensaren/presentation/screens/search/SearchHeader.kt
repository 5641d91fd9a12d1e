/*
 * Draws the search screen's header inside a lazy list item: a tinted banner with a hint, then a
 * single-line text field bound to the view model's query. The field shows the query read from
 * `uiState` and passes each edit to `QueryChangeFunction(viewModel)`. The keyboard's search key
 * calls `viewModel.search(true)`. A clear button is shown only while the query holds non-blank
 * text.
 */
package com.welsalia.rensaren.presentation.screens.search

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.welsalia.rensaren.presentation.theme.MobileDesign

/**
 * The view model, focus requester and state are fixed at construction, so the composable takes
 * only the item scope; whoever holds the same `FocusRequester` can move focus to the text field.
 */
class SearchHeader(
    private val viewModel: SearchViewModel,
    private val focusRequester: FocusRequester,
    private val uiState: State<SearchUiState>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        // Puts 16dp between the banner and the text field.
        Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Surface(
                color = MaterialTheme.colorScheme.primaryContainer,
                content = {
                    Text(
                        text = "Search by name or phone number",
                        modifier = Modifier.padding(16.dp),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                },
            )
            // Reading `uiState.value` during composition subscribes this composable to the state,
            // so each query change recomposes the field with the new text.
            val query = uiState.value.query
            // The keyboard shows a search key, and `singleLine` keeps the field to one line. The
            // change handler is remembered per view model instance, so it is built once rather
            // than on every recomposition.
            OutlinedTextField(
                value = query,
                onValueChange = remember(viewModel) { QueryChangeFunction(viewModel) },
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp)
                        .focusRequester(focusRequester),
                label = { Text("Search by name") },
                leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                // The clear button is only offered while there is something to clear
                trailingIcon =
                    when {
                        // `isNotBlank` treats spaces-only input as empty: "  " shows no clear
                        // button, while " a" shows one.
                        uiState.value.query.isNotBlank() -> {
                            { ClearButtonLambda(viewModel).invoke() }
                        }

                        else -> {
                            null
                        }
                    },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions =
                    KeyboardActions(
                        onSearch = {
                            viewModel.search(true)
                        },
                    ),
                singleLine = true,
                shape = MobileDesign.controlShape,
                colors =
                    OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = MaterialTheme.colorScheme.surface,
                        unfocusedContainerColor = MaterialTheme.colorScheme.surface,
                    ),
            )
        }
    }
}
