package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.runtime.MutableState

import cafe.adriel.voyager.navigator.Navigator

import com.welsalia.rensaren.presentation.screens.business.BusinessViewModel

/**
 * A click handler usable as a plain () -> Unit. It keeps the MutableState holders themselves, so
 * saveNote reads whatever they hold at click time.
 */
internal class NoteVoucherSaveAction(
    private val viewModel: BusinessViewModel,
    private val entryType: String,
    private val selectedCustomerIdState: MutableState<String?>,
    private val amountState: MutableState<String>,
    private val noteState: MutableState<String>,
    private val selectedDateState: MutableState<String>,
    private val navigator: Navigator,
    private val screen: HomeScreen,
    private val customerSearchState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        saveNote(
            viewModel,
            entryType,
            selectedCustomerIdState,
            amountState,
            noteState,
            selectedDateState,
            navigator,
            screen,
            customerSearchState,
        )
    }
}
