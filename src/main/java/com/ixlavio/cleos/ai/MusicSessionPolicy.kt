/*
 * Decides from a PlaybackState code and notification signals whether a music session still counts
 * as alive. isSessionAlive first checks isAliveState, then isActivelyPlaying, and consults the
 * listener and notification inputs only for a paused session.
 */
package com.ixlavio.cleos.ai

import android.media.session.PlaybackState

/**
 * 播放会话是否仍存活的判定（纯函数）。
 */
object MusicSessionPolicy {

    /**
     * 会话仍存活：
     * - 状态既不在进行态也不是暂停 → 已结束；
     * - 进行态 → 存活；
     * - 暂停时：未绑定通知监听、该包仍有音乐通知、或通知没有被移除过 → 存活。
     */
    fun isSessionAlive(
        packageName: String,
        playbackState: Int?,
        listenerBound: Boolean,
        activeMusicNotifPackages: Set<String>,
        notifRemovedAt: Long?,
    ): Boolean {
        // Null or any code outside the active set and PAUSED ends the session here.
        if (!isAliveState(playbackState)) return false
        if (isActivelyPlaying(playbackState)) return true
        // Reached only when paused: with the listener bound, the package absent from the set and
        // notifRemovedAt = 1000 this gives false, while notifRemovedAt null keeps it alive.
        return !listenerBound || packageName in activeMusicNotifPackages || notifRemovedAt == null
    }

    /**
     * PlaybackState 值是否属于进行态（播放、缓冲、连接、快进快退、切歌）。
     */
    fun isActivelyPlaying(state: Int?): Boolean =
        state == PlaybackState.STATE_PLAYING ||
            state == PlaybackState.STATE_BUFFERING ||
            state == PlaybackState.STATE_CONNECTING ||
            state == PlaybackState.STATE_FAST_FORWARDING ||
            state == PlaybackState.STATE_REWINDING ||
            state == PlaybackState.STATE_SKIPPING_TO_NEXT ||
            state == PlaybackState.STATE_SKIPPING_TO_PREVIOUS ||
            state == PlaybackState.STATE_SKIPPING_TO_QUEUE_ITEM

    /**
     * 进行态中除 STATE_PLAYING 以外的过渡状态。
     */
    fun isTransitional(state: Int?): Boolean =
        isActivelyPlaying(state) && state != PlaybackState.STATE_PLAYING

    /** 进行态或暂停。 */
    fun isAliveState(state: Int?): Boolean =
        isActivelyPlaying(state) || state == PlaybackState.STATE_PAUSED
}
