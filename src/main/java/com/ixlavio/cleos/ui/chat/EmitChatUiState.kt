package com.ixlavio.cleos.ui.chat

import com.ixlavio.cleos.ai.Speech
import com.ixlavio.cleos.ai.TaVoices
import com.ixlavio.cleos.data.TaPhoneProfiles
import com.ixlavio.cleos.data.UserAvatars
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map

suspend fun FlowCollector<ChatUiState>.emitChatUiState(id: Long, model: ChatViewModel) {
            val convFlow = model.c.db.conversations().observe(id)
            // The conversation paired with its companion, falling back to the first companion.
            val taFlow = combine(convFlow, model.c.companions.all) { conv, companions ->
                (companions.firstOrNull { it.id == conv?.companionId } ?: companions.firstOrNull())?.let { conv to it }
            }.filterNotNull()
            val msgFlow = combine(
                model.c.db.messages().observe(id),
                model.c.db.chatVersions().observe(id)
            ) { msgs, chatVersions -> msgs to chatVersions }
            val liveFlow = combine(model.c.chat.streaming, model.c.chat.transcribing, model.c.chat.revising) { live, transcribing, revising ->
                Triple(live, transcribing, revising)
            }
            // distinctUntilChanged restarts the hasKey lookup only when the key name changes.
            // flatMapLatest then cancels the lookup for the old name.
            val keyFlow = taFlow.map { it.second.apiBaseUrl }.distinctUntilChanged()
                .flatMapLatest { keyName -> model.c.secrets.hasKey(keyName) }
            // combine emits nothing until every source has emitted once, so no state appears while
            // there is no companion at all. taFlow drops that null case, which lets ready be set
            // to true.
            emitAll(combine(msgFlow, liveFlow, taFlow, keyFlow, model.c.settings.settings) { msgs, live, conv, hasKey, s ->
                val (messages, versions) = msgs
                val (streaming, transcribing, revising) = live
                val (conversation, ta) = conv
                // Streams are keyed by conversation id, so other chats' streams are ignored here.
                val sending = streaming[id]
                // This is false when no savedId is set yet, or when the saved message has not
                // reached the observed list.
                val landed = sending?.savedId?.let { sid -> messages.any { it.id == sid } } == true
                // Once the reply is stored as a message, a finished stream is dropped
                // and an unfinished one is kept with its text blanked.
                val shown = when {
                    sending == null -> null
                    landed && sending.finished -> null
                    landed -> sending.copy(text = "")
                    else -> sending
                }
                // A stream that is still running, or a revision of this conversation, keeps this
                // true. A finished stream alone does not.
                val jumping = (sending?.finished == false) || (id in revising)
                ChatUiState(
                    id, messages, versions, shown, jumping, hasKey,
                    companionId = ta.id, aiName = ta.name,
                    userName = s.userName,
                    aiAvatar = ta.avatar, aiAvatarEmoji = ta.avatarEmoji,
                    userAvatar = UserAvatars.effective(s, ta),
                    chatAvatars = s.chatAvatars,
                    avatarEachMessage = s.avatarEachMessage,
                    chatTextSize = s.chatTextSize,
                    interactPatVerb = s.patVerb,
                    interactPatSuffix = s.patSuffix,
                    interactPatBuzz = s.patBuzz,
                    apiModel = ta.apiModel,
                    recap = conversation?.recap,
                    // Time the recap covers up to, paired with the last covered
                    // message id (Long.MAX_VALUE when no id is stored).
                    summarizedThrough = conversation?.let { c ->
                        c.recapUntilAt?.let { it to (c.recapUntilId ?: Long.MAX_VALUE) }
                    },
                    transcribing = transcribing,
                    // Voice input is ready once the endpoint and model are set.
                    voiceInputReady = s.voiceBaseUrl.isNotBlank() && s.voiceModel.isNotBlank(),
                    // TTS is ready when the effective voice for this companion is usable.
                    voiceReady = Speech.ready(TaVoices.effective(s, ta)),
                    pinnedCards = TaPhoneProfiles.forTa(s.taPhones, ta.id).pinnedCards,
                    ready = true,
                )
            })
}
