/*
 * Decides which tools a group chat is offered, and checks, stores and summarizes the JSON trace of
 * group tool calls. offered copies shared specs with group-specific descriptions and keeps those
 * whose groups are enabled in settings. decode falls back to an empty GroupToolTrace on bad JSON,
 * and validate turns every failed check into false. context feeds the last finished results back
 * as short text.
 */
package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.AppSettings
import kotlinx.serialization.json.Json

object GroupToolRules {
    private val json = Json
    /**
     * A record that is not rejected must use one of these names to pass validate; offered never
     * returns invite_group_member.
     */
    val names = setOf(
        "get_weather", "read_feed", "search_photos", "share_photo",
        "send_voice", "read_calendar", "set_alarm", "set_timer", "invite_group_member"
    )

    fun offered(settings: AppSettings): List<ToolSpec> {
        val calendar = ToolSpecs.readCalendar.copy(
            description = "读取用户已授权的手机系统日历，结果会在本群分享。用户让大家看安排时实际查询；只能读取同步到系统日历的日程，不读取其他 App 的内部课表，不把没有查到说成一定没安排。"
        )
        val photos = ToolSpecs.searchPhotos.copy(
            description = "搜索公开照片，返回本群当前 TA 可使用的候选、作者、来源和许可。可自行挑选真实 id 后用 share_photo 发到本群，搜索本身没有发出图片。不读私人相册，也不代表看过画面。"
        )
        // Voice is offered only when Speech.ready approves the settings.
        val voice = if (Speech.ready(settings)) listOf(
            ToolSpecs.sendVoice.copy(
                description = "用配置好的声音发一条短语音到当前群，最多 300 字，每位本次最多一条。适合时自行选择，平常仍可打字；声音失败会改为文字保存。保存确认后才算发送，不再重复同一句文字。"
            )
        ) else emptyList()
        // A tool stays when any of its groups appears in settings.tools.
        return (listOf(
            ToolSpecs.getWeather,
            ToolSpecs.readFeed,
            photos,
            ToolSpecs.sharePhoto,
            calendar,
            ToolSpecs.setAlarm,
            ToolSpecs.setTimer,
        ) + voice).filter { tool -> tool.groups.any { settings.tools.contains(it) } }
    }
    const val MAX_CALLS = 6
    const val MAX_ROUNDS = 3
    const val MAX_RESULT = 6_000
    const val MAX_ARGUMENTS = 4_096

    fun encode(trace: GroupToolTrace): String =
        json.encodeToString(GroupToolTrace.serializer(), trace)

    fun decode(raw: String): GroupToolTrace =
        runCatching { json.decodeFromString(GroupToolTrace.serializer(), raw) }
            .getOrDefault(GroupToolTrace())

    /**
     * Any failed require or parse exception becomes false instead of propagating.
     */
    fun validate(raw: String): Boolean = runCatching {
        require(raw.length <= 400_000)
        val trace = json.decodeFromString(GroupToolTrace.serializer(), raw)
        require(trace.notice.length <= 300 && trace.records.size <= MAX_CALLS)
        val ids = trace.records.map { it.id }
        // Duplicate record ids fail the whole trace.
        require(ids.distinct().size == trace.records.size)
        trace.records.forEach { record ->
            require(record.id.isNotBlank() && record.id.length <= 160 && Regex("[A-Za-z0-9_-]{1,120}").matches(record.name))
            require(record.arguments.length <= MAX_ARGUMENTS && record.result.length <= MAX_RESULT && record.note.length <= 160)
            require(record.state in setOf("running", "returned", "failed", "rejected"))
            // Rejected records skip the name and argument checks, so they can store names not in
            // this set.
            require(record.state == "rejected" || record.name in names)
            require(record.state == "rejected" || ToolArgs.parse(record.arguments) != null)
            if (record.state == "running") require(record.result.isEmpty())
        }
        true
    }.getOrDefault(false)

    /**
     * Example: with limit 1200, a 1500-char value keeps its first 1188 chars plus the 8-char
     * notice, 1196 chars in all.
     */
    fun clipped(value: String, limit: Int): String =
        if (value.length <= limit) value else value.take(limit - 12) + "\n（内容已截断）"

    /**
     * Only returned or failed records count; the last two are joined by newlines, each result
     * clipped to 1200 chars.
     */
    fun context(raw: String): String = decode(raw).records
        .filter { it.state == "returned" || it.state == "failed" }
        .takeLast(2)
        .joinToString("\n") { "${it.name}：${clipped(it.result, 1_200)}" }
}
