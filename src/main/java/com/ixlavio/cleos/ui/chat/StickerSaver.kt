package com.ixlavio.cleos.ui.chat

import kotlinx.coroutines.CoroutineScope

/**
 * Saves a new or edited sticker and records what went wrong, if anything.
 */
internal class StickerSaver(
    private val draft: StickerDraft,
    private val model: ChatViewModel,
    private val name: String,
    private val description: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // Both branches give the same result type; null means the save went through.
        val problem = when (draft) {
            is StickerDraft.New -> model.container.stickers.add(draft.picked, name, description)
            is StickerDraft.Edit -> model.container.stickers.edit(draft.sticker.id, name, description)
        }
        // Always assigned, so a successful save clears any earlier problem.
        model.stickerProblem = problem
        // Only close the panel if it still shows the draft that was saved.
        if (problem == null && model.stickerDraft == draft) model.stickerDraft = null
    }
}
