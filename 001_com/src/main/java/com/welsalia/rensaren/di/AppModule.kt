/*
 * Wires the app's dependencies with Koin in two modules. The first registers persistent settings,
 * preferences, business context and session manager as lazy singletons. The second takes
 * already-built instances of those, registers them unchanged, and builds one shared HTTP client,
 * the API classes, the repositories and the screen view models on top of them. Each view model is
 * passed through `models.track` before it is handed out.
 */
package com.welsalia.rensaren.di

import com.welsalia.rensaren.data.remote.AuthApi
import com.welsalia.rensaren.data.remote.BusinessApi
import com.welsalia.rensaren.data.remote.BusinessesApi
import com.welsalia.rensaren.data.remote.DefaulterApi
import com.welsalia.rensaren.data.remote.PaymentApi
import com.welsalia.rensaren.data.remote.ReportsApi
import com.welsalia.rensaren.data.remote.SessionApi
import com.welsalia.rensaren.data.remote.createHttpClient
import com.welsalia.rensaren.data.repository.AuthRepository
import com.welsalia.rensaren.data.repository.BusinessRepository
import com.welsalia.rensaren.data.repository.DefaulterRepository
import com.welsalia.rensaren.presentation.screens.auth.ForgotPasswordViewModel
import com.welsalia.rensaren.presentation.screens.auth.LoginViewModel
import com.welsalia.rensaren.presentation.screens.auth.RegisterViewModel
import com.welsalia.rensaren.presentation.screens.business.BillDetailViewModel
import com.welsalia.rensaren.presentation.screens.business.BusinessViewModel
import com.welsalia.rensaren.presentation.screens.defaulter.AddDefaulterViewModel
import com.welsalia.rensaren.presentation.screens.defaulter.DefaulterDetailViewModel
import com.welsalia.rensaren.presentation.screens.home.HomeViewModel
import com.welsalia.rensaren.presentation.screens.search.SearchViewModel
import com.welsalia.rensaren.presentation.screens.sessions.SessionsViewModel
import com.welsalia.rensaren.util.BusinessContext
import com.welsalia.rensaren.util.BusinessViewModels
import com.welsalia.rensaren.util.SessionManager
import com.welsalia.rensaren.util.SharedPrefs
import com.welsalia.rensaren.util.TransactionChanges
import com.russhwolf.settings.Settings
import io.ktor.client.HttpClient
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * Each `single` is built once, on its first lookup, and `get()` resolves its arguments by type.
 * For example, `SharedPrefs` receives the `Settings` instance registered just above.
 */
val appModule: Module = module {
    single { Settings() }
    single { SharedPrefs(get()) }
    single { BusinessContext(get()) }
    single { SessionManager(get(), get()) }
}

/**
 * The four arguments are registered as they are, so everything in this module shares those exact
 * objects instead of building new ones.
 */
fun businessModule(
    prefs: SharedPrefs,
    context: BusinessContext,
    sessions: SessionManager,
    models: BusinessViewModels,
): Module = module {
    single { prefs }
    single { context }
    single { sessions }
    single { TransactionChanges() }
    // This single client is shared by all seven API classes below.
    single<HttpClient> { createHttpClient(get(), get(), get()) }
    single { AuthApi(get()) }
    single { BusinessesApi(get()) }
    single { DefaulterApi(get()) }
    single { PaymentApi(get()) }
    single { BusinessApi(get()) }
    single { SessionApi(get()) }
    single { ReportsApi(get()) }
    single { AuthRepository(get(), get(), get()) }
    single { DefaulterRepository(get(), get()) }
    single { BusinessRepository(get()) }
    // `factory` builds a new view model on each injection, and each one is tracked before it is
    // returned.
    factory { models.track(LoginViewModel(get())) }
    factory { models.track(RegisterViewModel(get())) }
    factory { models.track(ForgotPasswordViewModel(get())) }
    // `tempToken` is destructured from the parameters passed at the injection site; for example,
    // `parametersOf(null)` gives `null`.
    factory { (tempToken: String?) -> models.track(SessionsViewModel(get(), tempToken)) }
    factory { models.track(HomeViewModel(get(), get())) }
    factory { models.track(BusinessViewModel(get(), get(), get())) }
    factory { (billId: String) -> models.track(BillDetailViewModel(get(), billId)) }
    factory { models.track(AddDefaulterViewModel(get())) }
    factory { (defaulterId: String) -> models.track(DefaulterDetailViewModel(get(), defaulterId)) }
    // Unlike the other view models, this one is a `single`, so one tracked instance is reused for
    // every request.
    single { models.track(SearchViewModel(get())) }
}
