package com.ixlavio.cleos

import android.app.Application
import androidx.room.Room
import com.ixlavio.cleos.ai.ChatClient
import com.ixlavio.cleos.ai.ChatRepository
import com.ixlavio.cleos.ai.FeedAi
import com.ixlavio.cleos.ai.FeedNews
import com.ixlavio.cleos.ai.FeedVisits
import com.ixlavio.cleos.data.FeedRepository
import com.ixlavio.cleos.data.HttpPermissions
import com.ixlavio.cleos.data.ImageStore
import com.ixlavio.cleos.data.SecretStore
import com.ixlavio.cleos.data.SettingsRepository
import com.ixlavio.cleos.data.WorldActivityPool
import com.ixlavio.cleos.data.db.AppDatabase
import com.ixlavio.cleos.diagnostics.ToolDiagnostics
import java.io.File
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

    // storage
    val db by lazy { Room.databaseBuilder(application, AppDatabase::class.java, "cleos.db").build() }
    val images by lazy { ImageStore(application) }
    val secrets by lazy { SecretStore(application) }
    val settings by lazy { SettingsRepository(application) }
    val httpPermissions by lazy { HttpPermissions(secrets) }

    // chat
    val chatClient by lazy { ChatClient(http, diagnostic = toolDiagnostics::record) }
    val chat by lazy { ChatRepository(db, settings, secrets, chatClient, images, scope = appScope) }

    // feed
    val feed by lazy { FeedRepository(db, images, settings, worldActivity) }
    val feedAi by lazy { FeedAi(db, settings, secrets, chatClient, FeedNews(http), feed, images) }
    val feedVisits by lazy { FeedVisits(application, db, feedAi) }

    // the TAs' world
    val worldActivity by lazy { WorldActivityPool(application.filesDir) }

    // diary
    fun attachmentFile(name: String): File = images.file(name)

    // navigation requests, followed by the nav host and the main screen
    internal val opening = MutableStateFlow<Opening?>(null)
    fun openLetter(id: Long) { opening.value = Opening.Letter(id) }
}
