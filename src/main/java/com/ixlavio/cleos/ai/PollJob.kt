/*
 * Every three seconds, while the watched list is non-empty, posts a
 * MusicWatchSync.ensureRegisteredAndSync call to the handler until the scope stops being active.
 */
package com.ixlavio.cleos.ai

import android.media.session.MediaSessionManager
import android.os.Handler
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.channels.ProducerScope

internal class PollJob(
    private val watched: Ref.ObjectRef<MutableList<PhoneMusic.Seen>>,
    private val handler: Handler,
    private val music: PhoneMusic,
    private val producer: ProducerScope<NowPlaying?>,
    private val registered: Ref.BooleanRef,
    private val manager: MediaSessionManager,
    private val sessions: MediaSessionManager.OnActiveSessionsChangedListener,
) {
    suspend fun run(scope: CoroutineScope) {
        while (scope.isActive) {
            // The wait comes before the check, so the first sync is posted about 3 s after run
            // starts.
            delay(3000L)
            // Reads watched.element afresh on each pass, so a list later swapped into the ref is
            // seen. With an empty list the tick posts nothing.
            if (watched.element.isNotEmpty()) {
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
    }
}
