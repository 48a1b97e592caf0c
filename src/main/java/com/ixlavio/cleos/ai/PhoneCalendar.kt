package com.ixlavio.cleos.ai

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CalendarContract
import androidx.core.content.ContextCompat
import com.ixlavio.cleos.data.CourseEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** One occurrence on the phone's calendar; [begin]/[end] are epoch millis. */
data class CalEvent(
    val id: Long,
    val title: String,
    val begin: Long,
    val end: Long,
    val allDay: Boolean,
    val location: String,
    val notes: String = "",
    /** The display name of the calendar it is in. */
    val calendar: String = "",
)

/** Reads the phone calendar (CalendarContract) and writes imported courses into a local calendar. */
class PhoneCalendar(private val context: Context) {

    class ImportResult(val added: Int, val skipped: Int)

    companion object {
        val PERMISSIONS = arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        private const val COURSE_CALENDAR = "Astra 课表"
        /** The calendar the companion adds its events to. */
        const val OWN_CALENDAR = "Astra"

        fun canRead(context: Context): Boolean =
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED

        fun allowed(context: Context): Boolean = PERMISSIONS.all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
    }

    /** Every instance overlapping [start, end), earliest first. */
    suspend fun agenda(start: Long, end: Long): List<CalEvent> = withContext(Dispatchers.IO) {
        val uri = CalendarContract.Instances.CONTENT_URI.buildUpon()
            .also { ContentUris.appendId(it, start); ContentUris.appendId(it, end) }.build()
        val columns = arrayOf(
            CalendarContract.Instances.EVENT_ID, CalendarContract.Instances.TITLE, CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END, CalendarContract.Instances.ALL_DAY, CalendarContract.Instances.EVENT_LOCATION,
            CalendarContract.Instances.DESCRIPTION, CalendarContract.Instances.CALENDAR_DISPLAY_NAME,
        )
        val out = ArrayList<CalEvent>()
        context.contentResolver.query(uri, columns, null, null, CalendarContract.Instances.BEGIN)?.use { row ->
            while (row.moveToNext()) {
                out += CalEvent(
                    id = row.getLong(0), title = row.getString(1).orEmpty(), begin = row.getLong(2),
                    end = row.getLong(3), allDay = row.getInt(4) != 0, location = row.getString(5).orEmpty(),
                    notes = row.getString(6).orEmpty(), calendar = row.getString(7).orEmpty(),
                )
            }
        }
        out
    }

    /** Saves [courses] into the local course calendar; a course whose uid is already there is skipped. */
    suspend fun importCourses(courses: List<CourseEvent>): ImportResult = withContext(Dispatchers.IO) {
        val calendarId = localCalendar(COURSE_CALENDAR)
        val known = HashSet<String>()
        context.contentResolver.query(
            CalendarContract.Events.CONTENT_URI, arrayOf(CalendarContract.Events.UID_2445),
            "${CalendarContract.Events.CALENDAR_ID} = ?", arrayOf(calendarId.toString()), null,
        )?.use { while (it.moveToNext()) it.getString(0)?.let(known::add) }
        var added = 0
        var skipped = 0
        for (course in courses) {
            if (!known.add(course.uid)) { skipped++; continue }
            val values = ContentValues().apply {
                put(CalendarContract.Events.CALENDAR_ID, calendarId)
                put(CalendarContract.Events.UID_2445, course.uid)
                put(CalendarContract.Events.TITLE, course.title)
                put(CalendarContract.Events.EVENT_LOCATION, course.location)
                put(CalendarContract.Events.DESCRIPTION, course.notes)
                put(CalendarContract.Events.DTSTART, course.begin)
                put(CalendarContract.Events.ALL_DAY, if (course.allDay) 1 else 0)
                put(CalendarContract.Events.EVENT_TIMEZONE, course.zone)
                if (course.recurrence != null) {
                    // A repeating event carries a duration instead of an end.
                    put(CalendarContract.Events.RRULE, course.recurrence)
                    put(CalendarContract.Events.DURATION, "P${(course.end - course.begin) / 1000}S")
                    course.excluded?.let { put(CalendarContract.Events.EXDATE, it) }
                } else {
                    put(CalendarContract.Events.DTEND, course.end)
                }
            }
            context.contentResolver.insert(CalendarContract.Events.CONTENT_URI, values) ?: error("日历未保存")
            added++
        }
        ImportResult(added, skipped)
    }

