/*
 * Posts one MusicWatchSync.ensureRegisteredAndSync call to the handler per refresh tick, so the
 * sync runs on the handler's thread.
 */
package com.ixlavio.cleos.ai

import android.media.session.MediaSessionManager
import android.os.Handler
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

internal class RefreshJobCollector(
    private val handler: Handler,
    private val music: PhoneMusic,
    private val watched: Ref.ObjectRef<MutableList<PhoneMusic.Seen>>,
    private val producer: ProducerScope<NowPlaying?>,
    private val registered: Ref.BooleanRef,
    private val manager: MediaSessionManager,
    private val sessions: MediaSessionManager.OnActiveSessionsChangedListener,
) : FlowCollector<Unit> {
    /**
     * The Unit tick carries no data. emit returns once the runnable is queued, not after the sync
     * finishes, so back-to-back ticks queue one sync each.
     */
    override suspend fun emit(tick: Unit) {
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
