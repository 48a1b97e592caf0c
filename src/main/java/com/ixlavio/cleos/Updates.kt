package com.ixlavio.cleos

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Looks for a newer build in the release folder ([Releases]) and offers it through [available]
 * until it is dismissed.
 */
class Updates(private val context: Context, private val http: OkHttpClient) {

    data class Release(val version: String, val notes: String)

    private val prefs = context.getSharedPreferences("updates", Context.MODE_PRIVATE)
    private val _available = MutableStateFlow<Release?>(null)
    val available: StateFlow<Release?> = _available

    /**
     * Reads the release folder page and offers the highest version named there when it is newer
     * than the installed one. An ignored version is offered again only when [force] is set (the
     * About page's button). A page that cannot be read offers nothing.
     */
    suspend fun check(force: Boolean = false) {
        val page = withContext(Dispatchers.IO) {
            runCatching {
                http.newCall(Request.Builder().url(Releases.reachableUrl()).build()).execute().use { it.body?.string() }
            }.getOrNull()
        } ?: return
        val latest = VERSION.findAll(page).map { it.groupValues[1] }.maxWithOrNull(::compare) ?: return
        val installed = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull().orEmpty()
        if (compare(latest, installed) <= 0) return
        if (!force && prefs.getString(IGNORED, null) == latest) return
        _available.value = Release(latest, "")
    }

    /** Closes the offer; with [ignore] this version is not offered again by the automatic check. */
    fun dismiss(ignore: Boolean = false) {
        val shown = _available.value
        if (ignore && shown != null) prefs.edit().putString(IGNORED, shown.version).apply()
        _available.value = null
    }

    private fun compare(a: String, b: String): Int {
        val x = a.split('.').map { it.toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val d = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
            if (d != 0) return d
        }
        return 0
    }

    private companion object {
        const val IGNORED = "ignored"
        val VERSION = Regex("""[Vv](\d+(?:\.\d+)+)""")
    }
}
