/*
 * Commits a feed visit once its pictures are known. Invoking it runs
 * FeedVisitWriter.runVisitResult in one Room transaction on ai.db, using the draft, targets, photo
 * plan, companion and callbacks stored at construction. It then wraps the outcome in a
 * FeedPhotoCommit.Result.
 */
package com.ixlavio.cleos.ai

import androidx.room.withTransaction

import com.ixlavio.cleos.data.AppSettings
import com.ixlavio.cleos.data.MessageImage
import com.ixlavio.cleos.data.db.CompanionEntity

internal class FeedAiVisitCommit(
    private val ai: FeedAi,
    private val draft: FeedVisitDraft,
    private val targets: List<FeedVisitTarget>,
    private val claimPost: suspend () -> Boolean,
    private val plan: FeedPhotoPlan,
    private val taId: Long,
    private val ta: CompanionEntity,
    private val allowed: suspend () -> Boolean,
    private val settings: AppSettings,
    private val sources: List<FeedNewsItem>,
) {
    suspend operator fun invoke(pictures: List<MessageImage>): FeedPhotoCommit.Result<FeedVisitResult> {
        // Room's withTransaction rolls back every write made in the block if runVisitResult
        // throws, and the exception still reaches the caller.
        val outcome = ai.db.withTransaction {
            // claimPost and allowed are passed as lambdas, not results, so any call to them
            // happens inside the transaction.
            FeedVisitWriter.runVisitResult(
                targets =
                    targets,
                ai = ai,
                draft = draft,
                claimPost = claimPost,
                photoPlan = plan,
                pictures =
                    pictures,
                taId = taId,
                ta = ta,
                allowed = allowed,
                settings = settings,
                sources = sources,
            )
        }
        // Only a changed "post" visit counts as a published post.
        return FeedPhotoCommit.Result(outcome, outcome.changed && draft.action == "post")
    }
}
