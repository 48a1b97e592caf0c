package com.ixlavio.cleos.ai

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CalendarContract
import org.robolectric.Robolectric

/**
 * The phone's calendar provider, which Robolectric lacks: calendars, events and reminders as tables, and the
 * instances of the (non-repeating) events between two times. [install] puts it under the calendar authority.
 */
class CalendarStandIn : ContentProvider() {
    private val db = SQLiteDatabase.create(null).apply {
        execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, account_name, account_type, name, calendar_displayName, " +
            "calendar_access_level, ownerAccount, visible, sync_events)")
        execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, uid2445, title, eventLocation, description, " +
            "dtstart INTEGER, dtend INTEGER, allDay, eventTimezone, rrule, duration, exdate, hasAlarm)")
        execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY, event_id INTEGER, minutes, method)")
    }

    override fun onCreate() = true

    override fun getType(uri: Uri): String? = null

    /** The table of [uri] and its row id, if it names one. */
    private fun target(uri: Uri) = uri.pathSegments[0] to uri.pathSegments.getOrNull(1)?.toLongOrNull()

    private fun where(selection: String?, id: Long?) = listOfNotNull(selection, id?.let { "_id = $it" }).joinToString(" AND ").ifEmpty { null }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val (table, id) = target(uri)
        if (table != "instances") return db.query(table, projection, where(selection, id), args, null, null, sort)
        val (begin, end) = uri.pathSegments.takeLast(2).map { it.toLong() }
        val instances = "SELECT e._id AS event_id, e.title, e.dtstart AS begin, e.dtend AS [end], e.allDay, e.eventLocation, " +
            "e.description, c.calendar_displayName FROM events e JOIN calendars c ON c._id = e.calendar_id"
        return db.rawQuery("SELECT ${projection!!.joinToString { "[$it]" }} FROM ($instances) WHERE begin < $end AND [end] > $begin ORDER BY ${sort ?: "begin"}",
            null)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), db.insertOrThrow(target(uri).first, null, values))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int =
        target(uri).let { (table, id) -> db.update(table, values, where(selection, id), args) }

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int =
        target(uri).let { (table, id) -> db.delete(table, where(selection, id), args) }

    companion object {
        fun install(): CalendarStandIn = Robolectric.buildContentProvider(CalendarStandIn::class.java).create(CalendarContract.AUTHORITY).get()
    }
}