    /**
     * Adds an event to the companion's own calendar; [remind] is minutes before the start (null: no reminder).
     * Returns the event's id.
     */
    suspend fun add(title: String, begin: Long, end: Long, allDay: Boolean, location: String, notes: String, zone: String,
                    remind: Int?): Long = withContext(Dispatchers.IO) {
        val values = ContentValues().apply {
            put(CalendarContract.Events.CALENDAR_ID, localCalendar(OWN_CALENDAR))
            put(CalendarContract.Events.TITLE, title)
            put(CalendarContract.Events.EVENT_LOCATION, location)
            put(CalendarContract.Events.DESCRIPTION, notes)
            put(CalendarContract.Events.DTSTART, begin)
            put(CalendarContract.Events.DTEND, end)
            put(CalendarContract.Events.ALL_DAY, if (allDay) 1 else 0)
            put(CalendarContract.Events.EVENT_TIMEZONE, if (allDay) "UTC" else zone)
        }
        val id = ContentUris.parseId(context.contentResolver.insert(CalendarContract.Events.CONTENT_URI, values) ?: error("日历未保存"))
        remind?.let { setReminder(id, it) }
        id
    }

    /**
     * Changes event [id] of the companion's own calendar: [values] are the Events columns to set, [remind] the
     * reminder's minutes (-1 removes it, null leaves it). False when the event is not in that calendar.
     */
    suspend fun update(id: Long, values: ContentValues, remind: Int?): Boolean = withContext(Dispatchers.IO) {
        if (!own(id)) return@withContext false
        if (values.size() > 0) context.contentResolver.update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id), values, null, null)
        remind?.let { setReminder(id, it) }
        true
    }

    /** Deletes event [id] of the companion's own calendar; false when it is not in that calendar. */
    suspend fun delete(id: Long): Boolean = withContext(Dispatchers.IO) {
        own(id) && context.contentResolver.delete(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id), null, null) > 0
    }

    /** Whether event [id] is in the companion's own calendar. */
    private fun own(id: Long): Boolean = context.contentResolver.query(
        CalendarContract.Events.CONTENT_URI, arrayOf(CalendarContract.Events._ID),
        "${CalendarContract.Events._ID} = ? AND ${CalendarContract.Events.CALENDAR_ID} = ?",
        arrayOf(id.toString(), localCalendar(OWN_CALENDAR).toString()), null,
    )?.use { it.moveToFirst() } == true

    /** Replaces the reminders of event [id] with one [minutes] before it; a negative [minutes] only removes them. */
    private fun setReminder(id: Long, minutes: Int) {
        context.contentResolver.delete(CalendarContract.Reminders.CONTENT_URI, "${CalendarContract.Reminders.EVENT_ID} = ?", arrayOf(id.toString()))
        if (minutes >= 0) context.contentResolver.insert(CalendarContract.Reminders.CONTENT_URI, ContentValues().apply {
            put(CalendarContract.Reminders.EVENT_ID, id)
            put(CalendarContract.Reminders.MINUTES, minutes)
            put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT)
        })
        context.contentResolver.update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id),
            ContentValues().apply { put(CalendarContract.Events.HAS_ALARM, if (minutes >= 0) 1 else 0) }, null, null)
    }

    /** The id of the local calendar [name] (the course calendar, the companion's own), made on first use. */
    private fun localCalendar(name: String): Long {
        context.contentResolver.query(
            CalendarContract.Calendars.CONTENT_URI, arrayOf(CalendarContract.Calendars._ID),
            "${CalendarContract.Calendars.ACCOUNT_TYPE} = ? AND ${CalendarContract.Calendars.NAME} = ?",
            arrayOf(CalendarContract.ACCOUNT_TYPE_LOCAL, name), null,
        )?.use { if (it.moveToFirst()) return it.getLong(0) }
        val uri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
            .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, name)
            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
            .build()
        val values = ContentValues().apply {
            put(CalendarContract.Calendars.ACCOUNT_NAME, name)
            put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
            put(CalendarContract.Calendars.NAME, name)
            put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name)
            put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER)
            put(CalendarContract.Calendars.OWNER_ACCOUNT, name)
            put(CalendarContract.Calendars.VISIBLE, 1)
            put(CalendarContract.Calendars.SYNC_EVENTS, 1)
        }
        return ContentUris.parseId(context.contentResolver.insert(uri, values) ?: error("日历未创建"))
    }
}
