/*
 * Runs a call's ringing leg by asking the player to ring.
 */
package com.ixlavio.cleos.ai

import kotlinx.coroutines.CoroutineScope

/** run()里播放铃声的那一路。 */
internal suspend fun CoroutineScope.ringing(player: CallPlayer) {
    player.ring()
}
