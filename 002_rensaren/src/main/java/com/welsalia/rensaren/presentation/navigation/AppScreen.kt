/*
 * Builds the defaulter detail destination from a defaulter id.
 */
package com.welsalia.rensaren.presentation.navigation

import com.welsalia.rensaren.presentation.screens.defaulter.DefaulterDetailScreen

fun defaulterDetailDestination(id: String) = DefaulterDetailScreen(id)
