package com.ixlavio.cleos

import android.app.Application
import com.ixlavio.cleos.diagnostics.ToolDiagnostics
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.OkHttpClient

/**
 * Creates the app's long-lived parts once and hands them on. One member per line, grouped by area.
 */
class AppContainer(val application: Application) {
    // app
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CrashLogExceptionHandler(CoroutineExceptionHandler, application))
    private val http by lazy { OkHttpClient() }
    val notifier by lazy { Notifier(application) }
    val updates by lazy { Updates(application, http) }
    val toolDiagnostics by lazy { ToolDiagnostics(application) }

    // navigation requests, followed by the nav host and the main screen
    internal val opening = MutableStateFlow<Opening?>(null)
    fun openLetter(id: Long) { opening.value = Opening.Letter(id) }
}
