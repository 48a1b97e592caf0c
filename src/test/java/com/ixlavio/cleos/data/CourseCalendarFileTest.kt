package com.ixlavio.cleos.data

import java.time.ZoneId
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class CourseCalendarFileTest {
    private val zone = ZoneId.of("Asia/Shanghai")

    private fun ics(vararg event: String) =
        (listOf("BEGIN:VCALENDAR", "VERSION:2.0", "BEGIN:VEVENT") + event + listOf("END:VEVENT", "END:VCALENDAR"))
            .joinToString("\r\n")

    @Test
    fun weeklyCourseImportsWithItsRepeatsAndExclusions() {
        val text = ics(
            "UID:c1", "SUMMARY:高等数学\\, 第一", " 讲", "LOCATION:A101",
            "DTSTART;TZID=Asia/Shanghai:20250303T080000", "DTEND;TZID=Asia/Shanghai:20250303T094500",
            "RRULE:FREQ=WEEKLY;COUNT=16;BYDAY=MO;WKST=MO", "EXDATE;TZID=Asia/Shanghai:20250310T080000",
        )
        val event = CourseCalendarFile.read(text.byteInputStream(), ZoneId.of("UTC")).single()
        assertEquals("高等数学, 第一讲", event.title)
        assertEquals(ZonedDateTime.of(2025, 3, 3, 8, 0, 0, 0, zone).toInstant().toEpochMilli(), event.begin)
        assertEquals(105 * 60_000L, event.end - event.begin)
        assertEquals("FREQ=WEEKLY;COUNT=16;BYDAY=MO;WKST=MO", event.recurrence)
        assertEquals("20250310T000000Z", event.excluded)
        assertEquals("Asia/Shanghai", event.zone)
    }

    @Test
    fun unsupportedRepeatsAreRefused() {
        listOf("RRULE:FREQ=WEEKLY;BYHOUR=8", "RRULE:FREQ=HOURLY", "RRULE:FREQ=DAILY;COUNT=0").forEach { rule ->
            assertThrows(ImportException::class.java) {
                CourseCalendarFile.parse(ics("DTSTART:20250303T080000Z", rule), zone)
            }
        }
        assertThrows(ImportException::class.java) {
            CourseCalendarFile.parse(ics("DTSTART:20250303T080000Z", "RECURRENCE-ID:20250310T080000Z"), zone)
        }
    }
}
