package com.ixlavio.cleos

import android.app.Application
import androidx.room.Room
import com.ixlavio.cleos.ai.ChatClient
import com.ixlavio.cleos.ai.Calls
import com.ixlavio.cleos.ai.ChatRepository
import com.ixlavio.cleos.ai.FeedAi
import com.ixlavio.cleos.ai.FeedAmbientWaker
import com.ixlavio.cleos.ai.FeedNews
import com.ixlavio.cleos.ai.FeedVisits
import com.ixlavio.cleos.ai.GroupCalls
import com.ixlavio.cleos.ai.IncomingCalls
import com.ixlavio.cleos.ai.ImageGenerator
import com.ixlavio.cleos.ai.McpClient
import com.ixlavio.cleos.ai.OpenMeteo
import com.ixlavio.cleos.ai.RecallEngine
import com.ixlavio.cleos.ai.ToolBox
import com.ixlavio.cleos.ai.CodeImageRenderer
import com.ixlavio.cleos.ai.BrowserWebPhotos
import com.ixlavio.cleos.ai.GuardedPhoneStatus
import com.ixlavio.cleos.ai.OpenversePhotos
import com.ixlavio.cleos.ai.PhoneStatusReader
import com.ixlavio.cleos.ai.PhoneCalendar
import com.ixlavio.cleos.ai.PhoneLocation
import com.ixlavio.cleos.ai.VisitPlans
import com.ixlavio.cleos.ai.PhotoLibraries
import com.ixlavio.cleos.ai.WordPressPhotos
import com.ixlavio.cleos.ai.GroupChatRepository
import com.ixlavio.cleos.ai.recoverReady
import com.ixlavio.cleos.ai.Speaker
import com.ixlavio.cleos.ai.Transcriber
import com.ixlavio.cleos.data.Companions
import com.ixlavio.cleos.ai.Later
import com.ixlavio.cleos.ai.Letters
import com.ixlavio.cleos.ai.MemoryOrganizer
import com.ixlavio.cleos.ai.MessageTranslator
import com.ixlavio.cleos.data.Favorites
import com.ixlavio.cleos.ai.ListenTogetherInvites
import com.ixlavio.cleos.ai.ListenTogetherMonitor
import com.ixlavio.cleos.ai.Lyrics
import com.ixlavio.cleos.ai.PhoneMusic
import com.ixlavio.cleos.companion.CompanionControlHub
import com.ixlavio.cleos.data.FeedRepository
import com.ixlavio.cleos.data.HttpPermissions
import com.ixlavio.cleos.data.ImageStore
import com.ixlavio.cleos.data.MemoryStore
import com.ixlavio.cleos.data.MessageTranslations
import com.ixlavio.cleos.data.SecretStore
import com.ixlavio.cleos.data.WorldTopicSearch
import com.ixlavio.cleos.data.SettingsRepository
import com.ixlavio.cleos.data.Stickers
import com.ixlavio.cleos.data.TaPhoneProfiles
import com.ixlavio.cleos.data.BackupService
import com.ixlavio.cleos.data.Imports
import com.ixlavio.cleos.data.McpServers
import com.ixlavio.cleos.data.ModelProfiles
import com.ixlavio.cleos.data.SubscriptionService
import com.ixlavio.cleos.data.WorldActivityPool
import com.ixlavio.cleos.data.WorldAlbum
import com.ixlavio.cleos.data.db.AppDatabase
import com.ixlavio.cleos.data.db.MessageEntity
import com.ixlavio.cleos.diagnostics.ToolDiagnostics
import com.ixlavio.cleos.ai.FocusCompanionReader
import com.ixlavio.cleos.focus.FocusCompanion
import com.ixlavio.cleos.focus.FocusRepository
import com.ixlavio.cleos.ui.memory.MemoryHandoff
import java.io.File
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import com.ixlavio.cleos.network.EndpointTransport
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Creates the app's long-lived parts once and hands them on. One member per line, grouped by area.
 */
