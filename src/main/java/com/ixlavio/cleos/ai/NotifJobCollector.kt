/*
 * Turns each revision tick into one MusicWatchSync.ensureRegisteredAndSync call posted to the
 * handler, so the sync runs on the handler's thread rather than in the collecting coroutine.
 */
package com.ixlavio.cleos.ai

import android.media.session.MediaSessionManager
import android.os.Handler
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

internal class NotifJobCollector(
    private val handler: Handler,
    private val music: PhoneMusic,
    private val watched: Ref.ObjectRef<MutableList<PhoneMusic.Seen>>,
    private val producer: ProducerScope<NowPlaying?>,
    private val registered: Ref.BooleanRef,
    private val manager: MediaSessionManager,
    private val sessions: MediaSessionManager.OnActiveSessionsChangedListener,
) : FlowCollector<Long> {
    /**
     * The tick value is ignored. emit returns right after posting, without waiting for the sync,
     * so quick ticks can queue several syncs.
     */
    override suspend fun emit(tick: Long) {
        handler.post {
            MusicWatchSync.ensureRegisteredAndSync(
                music,
                watched,
                producer,
                registered,
                manager,
                sessions,
                handler,
                false
            )
        }
    }
}
