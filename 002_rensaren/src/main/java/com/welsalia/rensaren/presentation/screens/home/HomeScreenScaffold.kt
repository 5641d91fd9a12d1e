/*
 * Builds the home screen's Material scaffold and is itself a composable function value, built from
 * state and dependencies passed in at construction. The top bar, snackbar host and floating action
 * button come from helper functions that each receive only the values they need. The body stacks a
 * pending-approval banner, shown only for unverified users, above animated content for the
 * selected module. The drawer state, coroutine scope, navigator, module history and view models
 * are handed to several helpers, so the top bar, the button and the module content all work on the
 * same state objects.
 */
package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DrawerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import cafe.adriel.voyager.navigator.Navigator

import com.welsalia.rensaren.data.model.ProductModel
import com.welsalia.rensaren.data.repository.AuthRepository
import com.welsalia.rensaren.presentation.screens.business.BusinessUiState
import com.welsalia.rensaren.presentation.screens.business.BusinessViewModel
import com.welsalia.rensaren.util.SharedPrefs

import kotlinx.coroutines.CoroutineScope

internal class HomeScreenScaffold(
    private val selectedModule: HomeModule,
    private val sharedPrefs: SharedPrefs,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val moduleHistory: SnapshotStateList<HomeModule>,
    private val snackbarHostState: SnackbarHostState,
    private val isUserVerified: Boolean,
    private val navigator: Navigator,
    private val businessViewModel: BusinessViewModel,
    private val showApprovalDialog: MutableState<Boolean>,
    private val screen: HomeScreen,
    private val pendingMessage: String,
    private val authRepository: AuthRepository,
    private val homeViewModel: HomeViewModel,
    private val businessState: State<BusinessUiState>,
    private val homeState: State<HomeUiState>,
    private val pendingDeleteProduct: MutableState<ProductModel?>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Read in composable scope and used as the scaffold's container color, so the scaffold and
        // the inner column share one background.
        val backgroundColor = MaterialTheme.colorScheme.background
        // The paddingValues given to the content lambda are applied to the column, which keeps the
        // module content clear of the top bar and other scaffold slots.
        Scaffold(
            topBar = homeScreenTopBar(
                selectedModule = selectedModule,
                sharedPrefs = sharedPrefs,
                scope = scope,
                drawerState = drawerState,
                moduleHistory = moduleHistory
            ),
            snackbarHost = snackbarHostContent(snackbarHostState),
            floatingActionButton = floatingActionButtonContent(
                selectedModule = selectedModule,
                isUserVerified = isUserVerified,
                navigator = navigator,
                businessViewModel = businessViewModel,
                showApprovalDialog = showApprovalDialog
            ),
            containerColor = backgroundColor,
            content = { paddingValues ->
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(paddingValues)
                        .background(MaterialTheme.colorScheme.background),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The column is top-aligned and the banner comes first, so for unverified
                    // users it sits above the module content and pushes it down.
                    if (!isUserVerified) {
                        screen.PendingApprovalBanner(pendingMessage = pendingMessage)
                    }

                    // Transitions are keyed on selectedModule. During a change both the outgoing
                    // and incoming modules are passed to homeModuleContent, and the transition
                    // spec is kept across recompositions by remember.
                    AnimatedContent(
                        targetState = selectedModule,
                        transitionSpec = remember {
                            {
                                // Slide in the direction of the module order
                                val forward = targetState.ordinal > initialState.ordinal
                                // For a 1000 px wide container moving forward, the new module
                                // enters from x = 200 (1000 / 5) while the old one exits to x =
                                // -166 (integer -1000 / 6). A move backward mirrors the signs, and
                                // equal ordinals count as backward.
                                slideInHorizontally(
                                    initialOffsetX = { if (forward) it / 5 else -it / 5 },
                                ) + fadeIn() togetherWith slideOutHorizontally(
                                    targetOffsetX = { if (forward) -it / 6 else it / 6 },
                                ) + fadeOut()
                            }
                        },
                        label = "home-module",
                        content = homeModuleContent(
                            screen = screen,
                            scope = scope,
                            drawerState = drawerState,
                            navigator = navigator,
                            businessViewModel = businessViewModel,
                            sharedPrefs = sharedPrefs,
                            authRepository = authRepository,
                            homeViewModel = homeViewModel,
                            businessState = businessState,
                            homeState = homeState,
                            moduleHistory = moduleHistory,
                            pendingDeleteProduct = pendingDeleteProduct
                        )
                    )
                }
            }
        )
    }
}
