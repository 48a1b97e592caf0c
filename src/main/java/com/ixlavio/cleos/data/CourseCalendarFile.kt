/*
 * Turns an iCalendar course timetable into a list of CourseEvent values and rejects any file it
 * cannot represent faithfully. read caps and decodes the bytes, then parse unfolds lines and
 * tracks BEGIN/END nesting on a stack, collecting properties only while directly inside a VEVENT.
 * At each END:VEVENT the collected properties go to event, which resolves times through date,
 * checks RRULE with validateRule and unescapes text. Problems surface as exceptions carrying a
 * user-facing message; cancelled events are silently dropped.
 */
package com.ixlavio.cleos.data

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle

/** 读取课表 ICS 文件；课表能否导入由此处的结构、日期、时区和规则校验决定。 */
object CourseCalendarFile {
    /**
     * Checked before each event is built, so a 501st VEVENT fails even if it would have been
     * cancelled.
     */
    private const val MaxEvents = 500
    private const val MaxBytes = 2 * 1024 * 1024
    /**
     * STRICT resolution with the proleptic year pattern rejects impossible values such as month 13
     * instead of adjusting them.
     */
    private val localClock: DateTimeFormatter =
        DateTimeFormatter.ofPattern("uuuuMMdd'T'HHmmss").withResolverStyle(ResolverStyle.STRICT)
    /**
     * Used only for formatting EXDATE instants back into UTC text for the excluded list.
     */
    private val utcClock: DateTimeFormatter =
        DateTimeFormatter.ofPattern("uuuuMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC)
    private val ruleCharacters = Regex("[A-Z0-9=;,:+-]+")
    private val supportedRuleParts = setOf("FREQ", "COUNT", "UNTIL", "INTERVAL", "BYDAY", "BYMONTH", "BYMONTHDAY", "BYSETPOS", "WKST")
    private val supportedFrequencies = setOf("DAILY", "WEEKLY", "MONTHLY", "YEARLY")

    /** 从所选文件提取 VEVENT；未知 RRULE/单次覆盖直接拒绝，避免导入错误课表。 */
    fun read(input: InputStream, zone: ZoneId): List<CourseEvent> {
        val buffer = ByteArrayOutputStream()
        val chunk = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val read = input.read(chunk)
            if (read < 0) break
            // The limit is checked before each chunk is appended, so a stream that never ends
            // cannot grow the buffer past 2 MB.
            require(buffer.size() + read <= MaxBytes) { "课表文件超过 2 MB，请分开导出" }
            buffer.write(chunk, 0, read)
        }
        return parse(buffer.toString(Charsets.UTF_8.name()), zone)
    }

    fun parse(source: String, zone: ZoneId): List<CourseEvent> {
        // Strips a UTF-8 byte order mark and unfolds continuation lines: a line break followed by
        // a space or tab is removed, joining the pieces.
        val lines = source.removePrefix("\uFEFF").replace(Regex("\r?\n[ \t]"), "")
            .lineSequence()
            .filter(String::isNotBlank)
        val stack = mutableListOf<String>()
        val rootCalendars = mutableListOf<String>()
        var fields = mutableListOf<Property>()
        val events = mutableListOf<CourseEvent>()
        for (line in lines) {
            val split = separator(line)
            // A result of -1 (no colon) or 0 (empty name) both reject the line.
            require(split > 0) { "课表文件有无法读取的行" }
            val rawName = line.substring(0, split)
            val name = rawName.substringBefore(';').uppercase()
            val value = line.substring(split + 1)
            when (name) {
                "BEGIN" -> {
                    val component = value.trim().uppercase()
                    if (stack.isEmpty()) {
                        require(component == "VCALENDAR") { "" }
                        rootCalendars += component
                    }
                    // Caps nesting depth at 12 components.
                    require(stack.size < 12) { "课表文件的结构不支持" }
                    if (component == "VEVENT") {
                        // Only a VEVENT sitting directly under a VCALENDAR is accepted; resetting
                        // fields here discards anything left from the previous event.
                        require(stack == listOf("VCALENDAR")) { "课表日程结构不完整" }
                        fields = mutableListOf()
                    }
                    stack += component
                }
                "END" -> {
                    val component = value.trim().uppercase()
                    require(stack.lastOrNull() == component) { "课表文件的结构不完整" }
                    if (component == "VEVENT") {
                        require(events.size < MaxEvents) { "一次最多导入 500 条日程，请分开导出" }
                        val event = try {
                            event(fields, zone)
                        } catch (exception: ImportException) {
                            throw exception
                        } catch (_: RuntimeException) {
                            throw ImportException("${events.size + 1} 条日程的日期或时间无法读取")
                        }
                        // A null result means the event was cancelled and is skipped without
                        // counting toward the limit.
                        event?.let(events::add)
                    }
                    stack.removeAt(stack.lastIndex)
                }
                else -> if (stack.lastOrNull() == "VEVENT") {
                    // Reads the TZID parameter whether quoted or not: for
                    // DTSTART;TZID=Asia/Shanghai group 1 is empty, so group 2 gives Asia/Shanghai.
                    val zoneId = Regex("""(?:^|;)TZID=(?:"([^"]*)"|([^;]*))""", RegexOption.IGNORE_CASE)
                        .find(rawName)?.groupValues?.let { it[1].ifEmpty { it[2] } }
                    fields += Property(name, value, zoneId)
                }
            }
        }
        require(rootCalendars.size > 0 && stack.isEmpty()) { "" }
        require(events.isNotEmpty()) { "文件里没有可导入的日程" }
        return events
    }

