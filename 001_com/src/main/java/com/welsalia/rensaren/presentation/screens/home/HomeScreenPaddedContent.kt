/*
 * Lays out the home screen body inside the scaffold padding: a pending-approval banner, a
 * read-only subscription banner, then the selected home module shown through AnimatedContent. All
 * state, view models and state holders come in through the constructor and go unchanged to
 * HomeModuleContent, which renders each module. The switch between modules is animated based on
 * the mobile and reducedMotion flags. On wider layouts the direction also follows the ordinal
 * order of the old and new module.
 */
package com.welsalia.rensaren.presentation.screens.home

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DrawerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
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

/**
 * Every constructor value is a val captured per instance, so the composable only sees a new
 * selectedModule or flag through a new instance.
 */
internal class HomeScreenPaddedContent(
    private val isUserVerified: Boolean,
    private val screen: HomeScreen,
    private val pendingMessage: String,
    private val sharedPrefs: SharedPrefs,
    private val selectedModule: HomeModule,
    private val mobile: Boolean,
    private val reducedMotion: Boolean,
    private val navigator: Navigator,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val businessViewModel: BusinessViewModel,
    private val moduleHistory: SnapshotStateList<HomeModule>,
    private val customerListStateHolder: SaveableStateHolder,
    private val statementReturnCustomerId: MutableState<String?>,
    private val homeViewModel: HomeViewModel,
    private val reportStateHolder: SaveableStateHolder,
    private val authRepository: AuthRepository,
    private val businessState: State<BusinessUiState>,
    private val homeState: State<HomeUiState>,
    private val pendingDeleteProduct: MutableState<ProductModel?>,
    private val showApprovalDialog: MutableState<Boolean>,
    private val logoSaving: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        // Padding is applied before background, so the background colour covers only the area
        // inside the scaffold padding.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .background(MaterialTheme.colorScheme.background),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Both banners sit above the animated area, so they stay fixed while modules switch.
            if (!isUserVerified) screen.PendingApprovalBanner(pendingMessage)
            // This flag is read on each recomposition of this call, and the banner shows only
            // while it is true.
            if (sharedPrefs.subscriptionReadOnly) {
                Surface(
                    color = MaterialTheme.colorScheme.secondaryContainer,
                    content = { SubscriptionReadOnlyBanner(sharedPrefs, navigator)() }
                )
            }
            // Mobile cross-fades between modules; wider layouts slide in the direction of navigation.
            val contentTransform = remember<AnimatedContentTransitionScope<HomeModule>.() -> ContentTransform>(
                mobile, reducedMotion
            ) {
                {
                    if (mobile) {
                        // A zero-millisecond tween finishes the fade at once, so reduced motion
                        // swaps modules with no visible animation.
                        val duration = if (reducedMotion) 0 else 210
                        fadeIn(animationSpec = tween(duration)) togetherWith
                                fadeOut(animationSpec = tween(duration))
                    } else {
                        // A higher ordinal counts as forward; an equal or lower ordinal counts as
                        // backward.
                        val forward = targetState.ordinal > initialState.ordinal
                        // Offsets are fractions of the content width. For content 1000 px wide
                        // moving forward, the new module starts 200 px to the right and the old
                        // one leaves toward -166 px (integer division). Backward mirrors both
                        // signs.
                        slideInHorizontally(
                            initialOffsetX = { if (forward) it / 5 else -it / 5 },
                        ) + fadeIn() togetherWith
                                slideOutHorizontally(
                                    targetOffsetX = { if (forward) -it / 6 else it / 6 },
                                ) + fadeOut()
                    }
                }
            }
            // Renders the lambda's module argument rather than selectedModule, so the outgoing
            // content keeps showing its own module while the transition runs.
            AnimatedContent(
                targetState = selectedModule,
                transitionSpec = contentTransform,
                label = "home-module",
            ) { module ->
                HomeModuleContent(
                    screen, sharedPrefs, scope, drawerState, businessViewModel, moduleHistory,
                    navigator, customerListStateHolder, isUserVerified, statementReturnCustomerId,
                    homeViewModel, reportStateHolder, authRepository, businessState, homeState,
                    pendingDeleteProduct, showApprovalDialog, logoSaving
                )(this, module)
            }
        }
    }
}
