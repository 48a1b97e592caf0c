/*
 * Builds a feed post plan: search the photo source, let the caller pick among candidates, then
 * download the pick. The allowed callback is rechecked after each suspending step, so a change
 * meanwhile throws FeedPhotoChanged rather than returning a stale plan.
 */
package com.ixlavio.cleos.ai

class FeedPhotoPlanner(private val source: PhotoSource) {
    suspend fun prepare(
        content: String,
        query: String?,
        allowed: suspend () -> Boolean,
        choose: suspend (List<PhotoCandidate>) -> FeedPhotoChoice,
    ): FeedPhotoPlan {
        checkCurrent(allowed)
        if (query == null) return FeedPhotoPlan(content, null)

        val search = requireNotNull(FeedPhotoRules.query(query, true))
        // Duplicate ids are dropped before the cap of six.
        val candidates = source.search(search).distinctBy { it.id }.take(6)
        checkCurrent(allowed)
        if (candidates.isEmpty()) {
            throw ToolFailure(
                "没有找到合适的配图，这次没有发表这条动态。",
                "配图未找到，未发动态",
            )
        }

        val choice = choose(candidates)
        checkCurrent(allowed)
        // Text-only plans keep the chosen content, not the input content.
        if (choice.photoId == null) return FeedPhotoPlan(choice.content, null)

        val selected = candidates.firstOrNull { it.id == choice.photoId }
            ?: throw ToolFailure(
                "配图编号不在真实候选中，没有发表动态。",
                "配图编号无效",
            )
        val downloaded = source.download(selected)
        checkCurrent(allowed)
        return FeedPhotoPlan(choice.content, downloaded)
    }

    private suspend fun checkCurrent(allowed: suspend () -> Boolean) {
        if (!allowed()) throw FeedPhotoChanged()
    }
}
