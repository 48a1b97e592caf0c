package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.AppSettings

import kotlinx.coroutines.CoroutineScope

/** run()里把听到的停顿交给makeOut转成文字。 */
internal suspend fun CoroutineScope.runHeard(
    calls: Calls,
    heard: TurnDetector.Heard,
    settings: AppSettings,
): Calls.Words =
    calls.makeOut((heard as TurnDetector.Paused).pcm, settings)
