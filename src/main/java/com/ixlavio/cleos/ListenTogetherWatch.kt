package com.ixlavio.cleos

import com.ixlavio.cleos.ai.NowPlaying
import com.ixlavio.cleos.ai.PhoneMusic

import kotlinx.coroutines.flow.Flow

/**
 * Reference to [PhoneMusic.watch]: the flow of what the phone is currently playing.
 */
internal class ListenTogetherWatch(private val receiver: PhoneMusic) : () -> Flow<NowPlaying?> {
    /**
     * Delegates on every call; this wrapper holds no flow of its own.
     */
    override fun invoke() = receiver.watch()
}
