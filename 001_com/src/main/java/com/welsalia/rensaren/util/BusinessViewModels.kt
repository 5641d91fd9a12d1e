/*
 * Collects existing ViewModel instances in a private ViewModelStore so they can all be disposed
 * together by clear().
 */
package com.welsalia.rensaren.util

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.reflect.KClass

class BusinessViewModels {
    private val store = ViewModelStore()
    private var nextId = 0L

    // Registers an existing instance in the store so that clear() disposes it
    fun <T : ViewModel> track(model: T): T {
        val provider = ViewModelProvider.create(
            store = store,
            factory = object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <VM : ViewModel> create(
                    modelClass: KClass<VM>,
                    extras: CreationExtras
                ): VM = model as VM
            }
        )
        // nextId makes every key unique, so get never finds an earlier entry and always stores
        // this model through the factory.
        provider.get("business-model-${nextId++}", model::class)
        return model
    }

    fun clear() {
        // The store calls onCleared on every tracked model and empties itself; nextId is not
        // reset.
        store.clear()
    }
}
