package com.ixlavio.cleos.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.CleosApp

/** Pull the process-wide container off the application. */
@Composable
fun appContainer(): AppContainer = (LocalContext.current.applicationContext as CleosApp).container

/**
 * A ViewModel built from the container, scoped to the current
 * ViewModelStoreOwner; throws when no owner is provided.
 */
@Composable
inline fun <reified VM : ViewModel> appViewModel(
    key: String? = null,
    crossinline create: (AppContainer) -> VM,
): VM {
    val c = appContainer()
    // The factory is rebuilt on each composition, but viewModel only calls it when the owner has
    // no instance for this key, so create runs once per owner and key.
    val factory = viewModelFactory { initializer { create(c) } }
    val owner = checkNotNull(LocalViewModelStoreOwner.current) {
        "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"
    }
    // With a null key, instances are keyed by class, so calls for the same type share one
    // ViewModel.
    return viewModel(
        viewModelStoreOwner = owner,
        key = key,
        factory = factory,
    )
}
