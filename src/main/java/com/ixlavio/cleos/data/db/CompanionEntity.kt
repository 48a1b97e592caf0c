package com.ixlavio.cleos.data.db

import kotlinx.serialization.Serializable

/**
 * A **companion** = one character you converse with: display name + persona + the LLM
 * each gets.
 */
@Serializable
data class CompanionEntity(
    val id: Long = 0,
    val name: String = "",
    val persona: String = "",
    val apiBaseUrl: String,
    val apiModel: String,
    /** The companion's avatar image (nullable). */
    val avatar: String? = null,
    /** The user's own avatar shown alongside this companion (nullable). */
    val userAvatar: String? = null,
    /** The emoji-face avatar. Null = no face has been picked yet. */
    val avatarEmoji: String? = null,
    /** Epoch this companion first became known to the user; null when not set. */
    val knownSince: Long? = null,
    val createdAt: Long,
    /** Epoch ms of the most recent letter attempt for this companion; null = none yet. */
    val lastLetterTry: Long? = null,
    /** Whether this companion's letters use deep-thinking mode. */
    val deepThinking: Boolean = false,
    val replyWaitSeconds: Int = 3,
    val messageStyle: String = "natural",
    val followUpEnabled: Boolean = false,
    val followUpDelaySeconds: Int = 60,
    val freeTopicEnabled: Boolean = false,
    val incomingCallsEnabled: Boolean = false,
    val incomingCallIntervalMinutes: Int = 120,
    val incomingCallDailyMax: Int = 4,
    /** How incoming calls are scheduled; defaults to "limited". */
    val incomingCallMode: String = "limited",
    /** When letters are sent instantly; defaults to "requested". */
    val instantLetterMode: String = "requested",
    /** This companion's topic-change sensitivity level (default 1). */
    val freeTopicLevel: Int = 1,
    /** Quiet hours for free-topic activity (default on). */
    val freeTopicQuietOn: Boolean = true,
    /** Quiet window bounds as minutes of the day, 24h (default 23:00–08:00). */
    val freeTopicQuietStart: Int = 1380,
    val freeTopicQuietEnd: Int = 480,
    /** Per-companion feed visit settings (default off). Quiet window defaults to 23:00–08:00. */
    val feedVisitEnabled: Boolean = false,
    val feedVisitLevel: Int = 0,
    val feedVisitPosts: Boolean = false,
    val feedVisitNews: Boolean = false,
    val feedVisitQuietOn: Boolean = true,
    val feedVisitQuietStart: Int = 1380,
    val feedVisitQuietEnd: Int = 480,
    val proactive: Boolean = true,
    /** Optional separate model for heard turns (off by default); see [modelFor]. */
    val spokenModelOn: Boolean = false,
    val spokenApiBaseUrl: String = "",
    val spokenApiModel: String = "",
    /** Per-character voice overrides as a JSON object string; "{}" = no overrides. */
    val voiceChoices: String = "{}",
) {
    /**
     * The model a companion should run for a given turn: the spoken model when [heard] is true
     * and the spoken model is enabled and configured, otherwise the main model.
     */
    fun modelFor(heard: Boolean): TaModel =
        if (heard && spokenModelOn && spokenApiBaseUrl.isNotBlank() && spokenApiModel.isNotBlank())
            /**
             * Reached only when heard is true, spokenModelOn is set and both spoken fields hold
             * non-whitespace text, so a spoken field of "   " falls back to the main model. The
             * spoken values are trimmed before use while apiBaseUrl and apiModel pass through as
             * stored, so surrounding spaces matter only on the main branch. The third argument is
             * true here and false on the main branch, so it is the only part of the result that
             * tells the two apart when both point at the same URL and model.
             */
            TaModel(spokenApiBaseUrl.trim(), spokenApiModel.trim(), true)
        else
            TaModel(apiBaseUrl, apiModel, false)
}
