package com.ixlavio.cleos.ai

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.MediaMetadata
import android.media.Rating
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.app.SearchManager
import android.provider.MediaStore
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import com.ixlavio.cleos.NowPlayingListener
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.launch

/**
 * What the phone plays: the media sessions of the tracked players ([MusicApps]), read through the
 * notification-listener access of [NowPlayingListener]; playback control and opening a song.
 */
class PhoneMusic(private val context: Context) : MusicSource {
    /** A followed session and the callback registered on it. */
    class Seen(val controller: MediaController, val callback: MediaController.Callback)

    internal val component = ComponentName(context, NowPlayingListener::class.java)
    private val manager get() = context.getSystemService(MediaSessionManager::class.java)
    private val ticks = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /** Ticks of [refresh]: every open watch re-syncs on each. */
    val refreshTicks: Flow<Unit> = ticks

    override fun allowed(): Boolean = allowed(context)

    override fun refresh() {
        ticks.tryEmit(Unit)
    }

    /** The active sessions of tracked players, or none without access. */
    internal fun controllers(manager: MediaSessionManager?): List<MediaController> =
        runCatching { manager?.getActiveSessions(component) }.getOrNull().orEmpty()
            .filter { MusicApps.counts(it.packageName) || (trying && it.packageName == TEST_PLAYER) }

    override fun now(): NowPlaying? = if (allowed()) pick(controllers(manager)) else null

