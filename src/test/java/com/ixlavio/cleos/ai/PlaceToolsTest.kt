package com.ixlavio.cleos.ai

import com.ixlavio.cleos.launchMain
import android.Manifest
import android.provider.AlarmClock
import android.provider.CalendarContract
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.startup.AppInitializer
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManagerInitializer
import com.ixlavio.cleos.CleosApp
import com.ixlavio.cleos.awaitOffMain
import com.ixlavio.cleos.data.PhoneAccessStatus
import com.ixlavio.cleos.data.TaPhoneBattery
import com.ixlavio.cleos.data.TaPhoneProfiles
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.data.db.TodoEntity
import com.ixlavio.cleos.ui.phone.setLock
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The time, place and phone tools, each named in a chat message the model stand-in answers by calling it. */
@RunWith(RobolectricTestRunner::class)
class PlaceToolsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<CleosApp>()
    private val c = app.container
    private var ta = 0L
    private var conv = 0L

    @Before
    fun companion() = runBlocking {
        AppInitializer.getInstance(app).initializeComponent(WorkManagerInitializer::class.java)
        val base = "http://127.0.0.1:${StandIn.port}"
        c.secrets.setKey("$base/v1", "key")
        c.httpPermissions.set(base, true)
        ta = c.db.companions().insert(CompanionEntity(name = "Cleo", apiBaseUrl = "$base/v1", apiModel = "stand-in-chat",
            createdAt = 0, replyWaitSeconds = 1, messageStyle = "plain"))
        conv = c.chat.newConversation(ta)
    }

    /** Sends [text] as the user does and answers the tool result of the reply. */
    private suspend fun say(text: String): String {
        val before = c.db.messages().forFavorite(conv).size
        c.chat.send(conv, text)
        withTimeout(20_000) {
            while (c.chat.busy(conv) || c.db.messages().forFavorite(conv).drop(before).lastOrNull()?.takeIf { it.role == "assistant" }?.content.isNullOrEmpty()) delay(50)
        }
        return c.db.messages().forFavorite(conv).drop(before).last { it.role == "tool" }.content
    }

    private suspend fun profile(id: Long) = TaPhoneProfiles.forTa(c.settings.current().taPhones, id)

    @Test
    fun alarmAskedForInTheChatTabReachesTheClockApp() {
        runBlocking { c.settings.setCurrentCompanion(ta); c.settings.setCurrentConversation(conv) }
        compose.launchMain(app)
        compose.onNodeWithContentDescription("输入消息").performTextInput("clock alarm 07:30")
        compose.onNodeWithContentDescription("发送").performClick()
        val note = awaitOffMain {
            withTimeout(20_000) { while (c.db.messages().forFavorite(conv).count { it.role == "tool" } < 2) delay(50) }
            c.db.messages().forFavorite(conv).last { it.role == "tool" }.let { it.note + "｜" + it.content }
        }
        assertTrue(note, note.startsWith("定了闹钟：07:30"))
        val alarm = generateSequence { shadowOf(app).nextStartedActivity }.first { it.action == AlarmClock.ACTION_SET_ALARM }
        assertEquals(7 to 30, alarm.getIntExtra(AlarmClock.EXTRA_HOUR, -1) to alarm.getIntExtra(AlarmClock.EXTRA_MINUTES, -1))
    }

    @Test
    fun calendarEventTheCompanionAddsIsOnThePhoneCalendar() = runBlocking {
        CalendarStandIn.install()
        shadowOf(app).grantPermissions(*PhoneCalendar.PERMISSIONS)
        // The user's own event (#1) can be read but not deleted.
        val resolver = app.contentResolver
        val personal = ContentUris.parseId(resolver.insert(CalendarContract.Calendars.CONTENT_URI,
            ContentValues().apply { put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "个人") })!!)
        resolver.insert(CalendarContract.Events.CONTENT_URI, ContentValues().apply {
            put(CalendarContract.Events.CALENDAR_ID, personal); put(CalendarContract.Events.TITLE, "体检")
            put(CalendarContract.Events.DTSTART, 0L); put(CalendarContract.Events.DTEND, 1L)
        })
        assertEquals("#1 不是你在「Astra」日历里加的日程，删不了。", say("calendar delete"))
        val added = say("calendar add 2026-12-18 10:00")
        assertTrue(added, added.startsWith("已在「Astra」日历加了日程"))
        val zone = ZoneId.systemDefault()
        val day = LocalDate.of(2026, 12, 18).atStartOfDay(zone).toInstant().toEpochMilli()
        // The todo app's agenda reads the same calendar.
        val event = PhoneCalendar(app).agenda(day, day + 86_400_000L).single()
        assertEquals(LocalDate.of(2026, 12, 18).atTime(10, 0).atZone(zone).toInstant().toEpochMilli(), event.begin)
        assertEquals("Astra", event.calendar)
        assertTrue(say("calendar read").contains("#${event.id} 2026-12-18 10:00–11:00"))
    }

    @Test
    fun locationToolAnswersWhereThePhoneIs() = runBlocking {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 22.54; longitude = 114.06; accuracy = 20f; elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).apply {
            setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        }
        assertEquals("坐标：22.54000, 114.06000（误差约 20 米）\n定位时间：刚刚", say("get_location"))
    }

    @Test
    fun planNextVisitKeepsTheLatestPlan() = runBlocking {
        say("plan_next_visit")
        assertEquals(1, c.tools.visitPlans!!.finish(ta).second)
    }

    @Test
    fun companionOpensItsPhoneAndUnlocksAndPeeksIntoTheUsersWithTheCode() = runBlocking {
        assertTrue(say("set_phone_access grant 0042").contains("0042"))
        assertEquals(PhoneAccessStatus.Granted to "0042", profile(ta).let { it.accessStatus to it.passcode })

        // The user's 权限管家 locks the user's phone with 2580.
        c.setLock("2580", true)
        c.db.todos().insert(TodoEntity(title = "交房租", createdAt = 0))
        assertEquals("对方的手机锁着，你不知道现在的密码，看不了。", say("peek_user_phone"))
        assertEquals("密码不对，没有解锁。对方没告诉你密码时不要猜。", say("unlock_user_phone 1111"))
        say("unlock_user_phone 2580")
        assertTrue(profile(ta).isUserPhoneUnlockedForTa(profile(-1)))
        assertTrue(say("peek_user_phone todos").contains("交房租"))

        // A new code locks the companion out again.
        c.setLock("1357", true)
        assertFalse(profile(ta).isUserPhoneUnlockedForTa(profile(-1)))
    }

    @Test
    fun chargingToolPlugsTheCompanionsPhoneIn() = runBlocking {
        say("set_my_phone_charging true")
        val battery = TaPhoneBattery.evaluate(profile(ta), System.currentTimeMillis(), ZoneId.systemDefault(), ta)
        assertTrue(battery.charging)
    }
}
