package com.ixlavio.cleos

import android.app.Application
import kotlinx.coroutines.launch

/** The application: builds [AppContainer] once, on first use. */
class CleosApp : Application() {
    val container: AppContainer by lazy { AppContainer(this) }

    override fun onCreate() {
        super.onCreate()
        // The companions' feed visits go on from where they were.
        container.appScope.launch { container.feedVisits.start() }
    }
}
