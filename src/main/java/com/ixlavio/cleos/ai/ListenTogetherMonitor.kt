/*
 * Ends "listen together" for companion (TA) ids on its own when the player has gone, when the
 * Music tool is turned off, or when playback has stayed paused too long. start() collects settings
 * as a pair of (Music on, active id set), and each change of that pair restarts a player watch
 * that feeds every snapshot to handleSnapshot. handleSnapshot either cancels the single pending
 * disconnect job or schedules a new one through scheduleDisconnect. When its delay ends, that job
 * reads the player again, reschedules for any remaining pause time, or calls disconnectNow, which
 * clears per-TA state and can record notes and emit an event. Per-TA activation times and the
 * seen-player set are shared by every path and decide which grace applies; reconcileBeforeTurn and
 * onAppResumed make the same judgement on demand.
 */
package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.AppSettings
import com.ixlavio.cleos.data.TaPhoneProfiles
import android.os.SystemClock
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 一起听自动断开监听器。
 *
 * - 暂停兜底：播放器暂停超过 [PAUSED_AUTO_DISCONNECT_MS] 后自动断开。
 * - 短静默过渡（< [PLAYER_EXIT_GRACE_MS]）不动，确认播放器已退出才断开。
 * - 启动跳出窗口：刚开启一起听的 [STARTUP_LAUNCH_GRACE_MS] 内不按"播放器已退出"断开。
 * - 冷启动场景（该 TA 未见过播放器）：[COLD_RESTORE_GRACE_MS] 宽限后再判定。
 * - 等待断开期间遇到 playing=true：取消后续断开。
 */
