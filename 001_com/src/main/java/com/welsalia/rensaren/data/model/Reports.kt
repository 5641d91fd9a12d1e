/*
 * Each scope flag tests the report kind against a fixed list, and the returned copy keeps a filter
 * only when its flag is true. Otherwise it resets the filter to an empty list, "all" or a blank
 * string.
 */
package com.welsalia.rensaren.data.model

/** Clears the filters that don't apply to the report's kind. */
fun ReportFilters.applicable(): ReportFilters {
    val typeScoped = kind in listOf("sales", "purchase", "gst", "all", "payments")
    val modeScoped = kind in listOf("sales", "purchase", "payments", "expenses", "all")
    val statusScoped = kind in listOf("sales", "purchase", "defaulters", "all")
    val registrationScoped = kind in listOf("sales", "purchase", "gst", "all")
    val gstScoped = kind in listOf("sales", "purchase", "gst", "all")
    // These two scopes are exclusion lists, so an unrecognised kind still keeps customers, state
    // and groups but drops types, modes, statuses, registration and GST rates.
    val customerScoped = kind !in listOf("expenses", "defaulters")
    val groupScoped = kind !in listOf("expenses", "defaulters")
    // Uses the single group only when groups is empty. For example, group " Retail " gives
    // ["retail"], and ["A", "a "] collapses to ["a"].
    val normalizedGroups = groups
        .ifEmpty { listOfNotNull(group.takeIf(String::isNotBlank)) }
        .map { it.trim().lowercase() }
        .filter(String::isNotBlank)
        .distinct()
    return copy(
        types = if (typeScoped) types else emptyList(),
        modes = if (modeScoped) modes else emptyList(),
        statuses = if (statusScoped) statuses else emptyList(),
        registration = if (registrationScoped) registration else "all",
        gstRates = if (gstScoped) gstRates else emptyList(),
        groups = if (groupScoped) normalizedGroups else emptyList(),
        includeUngrouped = includeUngrouped && groupScoped,
        customerIds = if (customerScoped) customerIds else emptyList(),
        search = "",
        state = if (customerScoped) state else "",
        dateBasis = if (kind == "defaulters") dateBasis else "added",
    )
}
