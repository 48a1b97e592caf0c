/*
 * Runs a call's watching leg by passing mic and player to calls.watchCall.
 */
package com.ixlavio.cleos.ai

import kotlinx.coroutines.CoroutineScope

/** run()里盯着麦克风和播放器的那一路。 */
internal suspend fun CoroutineScope.watching(
    calls: Calls,
    mic: CallMic,
    player: CallPlayer,
) {
    calls.watchCall(mic, player)
}
