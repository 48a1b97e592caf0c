package com.ixlavio.cleos.ui.letters

import com.ixlavio.cleos.data.db.LetterEntity

/**
 * The visiting mailbox's pure, clock-driven visibility rules, kept free of
 * Android / coroutines / a database so only [now] has to be supplied.
 */
object Mailbox {
    /**
     * A null deliverAt counts as never arrived, so such letters show only if they are mine and are
     * never counted unread.
     */
    private fun LetterEntity.arrived(now: Long): Boolean =
        (deliverAt ?: Long.MAX_VALUE) <= now

    /** My letters show immediately; other letters only once they've arrived,
     *  newest (by deliverAt ?: createdAt) first. */
    fun shown(letters: List<LetterEntity>, now: Long): List<LetterEntity> =
        letters
            .filter { it.author == "me" || it.arrived(now) }
            .sortedByDescending { it.deliverAt ?: it.createdAt }

    /** How many arrived AI letters are unread. */
    fun unread(letters: List<LetterEntity>, now: Long): Int =
        letters.count { it.author == "ai" && it.arrived(now) && it.readAt == null }

    /** Whether a retrospective reply is being delivered: I sent one and no
     *  arrived AI reply has come back to it yet. */
    fun replyOnTheWay(letters: List<LetterEntity>, now: Long): Boolean =
        letters.any {
            // Drafts are not sent. An AI reply whose deliverAt is still in the future does not
            // count, so the reply stays "on the way" until that time passes.
            it.sourceType == "retrospective" && it.author == "me" && !it.draft &&
                letters.none { ai ->
                    ai.sourceType == "retrospective" && ai.author == "ai" &&
                        ai.replyTo == it.id && ai.arrived(now)
                }
        }
}
