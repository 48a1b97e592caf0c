package com.ixlavio.cleos.focus

import android.app.AlarmManager
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.ixlavio.cleos.CleosApp
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

/** Focus sessions through the container's repository, the alarm and the receiver. */
@RunWith(RobolectricTestRunner::class)
class FocusRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<CleosApp>()
    private val focus = app.container.focus

    private suspend fun status() = focus.active.first()?.status

    @Test
    fun sessionPausedResumedAndFinishedLandsInHistory() = runBlocking {
        val s = focus.start("  ", null, 25, 5)
        assertEquals("自由专注" to "running", s.title to status())
        focus.action(s.id, "pause")
        assertEquals("paused", status())
        focus.action(s.id, "resume")
        assertEquals("running", status())
        focus.action(s.id, "finish")
        assertNull(status())
        assertEquals(listOf("ended"), focus.recent.first().map { it.status })
        focus.clearHistory()
        assertEquals(emptyList<FocusSession>(), focus.recent.first())
    }

    @Test
    fun deadlineAlarmCompletesTheSessionThroughTheReceiver() = runBlocking {
        val s = focus.start("写作", null, 1, 5)
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2))
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        alarms.peekNextScheduledAlarm()!!.operation!!.send()
        shadowOf(app.mainLooper).idle()
        repeat(100) { if (focus.recent.first().single().status == "running") Thread.sleep(50) }
        assertEquals("completed", app.container.db.focus().get(s.id)!!.status)
    }

    @Test
    fun sessionFromAnotherBootIsInterrupted() = runBlocking {
        val s = focus.start("读书", null, 25, 5)
        Settings.Global.putInt(app.contentResolver, "boot_count", s.boot + 1)
        focus.reconcile()
        assertEquals("interrupted", app.container.db.focus().get(s.id)!!.status)
    }
}
