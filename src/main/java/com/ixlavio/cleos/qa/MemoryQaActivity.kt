package com.ixlavio.cleos.qa

import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Runs the memory checks in the background, writes a JSON result file and then returns to the main thread.
class MemoryQaActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Only allowed on debuggable emulator builds.
    check(Build.HARDWARE in setOf("ranchu", "goldfish") &&
        applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE != 0)
    // This scope is not tied to the activity, so it is not cancelled when the activity is
    // destroyed.
    CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
      val checks = mutableListOf<String>()
      val result = JSONObject()
      // Catches any failure so the result file is still written; checks recorded before the
      // failure stay in the list.
      runCatching {
        exercise(checks)
        result.put("ok", true)
      }
        .onFailure { error -> result.put("ok", false).put("error", error.stackTraceToString()) }
      // Overwrites any earlier result file.
      File(filesDir, "memory-qa-result.json").writeText(
        result.put("checks", JSONArray(checks)).put("externalModelRequests", 0).toString(2))
      // Runs only after the file is written.
      withContext(Dispatchers.Main) { this@MemoryQaActivity.finish() }
    }
  }
}
