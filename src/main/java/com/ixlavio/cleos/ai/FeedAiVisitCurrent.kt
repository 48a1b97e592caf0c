package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.AppSettings

/** 探访流程中复查 [allowed] 是否仍放行。 */
internal suspend fun current(
    allowed: Allowed,
    ai: FeedAi,
    s: AppSettings,
    taId: Long,
): Boolean = allowed()
