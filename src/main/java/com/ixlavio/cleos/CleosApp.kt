package com.ixlavio.cleos

import android.app.Application

/** The application: builds [AppContainer] once, on first use. */
class CleosApp : Application() {
    val container: AppContainer by lazy { AppContainer(this) }
}