class ListenTogetherMonitor(
    private val settingsFlow: Flow<AppSettings>,
    /** 每次调用都重新取最新 settings。 */
    private val currentSettings: suspend () -> AppSettings,
    /**
     * 当前能否读 now-playing。不能读时拿不到任何播放事件，只按宽限期排断开。
     */
    private val musicAllowed: () -> Boolean,
    /** 只读取一次当前播放，不拥有长期 watch。 */
    private val musicNow: () -> NowPlaying?,
    /** 播放监听工厂；Flow 被取消即停止监听。 */
    private val musicWatch: () -> Flow<NowPlaying?>,
    /** 执行自动断开，返回确认已断开的 TA id 集合。 */
    private val disconnectTas: suspend (Set<Long>) -> Set<Long>,
    /** 自动断开后为每个 TA 记录一条说明。 */
    private val recordAutoDisconnectNote: suspend (openId: Long, songLabel: String?) -> Unit,
    private val scope: CoroutineScope,
    /** 默认 [SystemClock.elapsedRealtime]；测试可 stub。 */
    private val clock: () -> Long = SystemClock::elapsedRealtime,
    /** 播放器退出宽限。默认 3 秒。 */
    private val playerExitGraceMs: Long = PLAYER_EXIT_GRACE_MS,
    /** 启动跳出窗口：开始听 N 毫秒内不按"播放器已退出"断开。 */
    private val startupLaunchGraceMs: Long = STARTUP_LAUNCH_GRACE_MS,
    /** 冷启动场景（未见过播放器）的宽限。 */
    private val coldRestoreGraceMs: Long = COLD_RESTORE_GRACE_MS,
    /** 暂停兜底：播放器暂停多久后强断。默认 10 分钟。 */
    private val pausedAutoDisconnectMs: Long = PAUSED_AUTO_DISCONNECT_MS,
) {
    /**
     * 自动断开结果事件。
     */
    data class AutoDisconnectEvent(
        /** 本次断开的 TA id 集合；空集合不 emit。 */
        val companionIds: Set<Long>,
        /** 断开前最后一次记录的歌名；null = 没有记录到播放。 */
        val songLabel: String?,
    )

    /**
     * With four extra buffer slots, tryEmit in disconnectNow does not suspend while a few events
     * wait for slow collectors; once the buffer is full, tryEmit returns false and that event is
     * lost.
     */
    private val _autoDisconnected = MutableSharedFlow<AutoDisconnectEvent>(extraBufferCapacity = 4)
    val autoDisconnected: SharedFlow<AutoDisconnectEvent> = _autoDisconnected.asSharedFlow()

    // 开启一起听的时刻按 TA 单独存；settings 变化时清理已离场 TA 的记录。
    private val activatedAtMs = ConcurrentHashMap<Long, Long>()
    // 见过播放器的 TA，按 TA 单独存。
    private val seenPlayerForTa = ConcurrentHashMap.newKeySet<Long>()
    /**
     * Most recent snapshot from any path, shared by all TAs; disconnectNow uses it as the song
     * label and then clears it.
     */
    @Volatile private var lastSong: NowPlaying? = null
    @Volatile private var started = false

    // Job 句柄：新 snapshot 能 cancel 旧的 delay，避免并发 disconnect
    private var watchJob: Job? = null
    /**
     * Only one pending disconnect exists for all TAs; each scheduleDisconnect replaces it, so the
     * last schedule wins.
     */
    private var pendingDisconnectJob: Job? = null

    /**
     * 记录某 TA 刚开启一起听的时刻；当前已有未过期的播放时直接记为见过播放器。
     */
    fun markActivated(taId: Long) {
        // Non-positive ids are ignored, matching activeListenTaIds, which never yields them.
        if (taId <= 0L) return
        activatedAtMs[taId] = clock()
        // A failed read counts as nothing playing.
        val playing = try { musicNow() } catch (_: Throwable) { null }
        // A pause older than the paused limit (judged from playing.at only) counts as no player,
        // so the TA keeps its startup window instead of the short exit grace.
        if (playing != null && !isAlreadyExpiredPause(playing, clock())) {
            seenPlayerForTa.add(taId)
            lastSong = playing
        } else {
            // Removing the TA here means one reactivated without a player is judged by its new
            // startup window again.
            seenPlayerForTa.remove(taId)
        }
    }

    /**
     * 发送前复核该 TA 的一起听状态，必要时立即断开。
     * 返回 true 表示一起听仍保持（读不到 settings 时也按保持处理）。
     */
    suspend fun reconcileBeforeTurn(taId: Long): Boolean {
        if (taId <= 0L) return false
        // If settings cannot be read, the TA is kept rather than cut off on missing data.
        val s = runCatching { currentSettings() }.getOrNull() ?: return true
        // Already inactive: report false without disconnecting again.
        if (!TaPhoneProfiles.forTa(s.taPhones, taId).listenTogetherActive) return false
        if (ToolGroup.Music !in s.tools) {
            disconnectNow(setOf(taId), emitNotice = false)
            return false
        }
        // Without now-playing access there is no evidence either way, so the TA is kept.
        if (!musicAllowed()) return true
        val playing = runCatching { musicNow() }.getOrNull()
        val now = clock()
        // The staleness anchor is the later of the pause time and this TA's activation; e.g.
        // paused at 0, activated at 500_000, now 700_000 gives 200_000 elapsed, under 600_000, so
        // the TA is not stale.
        if (playing != null && !isStalePausedForTa(playing, taId, now)) {
            seenPlayerForTa.add(taId)
            lastSong = playing
            return true
        }
        // Nothing usable is playing; only the startup window can still keep the TA.
        if (isInStartupGrace(taId, now)) return true
        disconnectNow(setOf(taId), emitNotice = true)
        return false
    }

    /** 本 TA 是否仍处于刚开启的启动宽限内。 */
    fun isInStartupGrace(taId: Long, nowElapsed: Long = clock()): Boolean {
        // Once a player has been seen, the startup window no longer applies to that TA.
        if (taId in seenPlayerForTa) return false
        val at = activatedAtMs[taId] ?: return false
        // E.g. activated at 10_000 and now 95_000: 85_000 < 90_000, so the TA is still in grace.
        return nowElapsed - at < startupLaunchGraceMs
    }

    /** 启动。重复调用幂等。 */
    fun start() {
        if (started) return
        started = true

        // distinctUntilChanged means settings edits that leave the pair unchanged do not restart
        // the watch or cancel a pending disconnect.
        scope.launch {
            // 监听 (Music 工具是否开启, 当前一起听 TA id 集合) 的变化：
            //   - 集合为空 -> 停止监听；
            //   - Music 开启 -> 启动 watch；
            //   - Music 关闭 -> 停止 watch，并立即断开仍在一起听的 TA。
            settingsFlow.map { s ->
                (ToolGroup.Music in s.tools) to activeListenTaIds(s)
            }
                .distinctUntilChanged()
                .collectLatest { (musicActive, activeIds) ->
                    activatedAtMs.keys.retainAll(activeIds)
                    // Per-TA state is pruned to the TAs that are still active.
                    seenPlayerForTa.retainAll(activeIds)
                    if (activeIds.isEmpty()) {
                        stopWatching()
                        return@collectLatest
                    }
                    if (!musicActive) {
                        stopWatching()
                        // 工具已关，但还有 TA 开着一起听 -> 直接断，不发提示
                        disconnectNow(activeIds, emitNotice = false)
                        return@collectLatest
                    }
                    // watchJob is launched in scope, not inside collectLatest, so startWatching
                    // itself must cancel the previous watch.
                    startWatching(activeIds)
                }
        }
    }

    /**
     * 回到前台时调用：重读 settings 和当前播放，重新判定。
     */
    fun onAppResumed() {
        scope.launch {
            val s = runCatching { currentSettings() }.getOrNull() ?: return@launch
            val activeIds = activeListenTaIds(s)
            if (activeIds.isEmpty()) return@launch
            if (ToolGroup.Music !in s.tools) {
                disconnectNow(activeIds, emitNotice = false)
                return@launch
            }
            if (!musicAllowed()) return@launch
            val playing = runCatching { musicNow() }.getOrNull()
            // immediateIfExited shortens the grace for TAs that have already seen a player.
            handleSnapshot(playing, activeIds, immediateIfExited = true)
        }
    }

    // ---- 内部 ----

    private fun startWatching(activeIds: Set<Long>) {
        // Cancelled here explicitly because cancelling the collectLatest block does not reach this
        // job.
        watchJob?.cancel()
        // watch 重启时旧 pending delay 也 cancel，避免残留 disconnect
        pendingDisconnectJob?.cancel()
        watchJob = scope.launch {
            // Each call builds a fresh Flow, and cancelling watchJob ends it.
            musicWatch().collect { playing ->
                handleSnapshot(playing, activeIds, immediateIfExited = false)
            }
        }
    }

    private fun stopWatching() {
        watchJob?.cancel()
        watchJob = null
        pendingDisconnectJob?.cancel()
        pendingDisconnectJob = null
    }

    /**
     * snapshot 判定主逻辑：
     * 1. playing / transitional -> 取消 pending；记 lastSong；记 seen
     * 2. 暂停且暂停兜底未到 -> 补记 seen，按剩余时间排断开
     * 3. 无法读播放 -> 按宽限期排断开（宽限为 0 则不断）
     * 4. 其余 -> 按宽限期排断开；回前台路径下见过播放器的用短宽限
     */
    private fun handleSnapshot(
        playing: NowPlaying?,
        activeIds: Set<Long>,
        immediateIfExited: Boolean,
    ) {
        val now = clock()
        // Active or transitional playback cancels any pending disconnect and marks every active TA
        // as seen.
        if (playing != null && (playing.playing || playing.transitional)) {
            pendingDisconnectJob?.cancel()
            pendingDisconnectJob = null
            lastSong = playing
            for (id in activeIds) seenPlayerForTa.add(id)
            return
        }
        if (playing != null) {
            lastSong = playing
            val pausedRemainMs = pausedRemainingMs(playing, activeIds, now)
            if (pausedRemainMs > 0L) {
                // 不断，只 schedule 剩余兜底；已过期的暂停不记为见过播放器。
                for (id in activeIds) {
                    // This check does not depend on id, so it skips either every TA or none.
                    if (isAlreadyExpiredPause(playing, now)) continue
                    seenPlayerForTa.add(id)
                }
                scheduleDisconnect(activeIds, pausedRemainMs)
                return
            }
        }
        // With no read access, only the grace applies; a zero grace (startup window used up,
        // nothing seen) schedules nothing.
        if (!musicAllowed()) {
            val g = computeNullGraceMs(activeIds, now)
            if (g > 0L) scheduleDisconnect(activeIds, g)
            return
        }
        val delayMs = if (immediateIfExited) {
            val anySeen = activeIds.any { it in seenPlayerForTa }
            // By default min(3_000, 1_000) = 1_000 ms when any active TA has seen a player.
            if (anySeen) minOf(playerExitGraceMs, RESUME_EXIT_GRACE_MS) else computeNullGraceMs(activeIds, now)
        } else {
            computeNullGraceMs(activeIds, now)
        }
        scheduleDisconnect(activeIds, delayMs)
    }

    /**
     * 无播放时的宽限计算：每个 TA 选自己的宽限，全集取最大值。
     * - 见过播放器 -> [playerExitGraceMs]
     * - 已记录开启时刻 -> 启动窗口剩余时间
     * - 其余 -> [coldRestoreGraceMs]
     */
    private fun computeNullGraceMs(activeIds: Set<Long>, nowMs: Long): Long {
        // The longest grace wins; e.g. TA1 seen gives 3_000, TA2 activated 80_000 ago gives
        // 10_000, so the result is 10_000. An empty set gives 0.
        return activeIds.maxOfOrNull { id ->
            if (id in seenPlayerForTa) playerExitGraceMs
            else if (activatedAtMs[id] != null) {
                val at = activatedAtMs[id] ?: nowMs
                val remaining = startupLaunchGraceMs - (nowMs - at)
                remaining.coerceAtLeast(0L)
            } else coldRestoreGraceMs
        } ?: 0L
    }

    /**
     * 距暂停兜底 [pausedAutoDisconnectMs] 的剩余毫秒（负值钳到 0）。
     * 起点取 `playing.at` 与各 TA 最晚开启时刻中的较大者。
     */
    private fun pausedRemainingMs(
        playing: NowPlaying,
        activeIds: Set<Long>,
        nowMs: Long,
    ): Long {
        // Uses the latest activation among active TAs, so a newly joined TA restarts the pause
        // clock for everyone.
        val anyActiveAt = activeIds.mapNotNull { activatedAtMs[it] }.maxOrNull()
        val effectiveStart = if (anyActiveAt != null) maxOf(playing.at, anyActiveAt) else playing.at
        // E.g. paused at 100_000, latest activation 400_000, now 500_000: elapsed 100_000,
        // remaining 500_000.
        val elapsed = (nowMs - effectiveStart).coerceAtLeast(0L)
        return (pausedAutoDisconnectMs - elapsed).coerceAtLeast(0L)
    }

    /** snapshot 是否是已超过兜底时限的暂停。 */
    private fun isAlreadyExpiredPause(playing: NowPlaying, nowMs: Long): Boolean {
        // Unlike the other pause checks, this one ignores activation times.
        return !playing.playing && !playing.transitional &&
            (nowMs - playing.at) >= pausedAutoDisconnectMs
    }

    /**
     * 该 TA 的暂停是否已超过兜底时限；起点取 `playing.at` 与该 TA 开启时刻中的较大者。
     */
    private fun isStalePausedForTa(playing: NowPlaying, openId: Long, nowMs: Long): Boolean {
        if (playing.playing || playing.transitional) return false
        val anchor = activatedAtMs[openId]?.let { maxOf(playing.at, it) } ?: playing.at
        return nowMs - anchor >= pausedAutoDisconnectMs
    }

    /**
     * 取消旧 pending + 启动新 delay，以最后一次调度为准。
     */
    private fun scheduleDisconnect(activeIds: Set<Long>, delayMs: Long) {
        pendingDisconnectJob?.cancel()
        pendingDisconnectJob = scope.launch {
            // A zero delay re-checks the player at once.
            if (delayMs > 0L) delay(delayMs)
            // delay 期间可能已恢复播放，到点再读一次当前播放。
            val playing = if (musicAllowed()) runCatching { musicNow() }.getOrNull() else null
            val now = clock()
            if (playing != null && (playing.playing || playing.transitional)) {
                lastSong = playing
                for (id in activeIds) seenPlayerForTa.add(id)
                return@launch
            }
            // A pause still under the limit does not disconnect; the job schedules again for the
            // time left.
            if (playing != null && pausedRemainingMs(playing, activeIds, now) > 0L) {
                // 暂停兜底未到，按剩余时间重新 schedule。
                scheduleDisconnect(activeIds, pausedRemainingMs(playing, activeIds, now))
                return@launch
            }
            // settings 在 delay 期间可能被改动过，重读一次 activeIds
            val currentActive = runCatching {
                // If settings cannot be read, the originally scheduled ids are used.
                activeListenTaIds(currentSettings())
            }.getOrElse { activeIds }
            // Only TAs that were scheduled and are still active get disconnected.
            val toDisconnect = activeIds intersect currentActive
            if (toDisconnect.isEmpty()) return@launch
            // NonCancellable keeps a later reschedule or stopWatching from interrupting a
            // disconnect already under way, so state cleanup, notes and the event happen together.
            withContext(NonCancellable) { disconnectNow(toDisconnect, emitNotice = true) }
        }
    }

    private suspend fun disconnectNow(activeIds: Set<Long>, emitNotice: Boolean) {
        if (activeIds.isEmpty()) return
        // A failing disconnect counts as nothing disconnected, and all state is left unchanged.
        val actuallyDisconnected = runCatching { disconnectTas(activeIds) }
            .getOrElse { emptySet() }
        if (actuallyDisconnected.isEmpty()) return

        // The label is taken before lastSong is cleared below.
        val song = lastSong?.let { MusicText.song(it) }
        // 清理已断 TA 的状态
        for (id in actuallyDisconnected) {
            activatedAtMs.remove(id)
            seenPlayerForTa.remove(id)
        }
        // lastSong is cleared even when other TAs stay active.
        lastSong = null

        // The silent path still clears state, but it records no notes and emits no event.
        if (!emitNotice) return

        for (id in actuallyDisconnected) {
            // Each note failure is ignored on its own, so one failure does not stop the rest or
            // the event.
            runCatching { recordAutoDisconnectNote(id, song) }
        }
        _autoDisconnected.tryEmit(
            AutoDisconnectEvent(
                companionIds = actuallyDisconnected,
                songLabel = song,
            )
        )
    }

    companion object {
        const val AUTO_DISCONNECT_UI_NOTE = "音乐软件已关闭，已自动断开一起听"

        /** 播放器退出宽限（短于此阈值的静默不动）。 */
        const val PLAYER_EXIT_GRACE_MS = 3_000L

        /** 回前台路径下、已见过播放器时的退出宽限上限。 */
        const val RESUME_EXIT_GRACE_MS = 1_000L

        /** 启动跳出窗口：开始听后 90 秒内不按"播放器已退出"断开。 */
        const val STARTUP_LAUNCH_GRACE_MS = 90_000L

        /** 冷启动（未见过播放器）用的宽限。 */
        const val COLD_RESTORE_GRACE_MS = 4_000L

        /** 暂停自动断开阈值（10 分钟）。 */
        const val PAUSED_AUTO_DISCONNECT_MS = 10L * 60L * 1000L

        /**
         * 从 settings 算出当前开着一起听的 TA id 集合（key 为正整数且 listenTogetherActive）。
         */
        internal fun activeListenTaIds(s: AppSettings): Set<Long> =
            s.taPhones.entries.mapNotNull { (key, prof) ->
                val id = key.toLongOrNull()?.takeIf { it > 0L }
                // Keys that are not numeric or are not positive are skipped.
                if (id != null && prof.listenTogetherActive) id else null
            }.toSet()
    }
}
