package com.ixlavio.cleos.ai

import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.media.MediaMetadata
import android.os.Handler
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.ProducerScope

/** One sync step of [PhoneMusic.watch], run on the watch's handler thread. */
internal object MusicWatchSync {
    /**
     * Registers the active-sessions listener once, follows the tracked players' sessions (a
     * callback on each) and sends the current now-playing snapshot. [initial] is the first sync
     * of a watch.
     */
    fun ensureRegisteredAndSync(
        music: PhoneMusic,
        watched: Ref.ObjectRef<MutableList<PhoneMusic.Seen>>,
        producer: ProducerScope<NowPlaying?>,
        registered: Ref.BooleanRef,
        manager: MediaSessionManager,
        sessions: MediaSessionManager.OnActiveSessionsChangedListener,
        handler: Handler,
        initial: Boolean,
    ) {
        if (!music.allowed()) {
            // Without notification access no session can be read: forget what was watched.
            unwatch(watched)
            producer.trySend(null)
            return
        }
        if (!registered.element) {
            registered.element = runCatching {
                manager.addOnActiveSessionsChangedListener(sessions, music.component, handler)
            }.isSuccess
        }
        val controllers = music.controllers(manager)
        val tokens = controllers.map { it.sessionToken }
        // Sessions gone from the active list lose their callback; new ones get one.
        watched.element.filter { it.controller.sessionToken !in tokens }.forEach {
            it.controller.unregisterCallback(it.callback)
            watched.element.remove(it)
        }
        for (controller in controllers) {
            if (watched.element.any { it.controller.sessionToken == controller.sessionToken }) continue
            val callback = object : MediaController.Callback() {
                override fun onPlaybackStateChanged(state: PlaybackState?) = sync()
                override fun onMetadataChanged(metadata: MediaMetadata?) = sync()
                override fun onSessionDestroyed() = sync()
                private fun sync() {
                    handler.post {
                        ensureRegisteredAndSync(music, watched, producer, registered, manager, sessions, handler, false)
                    }
                }
            }
            controller.registerCallback(callback, handler)
            watched.element.add(PhoneMusic.Seen(controller, callback))
        }
        producer.trySend(music.pick(controllers))
    }

    fun unwatch(watched: Ref.ObjectRef<MutableList<PhoneMusic.Seen>>) {
        watched.element.forEach { runCatching { it.controller.unregisterCallback(it.callback) } }
        watched.element.clear()
    }
}
