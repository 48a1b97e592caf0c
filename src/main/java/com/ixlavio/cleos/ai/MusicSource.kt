/*
 * Contract for a music player backend: permission check, playback control, a state snapshot or
 * flow, and starting a song by title and artist. Only allowed, control and now lack defaults. The
 * others return NoPlayerFound, false or a single snapshot, and both suspend openers chain down to
 * openSong.
 */
package com.ixlavio.cleos.ai

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/**
 * 音乐播放源：查询、控制播放，并按歌名 + 歌手起播。
 *
 * - [openSong]：同步起播；
 * - [openSongAsync]：挂起版（默认实现委托给 [openSong]）；
 * - [openSongAndReturn]：挂起版（默认委托 [openSongAsync]）；返回 [OpenSongResult]。
 */
interface MusicSource {
    fun allowed(): Boolean

    @Throws(ToolFailure::class)
    fun control(action: MusicAction)

    /** 当前播放状态。 */
    fun now(): NowPlaying?

    /** 播放状态流（默认只发出一次当前快照）。 */
    fun watch(): Flow<NowPlaying?> = flowOf(now())

    fun refresh() {}
    /**
     * Without an override, all three openers end here and return NoPlayerFound.
     */
    fun openSong(song: String, artist: String): OpenSongResult = OpenSongResult.NoPlayerFound
    /** 挂起版 [openSong]；默认委托给同步版。 */
    suspend fun openSongAsync(song: String, artist: String): OpenSongResult = openSong(song, artist)

    /** 挂起版 [openSong]；默认委托给 [openSongAsync]。 */
    suspend fun openSongAndReturn(song: String, artist: String): OpenSongResult =
        openSongAsync(song, artist)

    /**
     * 在当前播放中原位换歌，返回是否成功；默认不支持。
     */
    fun switchSongInPlace(song: String, artist: String): Boolean = false

    /**
     * 跳到指定位置，返回是否成功；默认不支持。
     */
    fun seekTo(positionMs: Long): Boolean = false
}
