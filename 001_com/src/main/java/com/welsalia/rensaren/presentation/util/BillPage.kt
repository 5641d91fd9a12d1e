/*
 * Holds the ordered drawing marks that make up one printed bill page.
 */
package com.welsalia.rensaren.presentation.util

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 0)
data class BillPage(val marks: List<BillMark>)
