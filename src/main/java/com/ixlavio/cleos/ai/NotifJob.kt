/*
 * Re-syncs music watching on each revision NowPlayingListener reports after the first. It hands
 * the shared handler, refs, producer, manager and session listener to a NotifJobCollector, which
 * does the posting.
 */
package com.ixlavio.cleos.ai

import android.media.session.MediaSessionManager
import android.os.Handler
import com.ixlavio.cleos.NowPlayingListener
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.drop

internal class NotifJob(
    private val handler: Handler,
    private val music: PhoneMusic,
    private val watched: Ref.ObjectRef<MutableList<PhoneMusic.Seen>>,
    private val producer: ProducerScope<NowPlaying?>,
    private val registered: Ref.BooleanRef,
    private val manager: MediaSessionManager,
    private val sessions: MediaSessionManager.OnActiveSessionsChangedListener,
) {
    suspend fun run() {
        // drop(1) skips the first value collected, so only later revisions post a sync. run
        // suspends until the flow ends or the coroutine is cancelled.
        NowPlayingListener.revisions
            .drop(1)
            .collect(
                NotifJobCollector(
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
