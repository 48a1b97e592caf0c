/*
 * Runs a debug-only check of the per-app device usage tool on an emulator and writes the outcome
 * to a JSON file in the app's files directory. The guard reads the allowed tool groups through a
 * lambda on every call, so reassigning the local groups set moves the same guard from closed to
 * usage-only to app-usage consent. The tool box then runs the usage tool under that consent and
 * checks the result against the expected permission state. Finally, a fake source tests what
 * happens when consent is revoked in the middle of a read.
 */
package com.ixlavio.cleos.qa

import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.room.Room
import com.ixlavio.cleos.ai.GroupToolRules
import com.ixlavio.cleos.ai.GuardedPhoneStatus
import com.ixlavio.cleos.ai.OpenMeteo
import com.ixlavio.cleos.ai.PhoneStatusReader
import com.ixlavio.cleos.ai.PhoneStatusSource
import com.ixlavio.cleos.ai.ToolBox
import com.ixlavio.cleos.ai.ToolCall
import com.ixlavio.cleos.ai.ToolFailure
import com.ixlavio.cleos.ai.ToolGroup
import com.ixlavio.cleos.data.AppSettings
import com.ixlavio.cleos.data.db.AppDatabase
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

/**
 * Debug-only native QA for read-only per-app device activity.
 *
 * This exercises only the local app-usage source and guard. The expected
 * usage-access permission state is passed in the "expectAllowed" intent extra.
 */
class PhoneAppUsageQaActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Throws before any work starts unless the hardware is an emulator and the app is debuggable.
    check(Build.HARDWARE in setOf("ranchu", "goldfish") && applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
    CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
      val checks = mutableListOf<String>()
      var result = JSONObject()
      val app = applicationContext
      // An in-memory database keeps the tool box from touching persisted app data.
      val db = Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).build()
      val http = OkHttpClient()
      try {
        delay(1000)
        val source = PhoneStatusReader(app)
        var groups: Set<ToolGroup> = emptySet()
        // The lambda captures the local var, so each later reassignment of groups takes effect on
        // the next guard call.
        val guard = GuardedPhoneStatus(source) { groups }
        try {
          // A ToolFailure is the expected outcome; if the call returns instead, error() throws
          // into the outer catch and the run is marked not ok.
          guard.appUsage()
          error("closed sharing leaked")
        } catch (_: ToolFailure) { checks += "closed app sharing blocks native source" }
        groups = setOf(ToolGroup.PhoneUsage)
        try {
          guard.appUsage()
          error("total sharing leaked app details")
        } catch (_: ToolFailure) { checks += "total duration consent does not grant app details" }
        groups = setOf(ToolGroup.PhoneAppUsage)
        val tools = ToolBox(
          db, weather = OpenMeteo(http), phoneStatus = guard
        )
        val settings = AppSettings(tools = groups)
        // Group chats must not be offered the device-usage tool.
        check(GroupToolRules.offered(settings).isEmpty())
        check(tools.specs(groups).single().name == "get_app_usage")
        checks += "app-only consent offers separate tool; group chat has none"

        val call = ToolCall("fixture", "get_app_usage", "{}")
        // Chat 1 and user 1 take the accepted path, so the result text depends only on the Android
        // usage permission.
        val run = tools.run(call, settings, chatId = 1, userId = 1)
        // The extra defaults to false, so a launch without it expects the denied branch.
        if (
          intent.getBooleanExtra("expectAllowed", false)
        ) {
          check(PhoneStatusReader.usageAllowed(app))
          check("今日应用前台时长估算" in run.result) { run.result }
          check("Cleos" in run.result) { "Expected visible launcher label" }
          check("PhoneAppUsageQaActivity" !in run.result)
          checks += "native granted read returns timestamped per-app duration and launcher name, not activity class"
          result.put("emulatorOnlyPreview", run.result)
        } else {
          check(!PhoneStatusReader.usageAllowed(app))
          check("使用情况访问权限" in run.result)
          checks += "missing or revoked Android usage permission fails closed"
        }

        // Each pair is destructured as user and private and passed as chatId and userId, and every
        // combination must produce the refusal text.
        listOf(-1L to 1L, 1L to 0L, 0L to 1L).forEach { (user, private) ->
          val denied = tools.run(ToolCall("fixture", "get_app_usage", "{}"), settings, private, user)
          check("未读取数据" in denied.result)
        }
        checks += "invalid identity and group calls cannot query device usage"

        var allowed = true
        val live = GuardedPhoneStatus(
          object : PhoneStatusSource {
            override suspend fun battery() = ""
            override suspend fun usage() = ""
            // Clearing allowed during the read makes the groups lambda return an empty set, so the
            // guard must fail afterwards and drop the value it just read.
            override suspend fun appUsage(): String {
              allowed = false
              return "PRIVATE_APP_CANARY"
            }
          },
        ) { if (allowed) groups else emptySet() }
        try {
          live.appUsage()
          error("revoked result leaked")
        } catch (e: ToolFailure) {
          check("PRIVATE_APP_CANARY" !in e.result)
          checks += "consent revoked in flight discards app data"
        }
        result.put("ok", true)
      } catch (e: Throwable) {
        result.put("ok", false).put("error", e.stackTraceToString())
      } finally {
        db.close()
        // Shutting down the dispatcher and evicting the pool releases OkHttp threads and
        // connections, which the client would otherwise keep.
        http.dispatcher.executorService.shutdownNow()
        http.connectionPool.evictAll()
      }
      // The file is written after the finally block whatever the outcome, and checks holds only
      // the steps that passed before any failure.
      File(filesDir, "phone-app-usage-qa-result.json").writeText(
        result.put("checks", JSONArray(checks)).put("externalModelRequests", 0).toString(2),
      )
      withContext(Dispatchers.Main) { finish() }
    }
  }
}
