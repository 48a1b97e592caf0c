/*
 * Re-syncs music watching for every value of music.refreshTicks. It passes the shared handler,
 * refs, producer, manager and session listener to a RefreshJobCollector, which posts each sync to
 * the handler.
 */
package com.ixlavio.cleos.ai

import android.media.session.MediaSessionManager
import android.os.Handler
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.ProducerScope

internal class RefreshJob(
    private val music: PhoneMusic,
    private val handler: Handler,
    private val watched: Ref.ObjectRef<MutableList<PhoneMusic.Seen>>,
    private val producer: ProducerScope<NowPlaying?>,
    private val registered: Ref.BooleanRef,
    private val manager: MediaSessionManager,
    private val sessions: MediaSessionManager.OnActiveSessionsChangedListener,
) {
    // Any watch refresh tick -> re-sync.
    suspend fun run() {
        // Nothing is dropped here, so the very first tick already triggers a sync. The call
        // suspends until the flow ends or is cancelled.
        music.refreshTicks.collect(
            RefreshJobCollector(
                handler = handler,
                music = music,
                watched = watched,
                producer = producer,
                registered = registered,
                manager = manager,
                sessions = sessions,
            ),
        )
    }
}
