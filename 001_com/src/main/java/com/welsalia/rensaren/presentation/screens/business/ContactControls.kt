/*
 * Renders the contact and account part of a customer form as seven text fields built from
 * key/label pairs, in a fixed order. Each field reads its value from the shared fields map and
 * sends edits through changeCustomerField together with draft. All fields are disabled while
 * saving is true, and on mobile the name, mobile number and state labels get an asterisk.
 */
package com.welsalia.rensaren.presentation.screens.business

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType

import com.welsalia.rensaren.data.remote.CustomerGroup
import com.welsalia.rensaren.presentation.components.DukanTextField

@Composable
internal fun ContactControls(fields: MutableMap<String, String>, mobile: Boolean, draft: MutableState<String>, saving: MutableState<Boolean>, groups: MutableState<List<CustomerGroup>>) {
    Text("Contact & account details", style = MaterialTheme.typography.titleMedium)
    // Each edit is cleaned per key before it is stored. For example, typing "98-765 43210 1" as
    // the mobile number keeps digits only and takes the first ten, giving "9876543210". The
    // Aadhaar number keeps up to 12 digits, the GSTIN is uppercased and capped at 15 characters,
    // and the address is capped at 500. Only the address field is multi-line, with at least four
    // lines.
    listOf("name" to "Customer name", "mobileNo" to "Mobile number", "address" to "Address", "state" to "State", "group" to "Group", "gstNo" to "GSTIN (optional)", "adharNo" to "Aadhaar (optional)").forEach { (key, label) ->
        DukanTextField(fields[key] ?: "", label = if (mobile && (key == "name" || key == "mobileNo" || key == "state")) "$label *" else label, modifier = Modifier.fillMaxWidth(), enabled = !saving.value, keyboardOptions = KeyboardOptions(keyboardType = if (key == "mobileNo") KeyboardType.Phone else if (key == "adharNo") KeyboardType.Number else KeyboardType.Text), singleLine = key != "address", minLines = if (key == "address") 4 else 1, mobile = mobile, onValueChange = { changeCustomerField(fields, draft, key, when (key) { "mobileNo" -> it.filter(Char::isDigit).take(10); "adharNo" -> it.filter(Char::isDigit).take(12); "gstNo" -> it.uppercase().take(15); "address" -> it.take(500); "name" -> it.take(120); else -> it.take(80) }) })
        // Picking a group suggestion goes through the same changeCustomerField path as typing, so
        // draft is updated the same way. The suggestions are disabled while saving.
        if (key == "group") GroupSuggestions(groups.value, fields[key] ?: "", !saving.value) { changeCustomerField(fields, draft, "group", it) }
    }
}
