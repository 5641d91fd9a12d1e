package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import cafe.adriel.voyager.navigator.Navigator

import com.welsalia.rensaren.presentation.screens.business.BusinessViewModel

/**
 * Function object for openCustomerProfile that holds the navigation state, so callers only pass
 * the customer id as p1.
 */
internal class OpenCustomerProfileRef(
    private val navigator: Navigator,
    private val homeScreen: HomeScreen,
    private val moduleHistory: SnapshotStateList<HomeModule>,
    private val businessViewModel: BusinessViewModel,
    private val statementReturnCustomerId: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(p1: String) {
        openCustomerProfile(
            navigator,
            homeScreen,
            moduleHistory,
            businessViewModel,
            statementReturnCustomerId,
            p1,
        )
    }
}
