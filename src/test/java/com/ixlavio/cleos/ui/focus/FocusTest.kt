package com.ixlavio.cleos.ui.focus

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.ixlavio.cleos.CleosApp
import com.ixlavio.cleos.data.db.TodoEntity
import com.ixlavio.cleos.focus.FocusAlerts
import com.ixlavio.cleos.focus.FocusReceiver
import com.ixlavio.cleos.focus.FocusSession
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Focus sessions through the container's repository, the ongoing notification and the alarm receiver. */
@RunWith(RobolectricTestRunner::class)
class FocusTest {
    private val app: CleosApp = ApplicationProvider.getApplicationContext()
    private val c = app.container
    private val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /** Waits until the receiver's work on the app scope has written [status]. */
    private fun awaitStatus(id: String, status: String): FocusSession {
        val until = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val s = runBlocking { c.db.focus().get(id) }!!
            if (s.status == status) return s
            check(System.currentTimeMillis() < until) { "still ${s.status}" }
            Thread.sleep(20)
        }
    }

    @Test
    fun sessionForTodoPausedFromNotificationFinishedByReceiverShowsInHistory() {
        val todo = runBlocking { c.db.todos().insert(TodoEntity(title = "读论文", createdAt = 1)) }
        val s = runBlocking { c.focus.start("读论文", todo, 25, 5) }
        // The ongoing notification's button pauses it.
        notifications.getNotification(FocusAlerts.TIMER_ID).actions.single().actionIntent.send()
        awaitStatus(s.id, "paused")
        app.sendBroadcast(Intent(app, FocusReceiver::class.java).setAction("finish").putExtra("id", s.id))
        awaitStatus(s.id, "ended")
        val history = runBlocking { c.focus.recent.first() }
        assertEquals(listOf(s.id to todo), history.map { it.id to it.taskId })
        assertNull(runBlocking { c.focus.active.first() })
    }

    @Test
    fun deadlineAlarmCompletesTheSession() {
        val s = runBlocking { c.focus.start("", null, 1, 5) }
        assertEquals("自由专注", s.title)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        alarms.nextScheduledAlarm!!.operation!!.send()
        awaitStatus(s.id, "completed")
        // The completion alert is posted right after the write.
        val until = System.currentTimeMillis() + 10_000
        while (notifications.getNotification(FocusAlerts.DONE_ID) == null && System.currentTimeMillis() < until) Thread.sleep(20)
        assertEquals("这段专注完成了", notifications.getNotification(FocusAlerts.DONE_ID).extras.getString("android.title"))
    }
}
