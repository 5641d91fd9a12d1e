// Out of the build (excluded in pom.xml): the Scaffold body BillEditScreen.kt first had, moved
// here unchanged. It is written against an amount-form design that stands nowhere in this
// project (BusinessForm, customerDefaultSelection, defaultBusinessDashboardViewModel,
// AdaptiveAmountActionBar, SharedAmountActionBar, normalizeAmounts, buildAmountErrors,
// BillAmountUpdate, BillUpdateStatus, normalizeAmountDraft, amountRowsFor, source(...),
// prefs.getTaxEnabled()/getTaxPercent(), bill.financials/type/isAmountChanged, a two-argument
// updateBill), so it cannot compile. BillEditScreen shows BillEditScreenBody with
// BillingEditor instead, and keeps this body's conflict dialog.
package com.welsalia.rensaren.presentation.screens.business

// Inside BillEditScreen.Content(): Scaffold(...) { padding ->
            when (val state = result) {
                // Loading fills the padded area with a centred spinner. Each branch applies the
                // Scaffold padding itself because each lays out its own content.
                Result.Loading -> Box(
                    Modifier.fillMaxSize().padding(padding),
                    contentAlignment = Alignment.Center,
                ) { CircularProgressIndicator() }

                is Result.Error -> Row(
                    Modifier.fillMaxSize().padding(padding).padding(24.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The failed load shows its message in the error colour, beside a retry button
                    // in the same row.
                    Text(
                        state.message,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.error,
                    )
                    // Retry increments reload; the conflict dialog's Reload button increments the
                    // same counter.
                    IconButton(onClick = { reload++ }) { Icon(Icons.Outlined.Refresh, "Retry") }
                }

                is Result.Success -> {
                    // On success the form takes all the height the weight leaves, and the action
                    // bar sits under it.
                    Column(Modifier.fillMaxSize()) {
                        Box(Modifier.weight(1f)) {
                            // The form is shown for editing one bill. Its own save, add-customer
                            // and filter callbacks do nothing, the customer list holds only this
                            // bill's customer and is read-only, and its amount actions are hidden
                            // so saving goes only through the bar below.
                            BusinessForm(
                                paddingValues = padding,
                                customers = customerDefaultSelection(
                                    listOf(state.data),
                                    editorViewModel.selectedCustomer.value,
                                ),
                                onSaveBill = { _, _ -> },
                                dashboardViewModel = defaultBusinessDashboardViewModel(),
                                billViewModel = editorViewModel,
                                onAddCustomer = {},
                                transactionFilterType = BusinessFilterButtonType.ALL,
                                onTransactionFilterTypeChange = {},
                                transactionSortType = BusinessSortButtonType.RECENT,
                                onTransactionSortTypeChange = {},
                                isClearing = false,
                                isSaving = editorState.isSaving,
                                customerPlaceholder = "Customer: ${state.data.customerName}",
                                readOnlyCustomerSelection = true,
                                showAmountActions = false,
                            )
                        }
                        // The tablet layout is used whenever the mobile design is not active.
                        AdaptiveAmountActionBar(isTablet = !LocalMobileDesign.current) {
                            SharedAmountActionBar(
                                generatePdf = false,
                                canSave = result is Result.Success && !editorBusy,
                                isPrinting = false,
                                saveLabel = if (saving) "Saving..." else "Save Changes",
                                error = error,
                                success = null,
                                onGeneratePdfChange = {},
                                onPrint = {},
                                onSave = {
                                    if (saving || editorBusy) {
                                        // Returns at once while a save runs or the editor is busy,
                                        // so one bill never has two updates in flight.
                                        return@SharedAmountActionBar
                                    }
                                    val source = (result as? Result.Success)?.data ?: return@SharedAmountActionBar
                                    val input = normalizeAmounts(editorState.draftItems, editorState.billType,
                                        prefs.getTaxEnabled(), prefs.getTaxPercent())
                                    if (buildAmountErrors(input).isNotEmpty()) { return@SharedAmountActionBar }
                                    saving = true
                                    error = null
                                    coroutineScope.launch {
                                        // Input is a Kotlin Result, so the update is built only
                                        // from normalized amounts. If normalizing failed or
                                        // building the update throws, getOrElse shows that
                                        // message, or a generic one, clears saving and leaves the
                                        // coroutine without calling the repository.
                                        val update = input.mapCatching {
                                            // The update carries the selected customer, the
                                            // normalized draft, the computed items and totals, a
                                            // fixed change reason, and the loaded bill's
                                            // isAmountChanged flag.
                                            BillAmountUpdate(
                                                customer = editorViewModel.selectedCustomer.value,
                                                draft = editorState.draftData.normalizedForAmounts(),
                                                items = it.items,
                                                billType = editorState.billType,
                                                subtotal = it.subtotal,
                                                taxAmount = it.taxAmount,
                                                total = it.total,
                                                changeReason = "Owner edited amounts",
                                                compareFinancials = source.isAmountChanged,
                                            )
                                        }.getOrElse {
                                            error = it.message ?: "Please enter valid bill amounts"
                                            saving = false
                                            return@launch
                                        }
                                        when (val updated = repository.updateBill(source.id, update)) {
                                            is Result.Success -> when (updated.data) {
                                                // A successful update clears saving, signals the
                                                // change through changes, then leaves the screen.
                                                BillUpdateStatus.Updated -> {
                                                    saving = false
                                                    // The change is signalled before popping, so it is
                                                    // sent while this screen is still on the stack.
                                                    changes.notifyChanged()
                                                    navigator.pop()
                                                }

                                                // A conflict ends the save with no error text and
                                                // opens the Bill changed dialog instead of the error
                                                // line.
                                                BillUpdateStatus.Conflict -> {
                                                    saving = false
                                                    conflict = true
                                                    error = null
                                                }
                                            }

                                            is Result.Error -> {
                                                // The repository's message shows in the bar.
                                                // Clearing saving lets the user try Save again.
                                                error = updated.message
                                                saving = false
                                            }

                                            is Result.Loading -> {
                                                // Loading is not a final answer and changes nothing
                                                // here.
                                                Unit
                                            }
                                        }
                                    }
                                },
                            )
                        }
                    }
                    // Reload closes the dialog and increments reload so the bill is loaded again
                    // before another save. Cancel and dismiss only close it and keep the edited
                    // draft.
                    if (conflict) AlertDialog(
                        shape = if (LocalMobileDesign.current) MobileDesign.dialogShape else MaterialTheme.shapes.extraLarge,
                        confirmButton = {
                            TextButton(onClick = {
                                conflict = false
                                reload++
                            }) { Text("Reload") }
                        },
                        dismissButton = {
                            TextButton(onClick = { conflict = false }) { Text("Cancel") }
                        },
                        onDismissRequest = { conflict = false },
                        title = { Text("Bill changed") },
                        text = { Text("This bill was updated on another device. Reload before saving.") },
                    )
                    // Marks the screen dirty when the edited draft no longer matches the loaded bill
                    LaunchedEffect(editorState.draftData, editorState.draftItems, editorState.billType) {
                        // The draft's business mode, tax id and editing receipt number are
                        // blanked, so changes in those alone never mark the screen dirty. The item
                        // rows come from the loaded bill's items and financials, with the
                        // adjustment expanded only for BUY bills.
                        val draftSignature = editorState.draftData.copy(
                            businessMode = "",
                            businessTaxId = "",
                            editingReceiptNumber = "",
                        ).normalizedForAmounts() to normalizeAmountDraft(editorState.draftItems,
                            editorState.billType,
                            itemRows = amountRowsFor(
                                items = state.data.items,
                                financials = state.data.financials,
                                expandAdjustment = state.data.type == "BUY",
                            ))
                        val sourceSignature = source(state.data)
                        // The effect reruns on each change to the draft data, items or bill type.
                        // Dirty is true exactly when the draft's signature differs from the loaded
                        // bill's.
                        dirty = draftSignature != sourceSignature
                    }
                }
            }
// }
