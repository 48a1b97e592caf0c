/*
 * Saves a companion's spoken reply on a group reply slot, aborting when anything it relied on has
 * changed. The step compares the stored companion's endpoint, model, persona and thinking flag
 * with the snapshot. It also checks that the effective voice still matches the settings used. It
 * then writes the merged text and the optional encoded clip. respondTransaction builds the step
 * and runs it once, and is documented as running inside the caller's transaction.
 */
package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.AppSettings
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.data.db.GroupMessageEntity
import com.ixlavio.cleos.data.db.GroupTurnEntity
import kotlin.jvm.internal.Ref

private class SaveSpeechStep(
    private val repository: GroupChatRepository,
    private val target: Long,
    private val ta: CompanionEntity,
    private val settings: AppSettings,
    private val slot: GroupMessageEntity,
    private val turn: GroupTurnEntity,
    private val text: String,
    private val partial: Ref.ObjectRef<String>,
    private val clip: GroupSpeechClip?,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Abort when the companion is gone or its configuration changed meanwhile.
        repository.db.companions()
            .get(target)
            ?.apply {
                check(
                    apiBaseUrl == ta.apiBaseUrl &&
                        apiModel == ta.apiModel &&
                        persona == ta.persona &&
                        deepThinking == ta.deepThinking,
                ) { "TA 的配置改变了，没有发送语音" }
            } ?: error("TA 的配置改变了，没有发送语音")
        // currentVoice re-reads both the shared settings and the companion, so a voice change made
        // meanwhile rejects the save; a deleted companion also throws there.
        check(GroupSpeechRules.sameVoice(settings, currentVoice(repository, target))) {
            "声音配置改变了，没有发送语音"
        }
        // The saved text depends on both the full text and whatever the shared partial reference
        // holds when this runs.
        val spoken = GroupSpeechRules.merged(text, partial.element)
        // Anything but exactly one updated row throws instead of saving.
        check(
            repository.dao.saveSpeech(
                slot.id,
                slot.groupId,
                target,
                turn.id,
                spoken,
                clip?.let { GroupSpeechRules.encode(it) },
            ) == 1,
        ) { "这一轮已结束，没有发送语音" }
    }
}

/** The voice [target] speaks with now: the shared settings with its own voice. */
internal suspend fun currentVoice(repository: GroupChatRepository, target: Long): AppSettings =
    TaVoices.effective(repository.settings.current(), repository.db.companions().get(target) ?: error("TA 的配置改变了，没有发送语音"))

/** Saves the spoken [text] (and [clip]) on the reply [slot]; run inside the caller's transaction. */
internal suspend fun respondTransaction(
    repository: GroupChatRepository, target: Long, ta: CompanionEntity, s: AppSettings, slot: GroupMessageEntity,
    turn: GroupTurnEntity, text: String, partial: Ref.ObjectRef<String>, clip: GroupSpeechClip?,
) = SaveSpeechStep(repository, target, ta, s, slot, turn, text, partial, clip)()
