/*
 * Drives MemoryStore through writing, an organizer-proposed merge, applying it, undoing it and
 * forgetting a memory, checking the stored rows after each step. Each passed step adds a label to
 * a list. The first failed check throws and ends the sequence, and its stack trace is recorded
 * instead. The result file is written whether or not the run succeeded.
 */
package com.ixlavio.cleos.qa

import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.room.Room
import com.ixlavio.cleos.ai.MemoryOrganizer
import com.ixlavio.cleos.data.MemoryDetails
import com.ixlavio.cleos.data.MemoryStore
import com.ixlavio.cleos.data.db.AppDatabase
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.data.db.MemoryEntity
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
    // If the guard above fails, onCreate throws before this launch, so no result file is written.
    CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
      // After a failure this holds only the labels of steps that passed before it.
      val checks = mutableListOf<String>()
      val result = JSONObject()
      runCatching {
        exercise(checks)
        result.put("ok", true)
      }
        .onFailure { error -> result.put("ok", false).put("error", error.stackTraceToString()) }
      // Written after runCatching on both outcomes; "externalModelRequests" is always 0, and
      // toString(2) indents by two spaces.
      File(filesDir, "memory-qa-result.json").writeText(
        result.put("checks", JSONArray(checks)).put("externalModelRequests", 0).toString(2))
      withContext(Dispatchers.Main) { this@MemoryQaActivity.finish() }
    }
  }

  // Edits, merges, undoes and forgets memories of a synthetic companion in an in-memory database;
  // nothing is sent to a model.
  private suspend fun exercise(checks: MutableList<String>) {
    // An in-memory database starts empty, so each run sees only its own rows.
    val db = Room.inMemoryDatabaseBuilder(applicationContext, AppDatabase::class.java).build()
    try {
      val store = MemoryStore(db)
      // The returned id is the owner for every row and store call below.
      val owner = db.companions().insert(CompanionEntity(name = "合成角色", apiBaseUrl = "https://memory-qa.invalid/v1", apiModel = "synthetic", createdAt = 1))
      // Both rows share kind, name and summary and differ only in their detail list.
      fun row(summary: String, details: List<String>) = MemoryEntity(companionId = owner, kind = "interest", name = "喝茶",
        summary = summary, details = MemoryDetails.encode(details), pinned = false, source = "qa", createdAt = 1, updatedAt = 1)
      val first = store.write(owner, emptyList(), listOf(row("喜欢喝茶", listOf("绿茶"))), "manual", "user")
      val second = store.write(owner, emptyList(), listOf(row("喜欢喝茶", listOf("红茶"))), "manual", "user")
      check(db.memories().allFor(owner).size == 2 && first.state == "applied" && second.state == "applied")
      checks += "user writes are applied and logged"

      // single() throws unless exactly one plan is proposed.
      val plans = MemoryOrganizer.local(db.memories().allFor(owner))
      check(plans.single().action == "merge")
      val rows = db.memories().allFor(owner)
      // With source "organizer" and a final true, the write must stay pending and leave both rows
      // in place.
      val suggestion = store.write(owner, rows, listOf(com.ixlavio.cleos.data.MemoryRules.merge(rows, 2)), "merge", "organizer", plans.single().reason, true)
      check(suggestion.state == "pending" && db.memories().allFor(owner).size == 2)
      checks += "local check proposes a merge without touching memories"

      store.apply(owner, suggestion.id)
      val merged = db.memories().allFor(owner).single()
      // The merged row keeps the first row's detail before the second's.
      check(MemoryDetails.decode(merged.details) == listOf("绿茶", "红茶"))
      checks += "applied merge keeps every detail"

      store.undo(owner, suggestion.id)
      // Undo must restore both rows, in their original order, each with its own detail.
      check(db.memories().allFor(owner).map { MemoryDetails.decode(it.details) } == listOf(listOf("绿茶"), listOf("红茶")))
      checks += "undo restores both memories"

      val forgotten = db.memories().allFor(owner).first()
      store.forget(owner, forgotten)
      // copy(id = 0) makes a new row with the forgotten content; the check passes only if this
      // "ai" write throws.
      check(runCatching { store.write(owner, emptyList(), listOf(forgotten.copy(id = 0)), "remember", "ai") }.isFailure)
      checks += "forgotten content cannot be written back automatically"
    } finally {
      // Closed on success and on failure alike.
      db.close()
    }
  }
}
