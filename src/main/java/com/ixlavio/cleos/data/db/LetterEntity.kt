/*
 * One serializable letter tied to a companion, with an author tag, optional delivery, read and
 * reply timestamps, a source type and an envelope.
 */
package com.ixlavio.cleos.data.db

import kotlinx.serialization.Serializable

@Serializable
data class LetterEntity(
    val id: Long = 0,
    val companionId: Long,
    val author: String,             // AUTHOR_ME | AUTHOR_AI
    val content: String,
    val createdAt: Long,
    val deliverAt: Long? = null,
    val readAt: Long? = null,
    val replyTo: Long? = null,
    val replyDueAt: Long? = null,
    val sourceType: String = RETROSPECTIVE,
    val title: String = "",
    val envelope: String? = null
) {
    // A letter of my own that has no delivery time yet
    val draft: Boolean get() = author == AUTHOR_ME && deliverAt == null

    companion object {
        /**
         * Author values; draft checks only AUTHOR_ME, so letters with any other author are never
         * drafts.
         */
        const val AUTHOR_ME = "me"
        const val AUTHOR_AI = "ai"
        /**
         * Source type values; sourceType is RETROSPECTIVE when none is given.
         */
        const val INSTANT = "instant"
        const val RETROSPECTIVE = "retrospective"
    }
}
