/*
 * Turns a WorkManager job's input into one call on the app container's Later or letters, then
 * reschedules the same kind and id when that call returns a minute count.
 */
package com.ixlavio.cleos.ai

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.ixlavio.cleos.CleosApp

/**
 * Runs one scheduled job of [Later] and schedules it again when Later asks for that.
 */
class LaterWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
  override suspend fun doWork(): Result {
    val later = (applicationContext as CleosApp).container.later
    val id = inputData.getLong(Later.ID, -1L)
    // A missing kind runs the wake branch.
    val kind = inputData.getString(Later.KIND) ?: "wake"
    val minutes = when (kind) {
      "letter" -> later.letterArrived(id)
      "night" -> later.greet(Greeting.Night)
      "morning" -> later.greet(Greeting.Morning)
      "letters" -> (applicationContext as CleosApp).container.letters.own()
      else -> later.wake(id)
    }
    // Null minutes means no repeat.
    if (minutes != null) later.again(kind, id, minutes)
    // Reports success whether or not the job was rescheduled.
    return Result.success()
  }
}
