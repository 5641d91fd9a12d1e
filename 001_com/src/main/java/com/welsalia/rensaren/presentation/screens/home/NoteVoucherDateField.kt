/*
 * Shows a date picker dialog driven by the shared visibility and date states. Confirming stores
 * the picked date string and hides the dialog, while dismissing only hides it. Both states are
 * read during composition, so a change to either redraws the dialog.
 */
package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.welsalia.rensaren.presentation.screens.business.DatePickerDialogField

internal class NoteVoucherDateField(
    private val homeScreen: HomeScreen,
    private val isDatePickerVisibleState: MutableState<Boolean>,
    private val selectedDateState: MutableState<String>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        val selectedDate = selectedDateState.value
        val isDatePickerVisible = isDatePickerVisibleState.value
        // Remembered per state object, so the dialog gets the same lambda on each recomposition.
        val onDissmiss = remember(isDatePickerVisibleState) { { isDatePickerVisibleState.value = false } }
        val onDateSelected = remember(selectedDateState, isDatePickerVisibleState) {
            { selectedIsoDate: String ->
                selectedDateState.value = selectedIsoDate
                isDatePickerVisibleState.value = false
            }
        }
        DatePickerDialogField(
            title = "Select Date",
            initialDate = selectedDate,
            visible = isDatePickerVisible,
            onDismiss = onDissmiss,
            onConfirm = onDateSelected
        )
    }
}
