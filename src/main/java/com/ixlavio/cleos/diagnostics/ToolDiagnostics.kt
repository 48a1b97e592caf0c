/*
 * Wraps ToolDiagnosticStore for an Android app, storing logs under
 * noBackupFilesDir/tools-diagnostics and labelling lines with the package versionName. report adds
 * a header with the app version, device and Android release to either the recent or the pinned
 * log.
 */
package com.ixlavio.cleos.diagnostics

import android.content.Context
import android.os.Build
import java.io.File

/** Android wrapper: bounded, atomic, no network transmission. */
class ToolDiagnostics(context: Context)
{
    private val app = context.applicationContext
    /**
     * A failed lookup or null versionName yields an empty string, which the store's label turns
     * into "[redacted]".
     */
    private val version = runCatching {
        app.packageManager.getPackageInfo(app.packageName, 0).versionName
    }.getOrNull().orEmpty()
    private val store = ToolDiagnosticStore(File(app.noBackupFilesDir, "tools-diagnostics"), version)

    internal fun record(metadata: String) = store.record(metadata)
    fun clear() = store.clear()
    fun pin() = store.pin()

    fun report(pinned: Boolean = false): String?
    {
        val body = if (pinned) store.issue() else store.recent()
        // Null signals that there is nothing to report for the chosen log.
        if (body.isBlank()) return null
        return buildString {
            append("Astra ").append(version).append("，")
            append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append("，Android ")
            append(Build.VERSION.RELEASE).append("（API ").append(Build.VERSION.SDK_INT).append("）")
            if (pinned) append("已保留的异常现场")
            append("；时间为 UTC，逐行 build 为当时版本。\n")
            append("只记录请求结构、结果类别与阶段耗时，不含 Key、聊天正文、工具参数或原始响应。未自动上传。\n\n")
            append(body)
        }
    }
}
