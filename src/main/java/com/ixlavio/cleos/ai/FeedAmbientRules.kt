/*
 * Turns a feed event into ambient companion reactions: a bounded random delay, the companions
 * allowed to react, and a prompt embedding the event summary. The three functions share no state
 * beyond the timing constants.
 */
package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.db.CompanionEntity

/** Pure helper for ambient feed triggers. */
object FeedAmbientRules {
    const val MIN_DELAY_MS: Long = 2L * 60L * 1_000L
    const val MAX_DELAY_MS: Long = 6L * 60L * 1_000L
    const val COOLDOWN_MS: Long = 15L * 60L * 1_000L
    const val STAGGER_MS: Long = MAX_DELAY_MS / 4L

    fun delayMs(roll: Double): Long {
        // Clamping below 1.0 keeps the result under MAX_DELAY_MS; roll 0.5 gives 120000 + 120000 =
        // 240000 ms.
        val clamped = roll.coerceIn(0.0, 0.999999)
        return MIN_DELAY_MS + (clamped * (MAX_DELAY_MS - MIN_DELAY_MS)).toLong()
    }

    fun selectTargetTas(
        kind: String,
        targetAuthorId: Long?,
        candidates: List<CompanionEntity>,
        currentTaId: Long?,
    ): List<CompanionEntity> {
        // Only companions with free topics or proactivity enabled qualify; posts reach at most
        // two, current companion first then by id, while comments and likes reach only a positive
        // author id.
        val friends = candidates.filter { it.freeTopicEnabled || it.proactive }
        return when (kind) {
            "feed_post" -> friends
                .sortedWith(
                    compareByDescending<CompanionEntity> { it.id == currentTaId }
                        .thenBy { it.id },
                )
                .take(2)
            "feed_comment", "feed_like" -> {
                val target = targetAuthorId
                if (target != null && target > 0) friends.filter { it.id == target } else emptyList()
            }
            else -> emptyList()
        }
    }

    fun instruction(summary: String): String {
        return """
        [环境感知 · 朋友圈动态]
        刚才对方在朋友圈有新动静：$summary

        你可以通过你完整的心智（记忆、心情、最近聊天）自然感受这件事：
        - 想看一眼的话，可以用 `read_feed` 看看具体内容或评论。
        - 看完后完全由你自己决定如何回应：
          * 只用 `like_feed` 点个赞不说话，或用 `comment_feed` 留一句贴近你性格和你们近期聊天的评论；
          * 如果被勾起表达欲或正好想分享日常，也可以用 `publish_feed`（支持传 `image_prompt` 配一张日常图）发一条你自己的朋友圈；
          * 如果觉得私信聊两句更合适，也可以直接发消息；
          * 觉得此刻没必要打扰、顺其自然就好，请安心调用 `stay_silent` 保持沉默——不需要为了表现而硬凑互动。
    """.trimIndent()
    }
}