    private fun event(fields: List<Property>, zone: ZoneId): CourseEvent? {
        if (fields.any { it.name in setOf("RECURRENCE-ID", "RDATE", "EXRULE") }) {
            throw ImportException("这个课表包含单次调课或额外重复日期，请另导为逐节日程后再试")
        }
        if (fields.findProperty("STATUS")?.value.equals("CANCELLED", ignoreCase = true)) return null
        val start = requireNotNull(fields.findProperty("DTSTART")).date(zone)
        val allDay = start.allDay
        val rule = fields.findProperty("RRULE")?.value?.trim()?.uppercase()?.also(::validateRule)
        // DTEND is parsed with the start's zone as default and must agree with it on all-day;
        // otherwise DURATION is added to the start.
        val end = fields.findProperty("DTEND")?.let { value ->
            value.date(start.zone).also { require(it.allDay == allDay) }.stamp
        } ?: fields.findProperty("DURATION")?.let { value ->
            require(!allDay || value.value.matches(Regex("P\\d+D")))
            Math.addExact(start.stamp, Duration.parse(value.value).toMillis()) }
            ?: if (allDay) start.stamp + 86_400_000L else start.stamp
        require(end >= start.stamp && (!allDay || end > start.stamp))
        val exclusions = fields.filter { it.name == "EXDATE" }
            .flatMap { property -> property.value.split(',').map { property.copy(value = it).date(start.zone) } }
            .onEach { require(it.allDay == allDay) }
            .map { utcClock.format(Instant.ofEpochMilli(it.stamp)) }
            .distinct()
            .joinToString(",")
            .takeIf { it.isNotBlank() }
        return CourseEvent(
            uid = fields.findProperty("UID")?.value.orEmpty().take(512),
            title = unescape(fields.findProperty("SUMMARY")?.value.orEmpty()).take(500).ifBlank { "" },
            begin = start.stamp,
            end = end,
            allDay = allDay,
            zone = start.zone.id,
            location = unescape(fields.findProperty("LOCATION")?.value.orEmpty()).take(500),
            notes = unescape(fields.findProperty("DESCRIPTION")?.value.orEmpty()).take(4_000),
            recurrence = rule,
            excluded = exclusions)
    }

    private fun validateRule(rule: String) {
        if (rule.length > 500 || !rule.matches(ruleCharacters)) throw ImportException("课表包含无法读取的重复规则")
        val parts = rule.split(';').map { it.split('=', limit = 2) }
        val names = parts.map { it.first() }
        // Every part must be NAME=VALUE with a supported name and a non-empty value, and no name
        // may repeat.
        if (parts.any { it.size != 2 || it[0] !in supportedRuleParts || it[1].isEmpty() } || names.distinct().size != names.size) {
            throw ImportException("课表包含不支持的重复规则，请另导为逐节日程后再试")
        }
        if (parts.none { it[0] == "FREQ" && it[1] in supportedFrequencies }) {
            throw ImportException("课表包含不支持的重复规则，请另导为逐节日程后再试")
        }
        // COUNT is optional, but if present it must be an integer from 1 to 5000; COUNT=0 fails
        // takeIf and reaches the throw.
        parts.firstOrNull { it[0] == "COUNT" }?.get(1)?.toIntOrNull()?.takeIf { it in 1..5_000 }
            ?: if (parts.any { it[0] == "COUNT" }) throw ImportException("课表的重复次数超出支持范围") else Unit
    }

    private fun Property.date(defaultZone: ZoneId): DateValue {
        val trimmed = value.trim()
        // An eight-character value is treated as a date-only, all-day value placed at midnight
        // UTC.
        val allDay = trimmed.length == 8
        val zone = when {
            allDay || trimmed.endsWith('Z') -> ZoneId.of("UTC")
            // An unknown TZID makes ZoneId.of throw, which parse turns into an import error.
            timezone != null -> ZoneId.of(timezone)
            else -> defaultZone
        }
        val stamp = if (allDay) LocalDate.parse(trimmed, DateTimeFormatter.BASIC_ISO_DATE).atStartOfDay(zone).toInstant()
            else LocalDateTime.parse(trimmed.removeSuffix("Z"), localClock).atZone(zone).toInstant()
        return DateValue(stamp.toEpochMilli(), allDay, zone)
    }

    private fun List<Property>.findProperty(name: String) = firstOrNull { it.name == name }

    /**
     * Returns the first colon outside double quotes, so a quoted parameter value containing a
     * colon does not split the line early.
     */
    private fun separator(line: String): Int {
        var quoted = false
        line.forEachIndexed { index, character ->
            if (character == '"') quoted = !quoted
            if (character == ':' && !quoted) return index
        }
        return -1
    }

    /**
     * Turns escaped backslash, semicolon and comma into the plain character and \N or \n into a
     * newline, then trims the result.
     */
    private fun unescape(value: String) = value.replace(Regex("\\\\([\\\\;,Nn])")) { match ->
        when (val code = match.groupValues[1]) { "N", "n" -> "\n"; else -> code }
    }.trim()

    private data class Property(val name: String, val value: String, val timezone: String?)
    private data class DateValue(val stamp: Long, val allDay: Boolean, val zone: ZoneId)
}
