package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.welsalia.rensaren.presentation.screens.business.BusinessUiState
import com.welsalia.rensaren.presentation.screens.business.BusinessViewModel
import com.welsalia.rensaren.util.SharedPrefs
import org.koin.compose.koinInject

/** The demand queue; users who may manage operations also get the form to record a demand. */
@Composable
internal fun HomeScreen.DemandContent(state: BusinessUiState, businessViewModel: BusinessViewModel) {
    val sharedPrefs: SharedPrefs = koinInject()
    MobileDemandContent(
        state = state,
        canManage = sharedPrefs.can("operations.manage"),
        onCreate = remember(businessViewModel) { businessViewModel::createDemand },
    )
}
