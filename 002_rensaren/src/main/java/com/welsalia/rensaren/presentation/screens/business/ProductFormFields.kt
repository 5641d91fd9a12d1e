/*
 * Renders the add and edit product form inside a caller's column, binding each input to a
 * MutableState the caller owns, so every keystroke is written straight back and read again on
 * recomposition. Numeric and date entries pass through sanitizer functions before being stored,
 * while free-text entries are stored as typed. The GST mode dropdown and the two date icons share
 * their expansion and field-type state with helper composables. The review button saves nothing:
 * it only raises showConfirmDialog, leaving persistence to whoever observes that flag, while
 * uiState drives the saving spinner.
 */
package com.welsalia.rensaren.presentation.screens.business

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.navigator.Navigator
import com.welsalia.rensaren.presentation.components.DukanTextField
import com.welsalia.rensaren.presentation.components.PrimaryButton
import com.welsalia.rensaren.presentation.components.SecondaryButton

/**
 * isEdit changes only the intro text and the review button label, so the fields are identical in
 * both modes.
 */
@Composable
internal fun ColumnScope.ProductFormFields(
  isEdit: Boolean,
  dateError: String?,
  navigator: Navigator,
  name: MutableState<String>,
  companyName: MutableState<String>,
  category: MutableState<String>,
  price: MutableState<String>,
  salePrice: MutableState<String>,
  costPrice: MutableState<String>,
  hsnCode: MutableState<String>,
  gstPercent: MutableState<String>,
  gstModeExpanded: MutableState<Boolean>,
  gstMode: MutableState<String>,
  previousStock: MutableState<String>,
  lowStock: MutableState<String>,
  batchNumber: MutableState<String>,
  manufacturingDate: MutableState<String>,
  dateFieldType: MutableState<String>,
  expiryDate: MutableState<String>,
  showConfirmDialog: MutableState<Boolean>,
  uiState: State<BusinessUiState>
) {
  Text(
    text =
      if (isEdit) "Edit product details carefully. Changes affect billing and stock handling."
      else "Create a product with pricing, GST, stock, and batch details so it appears correctly in billing.",
    style = MaterialTheme.typography.bodySmall,
    color = MaterialTheme.colorScheme.onSurfaceVariant
  )
  Spacer(modifier = Modifier.height(14.dp))

  DukanTextField(
    value = name.value,
    onValueChange = { name.value = it },
    label = "Product name *"
  )
  Spacer(modifier = Modifier.height(10.dp))
  DukanTextField(
    value = companyName.value,
    onValueChange = { companyName.value = it },
    label = "Company name"
  )
  Spacer(modifier = Modifier.height(10.dp))
  DukanTextField(
    value = category.value,
    onValueChange = { category.value = it },
    label = "Category"
  )
  Spacer(modifier = Modifier.height(10.dp))
  // Price fields store the result of sanitizeDecimalInput, not the raw keystroke, so the field
  // displays whatever survives sanitizing.
  DukanTextField(
    value = price.value,
    onValueChange = { price.value = sanitizeDecimalInput(it) },
    label = "MRP *",
    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
  )
  Spacer(modifier = Modifier.height(10.dp))
  DukanTextField(
    value = salePrice.value,
    onValueChange = { salePrice.value = sanitizeDecimalInput(it) },
    label = "Selling price *",
    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
  )
  Spacer(modifier = Modifier.height(10.dp))
  DukanTextField(
    value = costPrice.value,
    onValueChange = { costPrice.value = sanitizeDecimalInput(it) },
    label = "Purchase price",
    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
  )

  Spacer(modifier = Modifier.height(10.dp))
  DukanTextField(
    value = hsnCode.value,
    onValueChange = { hsnCode.value = it },
    label = "HSN code"
  )
  Spacer(modifier = Modifier.height(10.dp))
  DukanTextField(
    value = gstPercent.value,
    onValueChange = { gstPercent.value = sanitizeDecimalInput(it) },
    label = "GST rate",
    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
  )
  Spacer(modifier = Modifier.height(10.dp))
  // The flag is flipped from its own current value instead of using the boolean Compose passes in,
  // so each tap toggles between open and closed.
  ExposedDropdownMenuBox(
    expanded = gstModeExpanded.value,
    onExpandedChange = { gstModeExpanded.value = !gstModeExpanded.value }
  ) {
    // gstModeMenu receives both the selected mode and the expansion flag, so the menu content can
    // read and change both.
    gstModeMenu(gstMode, gstModeExpanded)
  }

  Spacer(modifier = Modifier.height(10.dp))
  // Stock counts go through sanitizeIntegerInput rather than the decimal sanitizer used for prices
  // and GST rate.
  DukanTextField(
    value = previousStock.value,
    onValueChange = { previousStock.value = sanitizeIntegerInput(it) },
    label = "Previous stock",
    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
  )
  Spacer(modifier = Modifier.height(10.dp))
  DukanTextField(
    value = lowStock.value,
    onValueChange = { lowStock.value = sanitizeIntegerInput(it) },
    label = "Low stock alert",
    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
  )

  Spacer(modifier = Modifier.height(10.dp))
  DukanTextField(
    value = batchNumber.value,
    onValueChange = { batchNumber.value = it },
    label = "Batch number"
  )
  Spacer(modifier = Modifier.height(10.dp))
  // Both date fields hand the same dateFieldType holder to their trailing icons, so whichever icon
  // writes it sets the one shared value.
  DukanTextField(
    value = manufacturingDate.value,
    onValueChange = { manufacturingDate.value = sanitizeDateInput(it) },
    label = "Manufacturing date",
    placeholder = "YYYY-MM-DD",
    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
    trailingIcon = { manufacturingDateIcon(dateFieldType) }
  )
  Spacer(modifier = Modifier.height(10.dp))
  DukanTextField(
    value = expiryDate.value,
    onValueChange = { expiryDate.value = sanitizeDateInput(it) },
    label = "Expiry date",
    placeholder = "YYYY-MM-DD",
    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
    trailingIcon = { expiryDateIcon(dateFieldType) }
  )

  // The message appears only for a non-blank dateError, but the review button below is disabled
  // for any non-null dateError, so a blank but non-null value hides the text yet still blocks
  // review.
  if (!dateError.isNullOrBlank()) {
    Spacer(modifier = Modifier.height(8.dp))
    Text(
      text = dateError,
      color = MaterialTheme.colorScheme.error,
      style = MaterialTheme.typography.labelSmall
    )
  }

  Spacer(modifier = Modifier.height(16.dp))
  // The button is enabled only when the name, MRP and selling price are non-blank and dateError is
  // null, so a filled name and MRP with an empty selling price keeps it disabled. Reading
  // uiState.value here makes the spinner follow isSaving on each recomposition.
  PrimaryButton(
    text = if (isEdit) "Review Update" else "Review Product",
    onClick = { showConfirmDialog.value = true },
    isLoading = uiState.value.isSaving,
    enabled = name.value.isNotBlank() && price.value.isNotBlank() && salePrice.value.isNotBlank() && dateError == null
  )
  Spacer(modifier = Modifier.height(10.dp))
  // Cancel only pops the screen, and the values in the caller's states are not cleared here.
  SecondaryButton(text = "Cancel", onClick = { navigator.pop() })
}
