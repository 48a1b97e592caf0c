package com.ixlavio.cleos

import android.content.Context
import android.util.Log
import java.io.File

/** Keeps uncaught failures in `crash.log` in the app's files, newest last. */
object CrashLog {
    fun note(context: Context, e: Throwable) {
        Log.e("Cleos", "uncaught", e)
        // Writing the note must never throw from inside the exception handler.
        runCatching {
            File(context.filesDir, "crash.log").appendText("${System.currentTimeMillis()} ${e.stackTraceToString()}\n")
        }
    }
}
