/*
 * WorkManager job that expires the incoming-call invitation whose id arrives as "invitation" in
 * its input data, using the app container's incomingCalls.
 */
package com.ixlavio.cleos.ai

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.ixlavio.cleos.CleosApp

class IncomingCallExpiryWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val id = inputData.getString("invitation")
        if (id != null) {
            val container = (applicationContext as CleosApp).container
            container.incomingCalls.expire(id)
        }
        // Success is returned even with no id, so WorkManager does not retry.
        return Result.success()
    }
}
