package com.ixlavio.cleos

import android.content.ComponentName
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Looper
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.ixlavio.cleos.ai.ListenTogetherInvite
import com.ixlavio.cleos.ai.ListenTogetherInvites
import com.ixlavio.cleos.ai.NowPlaying
import com.ixlavio.cleos.ai.ToolBox
import com.ixlavio.cleos.ai.ToolCall
import com.ixlavio.cleos.ai.ToolFailure
import com.ixlavio.cleos.ai.ToolGroup
import com.ixlavio.cleos.data.AppSettings
import com.ixlavio.cleos.data.CompanionControlConfig
import com.ixlavio.cleos.data.TaPhoneProfiles
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.data.db.MessageEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import java.time.Duration

/** Now-playing music, listen together and the companion hub, through the real container. */
@RunWith(RobolectricTestRunner::class)
class CompanionMusicTest {
    /** WorkManager, which the app's startup provider initializes on a device (the container's Later schedules through it). */
    @Before
    fun startWorkManager() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        androidx.startup.AppInitializer.getInstance(context).initializeComponent(androidx.work.WorkManagerInitializer::class.java)
    }

    private val app: CleosApp = ApplicationProvider.getApplicationContext()
    private val c = app.container

    /** Notification access granted and a NetEase session playing [title]. */
    private fun playing(title: String): MediaController {
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            ComponentName(app, NowPlayingListener::class.java).flattenToString())
        val controller = MediaSession(app, "player").controller
        shadowOf(controller).setPackageName("com.netease.cloudmusic")
        shadowOf(controller).setMetadata(song(title))
        shadowOf(controller).setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 30_000, 1f).build())
        shadowOf(app.getSystemService(MediaSessionManager::class.java)).addController(controller)
        return controller
    }

    private fun song(title: String) = MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title)
        .putString(MediaMetadata.METADATA_KEY_ARTIST, "周杰伦").putLong(MediaMetadata.METADATA_KEY_DURATION, 269_000).build()

    /** Runs the main looper until [done] holds (at most [ms]). */
    private fun until(ms: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        assertTrue(done())
    }

    @Test
    fun mediaUpdateBecomesTheCurrentSongAndCanBeLiked() = runBlocking {
        val controller = playing("晴天")
        val seen = mutableListOf<NowPlaying?>()
        val watch = CoroutineScope(Dispatchers.Unconfined).launch { c.music.watch().collect { seen += it } }
        until { seen.lastOrNull()?.title == "晴天" }
        shadowOf(controller).setMetadata(song("七里香"))
        shadowOf(controller).executeOnMetadataChanged(song("七里香"))
        until { seen.lastOrNull()?.title == "七里香" }
        watch.cancel()
        assertEquals("七里香", c.music.now()?.title)

        val tools = ToolBox(c.db, music = c.music, lyrics = c.lyrics, settingsStore = c.settings, companionHub = { c.companionHub })
        tools.run(ToolCall("1", "music", """{"action":"like","note":"好听"}"""), AppSettings(tools = setOf(ToolGroup.Music)), 1, 7)
        val liked = TaPhoneProfiles.forTa(c.settings.current().taPhones, 7).likedSongs.single()
        assertEquals("七里香" to "周杰伦", liked.title to liked.artist)
    }

    private fun listening(ta: Long) = runBlocking { TaPhoneProfiles.forTa(c.settings.current().taPhones, ta).listenTogetherActive }

    @Test
    fun acceptedInviteStartsListeningUntilThePlayerCloses() = runBlocking {
        val controller = playing("晴天")
        val ta = c.db.companions().insert(CompanionEntity(name = "Cleo", apiBaseUrl = "", apiModel = "", createdAt = 0))
        val conv = c.chat.newConversation(ta)
        val invite = c.db.messages().insert(MessageEntity(conversationId = conv, role = ListenTogetherInvites.MESSAGE_ROLE,
            content = ListenTogetherInvites.encode(ListenTogetherInvite(song = "晴天")), createdAt = 1))
        c.settings.update { it.copy(tools = it.tools + ToolGroup.Music) }
        assertNotNull(c.answerListenTogetherInvite(invite, accept = true))
        until { listening(ta) }
        assertEquals(null, c.answerListenTogetherInvite(invite, accept = true))

        // The player goes away: after the 3 s exit grace listening ends.
        shadowOf(app.getSystemService(MediaSessionManager::class.java)).clearControllers()
        shadowOf(controller).executeOnSessionDestroyed()
        c.music.refresh()
        until(15_000) { !listening(ta) }
    }

    @Test
    fun hubGlancesAtGuardedAppsWithinItsRules() = runBlocking {
        val hub = c.companionHub
        val video = "com.ss.android.ugc.aweme"
        val cfg = CompanionControlConfig(masterEnabled = true, guardedApps = setOf(video, "com.eg.android.AlipayGphone", "tv.danmaku.bili"),
            exemptApps = setOf("tv.danmaku.bili"))
        c.settings.update { it.copy(companionControl = cfg) }
        until { hub.cachedConfig == cfg }
        hub.onAppForegroundChanged(true)
        // Never a sensitive (payment) or exempt app; a guarded one once per cooldown window.
        assertFalse(hub.onForegroundPackage("com.eg.android.AlipayGphone"))
        assertFalse(hub.onForegroundPackage("tv.danmaku.bili"))
        assertTrue(hub.onForegroundPackage(video))
        until { hub.overlayController.eyeBanner.value != null }
        assertFalse(hub.onForegroundPackage(video))
    }

    @Test
    fun aSecondLockOverlayEndsTheFirstSoItsCountdownCannotEndTheSecond() {
        ShadowSettings.setCanDrawOverlays(true)
        val overlay = c.companionHub.overlayController
        val ended = mutableListOf<String>()
        assertTrue(overlay.showLockOverlay("Cleo", "先放下手机", 1, true, null) { ended += "first" })
        assertTrue(overlay.showLockOverlay("Cleo", "再放一会儿", 2, true, null) { ended += "second" })
        val audio = shadowOf(app.getSystemService(android.media.AudioManager::class.java))
        val secondPause = audio.lastAudioFocusRequest.audioFocusRequest
        assertEquals(listOf("first"), ended)
        // A minute on, the first lock's time is up; the second lock and its audio pause go on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertEquals(listOf("first"), ended)
        assertTrue(audio.lastAbandonedAudioFocusRequest !== secondPause)
    }

    @Test
    fun deviceActionTheSettingsForbidIsRefused() = runBlocking {
        val tools = ToolBox(c.db, music = c.music, lyrics = c.lyrics, settingsStore = c.settings, companionHub = { c.companionHub })
        val allowed = AppSettings(companionControl = CompanionControlConfig(masterEnabled = true, appLauncherEnabled = true))
        val call = ToolCall("1", "user_device", """{"action":"vibrate","pattern":"knock"}""")
        val refused = runCatching { tools.run(call, allowed.copy(companionControl = allowed.companionControl.copy(hapticFeedbackEnabled = false)), 1, 7) }
        assertTrue((refused.exceptionOrNull() as ToolFailure).message!!.contains("没有执行"))
        val launch = ToolCall("2", "user_device", """{"action":"launch_app","app":"com.eg.android.AlipayGphone"}""")
        assertTrue(tools.run(launch, allowed, 1, 7).result.contains("禁止"))
    }
}
