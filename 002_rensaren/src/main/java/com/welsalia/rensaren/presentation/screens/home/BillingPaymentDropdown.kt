/*
 * Draws a payment-mode picker inside an ExposedDropdownMenuBox scope: a read-only text field shows
 * the current mode and anchors a menu of three choices. Both values are MutableState holders owned
 * by the caller: paymentExpanded drives whether the menu is open and which chevron is shown, and
 * paymentMode stores one of "cash", "credit" or "mixed". Choosing an item writes the mode and then
 * closes the menu, while dismissing only closes it. Nothing here sets paymentExpanded to true, so
 * opening the menu is left to the code that owns the box scope.
 */
package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.github.alexzhirkevich.cupertino.icons.CupertinoIcons
import io.github.alexzhirkevich.cupertino.icons.filled.ChevronDown
import io.github.alexzhirkevich.cupertino.icons.filled.ChevronUp

internal class BillingPaymentDropdown(
    private val paymentExpanded: MutableState<Boolean>,
    private val paymentMode: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: ExposedDropdownMenuBoxScope) {
        // Any stored value other than "credit" or "mixed", an empty one included, is shown as
        // "Cash". For example, "mixed" shows "Paid Some", while its menu item reads "Paid Some
        // Amount".
        val paymentLabel = if (paymentMode.value == "credit") "Credit" else if (paymentMode.value == "mixed") "Paid Some" else "Cash"
        // The empty onValueChange and readOnly keep the text tied to paymentMode. menuAnchor with
        // PrimaryNotEditable registers the field as the box's anchor, so the box places the menu
        // against it.
        OutlinedTextField(
            value = paymentLabel,
            onValueChange = {},
            readOnly = true,
            label = { androidx.compose.material3.Text("Payment Mode") },
            trailingIcon = { (if (paymentExpanded.value) Icon(
                CupertinoIcons.Filled.ChevronUp,
                "dropdown",
                Modifier.size(18.dp)
            ) else Icon(
                CupertinoIcons.Filled.ChevronDown,
                "dropdown",
                Modifier.size(18.dp)
            )) },
            modifier = with(scope) { Modifier.menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable).fillMaxWidth() },
        )
        // exposedDropdownSize makes the menu match the anchor's width. Each remember is keyed on
        // the state holders, so the same lambda is kept unless a different holder is passed in.
        DropdownMenu(
            expanded = paymentExpanded.value,
            onDismissRequest = remember(paymentExpanded) { { paymentExpanded.value = false } },
            modifier = with(scope) { Modifier.exposedDropdownSize() },
        ) {
            DropdownMenuItem(
                text = { androidx.compose.material3.Text("Cash") },
                onClick = remember(paymentMode, paymentExpanded) {
                    {
                        // The stored codes differ from the shown labels, and the mapping above
                        // depends on these exact strings.
                        paymentMode.value = "cash"
                        paymentExpanded.value = false
                    }
                },
            )
            DropdownMenuItem(
                text = { androidx.compose.material3.Text("Credit") },
                onClick = remember(paymentMode, paymentExpanded) {
                    {
                        paymentMode.value = "credit"
                        paymentExpanded.value = false
                    }
                },
            )
            DropdownMenuItem(
                text = { androidx.compose.material3.Text("Paid Some Amount") },
                onClick = remember(paymentMode, paymentExpanded) {
                    {
                        // "mixed" is the only option that the label mapping shows as "Paid Some".
                        paymentMode.value = "mixed"
                        paymentExpanded.value = false
                    }
                },
            )
        }
    }
}