class AppContainer(val application: Application) {
    // app
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CrashLogExceptionHandler(CoroutineExceptionHandler, application))
    private val http by lazy { OkHttpClient() }
    /** For the addresses the user enters (models, speech, MCP servers): plain HTTP only where the user allowed it. */
    private val endpointHttp by lazy { EndpointTransport.clientBuilder().build() }
    val notifier by lazy { Notifier(application) }
    val updates by lazy { Updates(application, http) }
    val toolDiagnostics by lazy { ToolDiagnostics(application) }
    /** Whether the app's window is on screen (between the activity's onStart and onStop). */
    @Volatile var appVisible = false
        private set
    fun setVisible(shown: Boolean) { appVisible = shown }

    // storage
    val db by lazy { Room.databaseBuilder(application, AppDatabase::class.java, "cleos.db").build() }
    val images by lazy { ImageStore(application) }
    val secrets by lazy { SecretStore(application) }
    val settings by lazy { SettingsRepository(application) }
    val httpPermissions by lazy { HttpPermissions(secrets) }
    /** [request] to the address [base] the user entered, checked against their approval for it ([mcpId]: that MCP server's). */
    private suspend fun approved(request: Request, base: String, mcpId: String? = null): Request =
        EndpointTransport.prepare(request, base, httpPermissions.allowed(base, mcpId))

    // chat
    val chatClient by lazy { ChatClient(endpointHttp, prepare = { request, base -> approved(request, base) }, diagnostic = toolDiagnostics::record) }
    /** The conversation the chat tab shows while resumed; it gets no message notifications. */
    @Volatile var chatOnScreen: Long? = null

    // group chat
    val stickers by lazy { Stickers(application, db, images) }
    val groupChat by lazy { GroupChatRepository(db, settings, secrets, chatClient, transcriber, images, appScope, tools, speaker = speaker).also { appScope.launch { it.recoverReady() } } }

    // calls and speech
    val speaker by lazy { Speaker(endpointHttp, secrets) { request, base -> approved(request, base) } }
    val transcriber by lazy { Transcriber(endpointHttp, secrets) { request, base -> approved(request, base) } }
    val calls by lazy { Calls(application, chat, db, settings, transcriber, speaker, appScope, toolDiagnostics::record) }
    val incomingCalls: IncomingCalls by lazy { IncomingCalls(application, db, settings, notifier, calls, chat, appScope) }
    /** The session of the group call shown as a pill instead of its screen. */
    val minimizedGroupCall = MutableStateFlow<Long?>(null)
    /** Brings the running call's screen back. */
    fun showCall() { minimizedGroupCall.value = null }
    /** The companion's tools in one-to-one chats. */
    val tools: ToolBox by lazy {
        ToolBox(db, music, lyrics, settings, OpenMeteo(http), RecallEngine(application, db), later,
            GuardedPhoneStatus(PhoneStatusReader(application)) { settings.current().tools },
            PhotoLibraries(OpenversePhotos(http, "1"), WordPressPhotos(http, "1"), BrowserWebPhotos(http)) { settings.current().photoLibrary },
            { incomingCalls }, { companionHub }, feed, images, ImageGenerator(http), companions,
            clockApp = application, phoneCalendar = PhoneCalendar(application), location = PhoneLocation(application), visitPlans = VisitPlans(),
            topics = WorldTopicSearch(), keepPages = { ta, pages, now, q -> saveWebEntries(ta, pages, now, q) }, album = worldAlbum,
            codeImages = CodeImageRenderer(application), client = chatClient, secrets = secrets,
        )
    }
    val chat by lazy { ChatRepository(db, settings, secrets, chatClient, images, scope = appScope, tools = tools,
        transcriber = transcriber, speaker = speaker, groups = { groupChat }, mcp = mcp, mcpServers = mcpServers) }
    val groupCalls by lazy { GroupCalls(application, db, groupChat, chat, settings, secrets, transcriber, speaker, appScope, toolDiagnostics::record) }
    /** Shows the running group call as a pill over the app instead of its screen. */
    fun minimizeGroupCall() { minimizedGroupCall.value = groupCalls.state.value?.session }

    // feed
    val feed by lazy { FeedRepository(db, images, settings, worldActivity) { kind, ta, summary -> feedAmbient.onUserFeedEvent(kind, ta, summary) } }
    /** The companions' reactions when the user posts, likes or comments in the feed. */
    val feedAmbient by lazy { FeedAmbientWaker(db, settings, chat, secrets, notifier, appScope, showing = { it == chatOnScreen }) }
    val feedAi by lazy { FeedAi(db, settings, secrets, chatClient, FeedNews(http), feed, images) }
    val feedVisits by lazy { FeedVisits(application, db, feedAi) }

    // letters, favorites, memory, later
    val later by lazy { Later(application, db, secrets, chatClient, notifier).also { it.start() } }
    val letters by lazy { Letters(db, secrets, chatClient, later, appScope, settings) }
    val instantLetters by lazy { chat.instantLetterSender }
    val favorites by lazy { Favorites(db, settings) }
    /** Translations of chat messages by the companion's own model; the key's revision is its hash; a reply being written holds them back. */
    val translations by lazy {
        MessageTranslations(db, secrets::key, { url -> secrets.key(url).orEmpty().hashCode().toString() }, MessageTranslator(chatClient), appScope,
            { id -> chat.streaming.value[id]?.finished == false })
    }
    val memoryStore by lazy { MemoryStore(db) }
    val memoryOrganizer by lazy { MemoryOrganizer(db, memoryStore, settings, secrets, chatClient) }
    val memoryCheck by lazy { memoryOrganizer }
    val handoff by lazy { MemoryHandoff() }

    // focus
    val focus by lazy { FocusRepository(application, db) }
    val focusCompanion by lazy { FocusCompanion(db, secrets::key, secrets::key, FocusCompanionReader(chatClient), appScope) }

    // settings, backup and imports
    val modelProfiles by lazy { ModelProfiles(secrets) }
    val subscription by lazy { SubscriptionService(http, secrets, db, settings, modelProfiles, appScope) }
    val backup by lazy { BackupService(application, db, settings, images) }
    val imports by lazy { Imports(application, db) }
    val mcpServers by lazy { McpServers(secrets) }
    val mcp by lazy { McpClient(endpointHttp) { request, server -> approved(request, server.url.trim(), server.id) } }

    // the TAs' world
    val worldActivity by lazy { WorldActivityPool(application.filesDir) }

    // home, phone, todo, diary
    val companions by lazy { Companions(db, settings, secrets, images) }
    val worldAlbum by lazy {
        WorldAlbum(db, images, beforeChange = { ta, photo ->
            // A photo about to change loses the TA's looks at it.
            db.worldAlbum().looks(ta).filter { it.photoId == photo }.forEach { db.worldAlbum().deleteLook(it.id, ta) }
        }, discard = { images.delete(listOf(it)) }, settings = settings)
    }

    // companion and music
    val music by lazy { PhoneMusic(application) }
    val lyrics by lazy { Lyrics(http) }
    val companionHub: CompanionControlHub by lazy { CompanionControlHub(application, settings, db, chat, images, music, appScope).also { it.start() } }
    val listenTogetherMonitor by lazy {
        ListenTogetherMonitor(settings.settings, settings::current, music::allowed, music::now, ListenTogetherWatch(music),
            disconnectTas = { ids -> endListenTogether(ids) }, recordAutoDisconnectNote = { id, song ->
                db.messages().insert(MessageEntity(conversationId = chat.resolveConversation(null, id), role = "user",
                    content = ListenTogetherInvites.playerClosedModelNotice(song), createdAt = System.currentTimeMillis()))
            }, scope = appScope).also { it.start() }
    }
    /** Turns listen-together off for the TAs in [ids]; the ones it was on for. */
    private suspend fun endListenTogether(ids: Set<Long>): Set<Long> {
        var ended = emptySet<Long>()
        settings.update { s ->
            ended = ids.filter { TaPhoneProfiles.forTa(s.taPhones, it).listenTogetherActive }.toSet()
            s.copy(taPhones = s.taPhones.mapValues { (key, p) -> if (key.toLongOrNull() in ended) p.copy(listenTogetherActive = false) else p })
        }
        return ended
    }

    // diary
    fun attachmentFile(name: String): File = images.file(name)

    // navigation requests, followed by the nav host and the main screen
    internal val opening = MutableStateFlow<Opening?>(null)
    fun openLetter(id: Long) { opening.value = Opening.Letter(id) }
    /** Makes [id] (and its companion) the current chat and brings the chat tab up. */
    fun openConversation(id: Long) = chat.switchConversation(id) { opening.value = Opening.Chat(id) }
}
