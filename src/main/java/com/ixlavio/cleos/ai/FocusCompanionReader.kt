package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.focus.FocusSession

/**
 * Asks the companion's own model for one short line at the start or the end of a focus session.
 * A blank reply means the companion stays silent (null); the text is kept to 400 characters.
 */
class FocusCompanionReader(private val client: ChatClient) {
    suspend fun verified(key: String, companion: CompanionEntity, session: FocusSession, end: Boolean): String? {
        val minutes = session.plannedMs / 60_000
        val ask = if (end) "我刚结束了专注「${session.title}」（计划 $minutes 分钟）。对我说一两句话吧。"
        else "我要开始专注「${session.title}」，计划 $minutes 分钟。对我说一两句话吧。"
        val messages = listOf(
            ApiMessage("system", companion.persona + "\n\n你是${companion.name}。用户在用专注计时，只回复一两句简短的话（不超过 400 字），不想说话就什么也不回。"),
            ApiMessage("user", ask),
        )
        val body = StringBuilder()
        client.stream(ApiEndpoint(companion.apiBaseUrl, key, companion.apiModel), messages).collect { event ->
            if (event is ChatEvent.Delta) body.append(event.text)
        }
        return body.toString().trim().take(400).trim().ifEmpty { null }
    }
}
