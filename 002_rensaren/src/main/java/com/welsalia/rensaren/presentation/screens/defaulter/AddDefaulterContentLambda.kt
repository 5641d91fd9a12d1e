/*
 * Builds the add-defaulter form as a scrolling Compose column that is passed around as a content
 * lambda taking padding. The class holds the screen, the view model, a verification flag, a
 * pending-approval message and a State of AddDefaulterUiState. Each time it composes, it reads the
 * current state and draws every field, error, attachment and the fee preview from it. Every edit,
 * file pick, removal and the submit tap go to the view model, which produces the next state and so
 * drives the next recomposition. The screen object supplies the section headers, banners, photo
 * picker and attachment chips, and a private composable prints the fee line.
 */
package com.welsalia.rensaren.presentation.screens.defaulter

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.Attachment
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Notes
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.welsalia.rensaren.data.model.AttachmentFile
import com.welsalia.rensaren.presentation.components.DukanTextField
import com.welsalia.rensaren.presentation.components.ErrorBanner
import com.welsalia.rensaren.presentation.components.PrimaryButton
import com.welsalia.rensaren.presentation.util.FilePicker
import com.welsalia.rensaren.presentation.util.formatCurrency

internal class AddDefaulterContentLambda(
    private val isUserVerified: Boolean,
    private val screen: AddDefaulterScreen,
    private val viewModel: AddDefaulterViewModel,
    private val pendingMessage: String,
    private val uiStateDelegate: State<AddDefaulterUiState>,
) : @Composable (PaddingValues) -> Unit {

    /**
     * Receives the outer padding and lays the whole form out from the current uiState, sending all
     * user input back through viewModel callbacks.
     */
    @Composable
    override fun invoke(
        padding: PaddingValues,
    ) {
            // Reading the State through the delegate inside composition subscribes this content to
            // it, so each new state from the view model recomposes the form.
            val uiState by uiStateDelegate
            // Modifier order matters: the outer padding is applied before verticalScroll, so those
            // insets stay outside the scrolling area, while the 20dp horizontal padding comes
            // after it and applies to the scrolled content. rememberScrollState keeps the scroll
            // position across recompositions.
            Column(
                    modifier =
                        Modifier.fillMaxSize()
                            .padding(padding)
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = 20.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
            ) {
              Spacer(Modifier.height(16.dp))

              // Approval status banner
              AnimatedVisibility(
                      visible = !isUserVerified
              ) { screen.PendingApprovalBanner(message = pendingMessage) }

              // ── Personal Information ─────────────────────────────────────
              screen.SectionHeader(title = "Personal Information", icon = Icons.Default.Person)
              Spacer(Modifier.height(16.dp))

              // The picker supplies name, bytes and type, but AttachmentFile is built positionally
              // as bytes, type, name. The arguments are reordered on purpose and must stay in that
              // order.
              screen.ProfilePhotoPicker(
                      profileImage = uiState.profileImage,
                      onPhotoPicked = { name, bytes, type ->
                          viewModel.setProfileImage(AttachmentFile(bytes, type, name))
                      },
                      onRemove = viewModel::removeProfileImage
              )
              Spacer(Modifier.height(16.dp))

              // isError and errorMessage both come from the same nullable nameError, so one value
              // from the view model turns the error styling and its text on or off together.
              DukanTextField(
                      value = uiState.name,
                      onValueChange = viewModel::onNameChange,
                      label = "Full Name *",
                      leadingIcon = Icons.Default.Person,
                      isError = uiState.nameError != null,
                      errorMessage = uiState.nameError,
                      keyboardOptions =
                          KeyboardOptions(
                              capitalization = KeyboardCapitalization.Words,
                              imeAction = ImeAction.Next
                          )
              )
              Spacer(Modifier.height(14.dp))

              // The address field has no error state and may wrap up to three lines, unlike the
              // single-line required fields.
              DukanTextField(
                      value = uiState.address,
                      onValueChange = viewModel::onAddressChange,
                      label = "Address (Optional)",
                      leadingIcon = Icons.Default.LocationOn,
                      placeholder = "Street, City, State...",
                      maxLines = 3,
                      singleLine = false,
                      keyboardOptions =
                          KeyboardOptions(
                              capitalization = KeyboardCapitalization.Sentences,
                              imeAction = ImeAction.Next
                          )
              )
              Spacer(Modifier.height(14.dp))

              // KeyboardType.Phone only selects the soft keyboard layout and does not filter what
              // is typed. Bad input is reported back through phoneError.
              DukanTextField(
                      value = uiState.phone,
                      onValueChange = viewModel::onPhoneChange,
                      label = "Phone Number *",
                      leadingIcon = Icons.Default.Phone,
                      isError = uiState.phoneError != null,
                      errorMessage = uiState.phoneError,
                      keyboardOptions =
                          KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Next)
              )
              Spacer(Modifier.height(14.dp))

              DukanTextField(
                      value = uiState.aadharNumber,
                      onValueChange = viewModel::onAadharChange,
                      label = "Aadhar Number (Optional)",
                      placeholder = "12-digit Aadhar",
                      isError = uiState.aadharError != null,
                      errorMessage = uiState.aadharError,
                      keyboardOptions =
                          KeyboardOptions(
                              keyboardType = KeyboardType.Number,
                              imeAction = ImeAction.Next
                          )
              )
              Spacer(Modifier.height(14.dp))

              // KeyboardCapitalization.Characters asks the keyboard for capitals but does not
              // change the stored text, so lowercase input can still reach onPanChange.
              DukanTextField(
                      value = uiState.panNumber,
                      onValueChange = viewModel::onPanChange,
                      label = "PAN Number (Optional)",
                      placeholder = "e.g. ABCDE1234F",
                      isError = uiState.panError != null,
                      errorMessage = uiState.panError,
                      keyboardOptions =
                          KeyboardOptions(
                              capitalization = KeyboardCapitalization.Characters,
                              imeAction = ImeAction.Next
                          )
              )
              Spacer(Modifier.height(24.dp))

              // ── Financial Details ────────────────────────────────────────
              screen.SectionHeader(title = "Financial Details", icon = Icons.Default.AccountBalance)
              Spacer(Modifier.height(12.dp))

              // Each amount field takes weight(1f), so the two split the row width evenly. Top
              // alignment keeps their labels level when only one of them shows an error and grows
              // taller.
              Row(
                      modifier = Modifier.fillMaxWidth(),
                      horizontalArrangement = Arrangement.spacedBy(12.dp),
                      verticalAlignment = Alignment.Top
              ) {
                DukanTextField(
                        value = uiState.defaultedAmount,
                        onValueChange = viewModel::onDefaultedAmountChange,
                        label = "Defaulted Amount *",
                        modifier = Modifier.weight(1f),
                        placeholder = "₹0.00",
                        isError = uiState.defaultedAmountError != null,
                        errorMessage = uiState.defaultedAmountError,
                        keyboardOptions =
                            KeyboardOptions(
                                keyboardType = KeyboardType.Decimal,
                                imeAction = ImeAction.Next
                            )
                )
                // The total due is validated on its own through totalAmountError, and the fee
                // preview below ignores it.
                DukanTextField(
                        value = uiState.totalAmountDue,
                        onValueChange = viewModel::onTotalAmountChange,
                        label = "Total Amount Due *",
                        modifier = Modifier.weight(1f),
                        placeholder = "₹0.00",
                        isError = uiState.totalAmountError != null,
                        errorMessage = uiState.totalAmountError,
                        keyboardOptions =
                            KeyboardOptions(
                                keyboardType = KeyboardType.Decimal,
                                imeAction = ImeAction.Next
                            )
                )
              }

              // Fee preview (10% of the defaulted amount)
              if (uiState.defaultedAmount.isNotBlank() &&
                  uiState.defaultedAmount.toDoubleOrNull() != null) {
                val fee = (uiState.defaultedAmount.toDouble() * 0.1)
                Spacer(Modifier.height(8.dp))
                // The secondaryContainer background pairs with FeeSummary's onSecondaryContainer
                // text colour, so changing one without the other may break contrast.
                Card(
                        shape = RoundedCornerShape(10.dp),
                        colors =
                            CardDefaults.cardColors(
                                containerColor =
                                    MaterialTheme.colorScheme.secondaryContainer
                            )
                ) { FeeSummary(fee = fee) }
              }
              Spacer(Modifier.height(24.dp))

              // ── Note & Attachments ───────────────────────────────────────
              screen.SectionHeader(title = "Note / Details", icon = Icons.Default.Notes)
              Spacer(Modifier.height(12.dp))
              // This is a multi-line note of up to five lines. It requests ImeAction.Default
              // rather than Next, so it does not move focus forward the way the fields above do.
              DukanTextField(
                      value = uiState.note,
                      onValueChange = viewModel::onNoteChange,
                      label = "Detailed Note",
                      placeholder = "Enter details about the default...",
                      maxLines = 5,
                      singleLine = false,
                      keyboardOptions =
                          KeyboardOptions(
                              capitalization = KeyboardCapitalization.Sentences,
                              imeAction = ImeAction.Default
                          )
              )
              Spacer(Modifier.height(24.dp))

              // The header shows the count against a cap of 5. The same literal appears in the
              // picker check below, so the two must change together.
              screen.SectionHeader(
                      title = "Attachments (${uiState.attachments.size}/5)",
                      icon = Icons.Default.Attachment
              )
              Text(
                      text = "Upload supporting documents (PDF/Image)",
                      style = MaterialTheme.typography.bodySmall,
                      color = MaterialTheme.colorScheme.onSurfaceVariant
              )
              // Each chip removes its file by list position. The index is captured for this
              // composition, and after a removal the list recomposes with fresh indices.
              Spacer(Modifier.height(12.dp))

              // Selected attachments list
              uiState.attachments.forEachIndexed { index, file ->
                screen.AttachmentChip(
                        fileName = file.fileName,
                        onRemove = { viewModel.removeAttachment(index) }
                )
                Spacer(Modifier.height(8.dp))
              }

              // Add attachment picker (max 5 total)
              if (uiState.attachments.size < 5) {
                // The picker is drawn only while fewer than five files are attached. At five it
                // disappears and comes back once a chip is removed. allowedTypes lists MIME
                // patterns for PDFs and any image type.
                FilePicker(
                        label = "Add Attachment",
                        allowedTypes = listOf("application/pdf", "image/*"),
                        onFilePicked = { name, bytes, type ->
                            viewModel.addAttachment(AttachmentFile(bytes, type, name))
                        }
                )
              }

              // ── Error Banner ─────────────────────────────────────────────
              AnimatedVisibility(visible = uiState.error != null) {
                // AnimatedVisibility keeps its content composed while it animates out, so during
                // the exit the banner may be called with error already null.
                ErrorBanner(message = uiState.error)
              }

              // The button below is disabled until the user is verified, matching the pending
              // banner at the top. The view model's isLoading flag drives its loading display
              // while submit runs.
              Spacer(Modifier.height(32.dp))

              // ── Submit ───────────────────────────────────────────────────
              PrimaryButton(
                      text = "Add Defaulter",
                      onClick = viewModel::submit,
                      isLoading = uiState.isLoading,
                      enabled = isUserVerified,
                      icon = Icons.Default.PersonAdd
              )
              Spacer(Modifier.height(32.dp))
            }
    }
}

/**
 * Prints the fee passed in, formatted with formatCurrency, for example a fee of 250.0 from a
 * defaulted amount of 2500. The "10%" in the label is fixed text, so it must be kept in line with
 * the 0.1 multiplier used in the content lambda.
 */
@Composable
private fun FeeSummary(fee: Double) {
    Text(
        text = "Settlement fee (10%): ${formatCurrency(fee)}",
        modifier = Modifier.padding(12.dp),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSecondaryContainer
    )
}