    /** The session that plays now (else the first still alive) as a snapshot. */
    internal fun pick(controllers: List<MediaController>): NowPlaying? {
        val alive = controllers.filter {
            MusicSessionPolicy.isSessionAlive(
                it.packageName, it.playbackState?.state, NowPlayingListener.bound.value,
                NowPlayingListener.activeMusicPackages.value, NowPlayingListener.recentlyRemovedAt(it.packageName),
            )
        }
        val c = alive.firstOrNull { MusicSessionPolicy.isActivelyPlaying(it.playbackState?.state) }
            ?: alive.firstOrNull() ?: return null
        val md = c.metadata ?: return null
        val title = md.getString(MediaMetadata.METADATA_KEY_TITLE)?.trim().orEmpty()
        if (title.isEmpty()) return null
        val state = c.playbackState
        val player = PlayerLyrics.parse(md.getString(PlayerLyrics.KEY) ?: c.extras?.getString(PlayerLyrics.KEY))
        val rating = md.getRating(MediaMetadata.METADATA_KEY_USER_RATING)
        return NowPlaying(
            player = c.packageName,
            title = title,
            artist = (md.getString(MediaMetadata.METADATA_KEY_ARTIST) ?: md.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST)).orEmpty().trim(),
            album = md.getString(MediaMetadata.METADATA_KEY_ALBUM).orEmpty().trim(),
            durationMs = md.getLong(MediaMetadata.METADATA_KEY_DURATION),
            positionMs = state?.position ?: 0L,
            at = state?.lastPositionUpdateTime?.takeIf { it > 0L } ?: SystemClock.elapsedRealtime(),
            playing = state?.state == android.media.session.PlaybackState.STATE_PLAYING,
            speed = state?.playbackSpeed?.takeIf { it > 0f } ?: 1.0f,
            art = md.getBitmap(MediaMetadata.METADATA_KEY_ART) ?: md.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART),
            words = player?.words,
            playerLiked = rating?.takeIf { it.ratingStyle == Rating.RATING_HEART && it.isRated }?.hasHeart(),
            transitional = MusicSessionPolicy.isTransitional(state?.state),
        )
    }

    /** Snapshots whenever a followed session changes, the listener sees playback, or [refresh] ticks. */
    override fun watch(): Flow<NowPlaying?> = callbackFlow {
        val manager = manager
        if (manager == null) {
            send(null)
            awaitClose { }
            return@callbackFlow
        }
        val handler = Handler(Looper.getMainLooper())
        val watched = Ref.ObjectRef<MutableList<Seen>>().apply { element = mutableListOf() }
        val registered = Ref.BooleanRef()
        lateinit var sessions: MediaSessionManager.OnActiveSessionsChangedListener
        sessions = MediaSessionManager.OnActiveSessionsChangedListener {
            MusicWatchSync.ensureRegisteredAndSync(this@PhoneMusic, watched, this, registered, manager, sessions, handler, false)
        }
        handler.post { MusicWatchSync.ensureRegisteredAndSync(this@PhoneMusic, watched, this, registered, manager, sessions, handler, true) }
        launch { NotifJob(handler, this@PhoneMusic, watched, this@callbackFlow, registered, manager, sessions).run() }
        launch { PollJob(watched, handler, this@PhoneMusic, this@callbackFlow, registered, manager, sessions).run(this) }
        launch { RefreshJob(this@PhoneMusic, handler, watched, this@callbackFlow, registered, manager, sessions).run() }
        awaitClose {
            handler.post {
                if (registered.element) runCatching { manager.removeOnActiveSessionsChangedListener(sessions) }
                MusicWatchSync.unwatch(watched)
            }
        }
    }.conflate()

    override fun control(action: MusicAction) {
        if (!allowed()) throw ToolFailure("没有通知使用权，读不到播放器。", "没有音乐权限")
        val controllers = controllers(manager)
        val c = controllers.firstOrNull { MusicSessionPolicy.isActivelyPlaying(it.playbackState?.state) }
            ?: controllers.firstOrNull { MusicSessionPolicy.isAliveState(it.playbackState?.state) }
            ?: throw ToolFailure("现在没有正在放歌的播放器。", "没有播放器")
        when (action) {
            MusicAction.Pause -> c.transportControls.pause()
            MusicAction.Play -> c.transportControls.play()
            MusicAction.Next -> c.transportControls.skipToNext()
            MusicAction.Previous -> c.transportControls.skipToPrevious()
        }
    }

    override fun seekTo(positionMs: Long): Boolean {
        val c = controllers(manager).firstOrNull { MusicSessionPolicy.isAliveState(it.playbackState?.state) } ?: return false
        c.transportControls.seekTo(positionMs.coerceAtLeast(0L))
        return true
    }

    /**
     * Opens [song] in a player: the player now in use (else the first installed one) is asked to
     * play it from a search; a player that takes no search gets the name on the clipboard. A blank
     * song only opens the player.
     */
    override fun openSong(song: String, artist: String): OpenSongResult {
        val pm = context.packageManager
        val inUse = controllers(manager).map { it.packageName }
        val player = (inUse + MusicApps.players).firstOrNull { pm.getLaunchIntentForPackage(it) != null }
            ?: return OpenSongResult.NoPlayerFound
        if (song.isBlank()) {
            return if (start(pm.getLaunchIntentForPackage(player))) OpenSongResult.OpenedPlayer else OpenSongResult.NoPlayerFound
        }
        val query = listOf(song, artist).filter { it.isNotBlank() }.joinToString(" ")
        val search = Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH).setPackage(player)
            .putExtra(SearchManager.QUERY, query)
            .putExtra(MediaStore.EXTRA_MEDIA_FOCUS, MediaStore.Audio.Media.ENTRY_CONTENT_TYPE)
            .putExtra(MediaStore.EXTRA_MEDIA_TITLE, song)
            .putExtra(MediaStore.EXTRA_MEDIA_ARTIST, artist)
        if (search.resolveActivity(pm) != null && start(search)) return OpenSongResult.LaunchedPlayerSearch
        context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("song", query))
        return if (start(pm.getLaunchIntentForPackage(player))) OpenSongResult.CopiedAndOpenedPlayer else OpenSongResult.NoPlayerFound
    }

    private fun start(intent: Intent?): Boolean = intent != null &&
        runCatching { context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }.isSuccess

    /** Whether the test player counts: in debuggable builds only, as in [NowPlayingListener]. */
    private val trying: Boolean by lazy {
        (context.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }

    companion object {
        private const val TEST_PLAYER = "com.ixlavio.testplayer"

        /** Whether the user gave this app notification access, which media sessions need. */
        fun allowed(context: Context): Boolean =
            context.packageName in NotificationManagerCompat.getEnabledListenerPackages(context)

        /** The system page where notification access is granted. */
        fun accessIntent(context: Context): Intent =
            Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
