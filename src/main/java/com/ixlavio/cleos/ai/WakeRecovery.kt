package com.ixlavio.cleos.ai

/**
 * Reads the system's own record of process exits so that a run which ended
 * without finishing can be explained: the previous run's lifetime plus a
 * grace window is searched for an exit reason, and the note states both that
 * fact and that nothing was redone.
 */
object WakeRecovery {

    /** The raw system-side exit facts for this app's process. Best-effort:
     *  any failure yields an empty list. */
    fun exits(context: android.content.Context): List<WakeProcessExit> {
        // The exit-history API exists only from Android R, so older devices report no exits.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) return emptyList()
        return runCatching {
            val am = context.getSystemService(android.app.ActivityManager::class.java)
            // Pid 0 asks for every process of the package, capped at 32; the filter then keeps
            // only the main process.
            am?.getHistoricalProcessExitReasons(context.packageName, 0, 32)
                .orEmpty()
                .filter { it.processName == context.packageName }
                .map { WakeProcessExit(it.timestamp, it.reason) }
        }.getOrElse { emptyList() }
    }

    /** The statement folded into the recovery note: the unfinished-run fact,
     *  the earliest system exit reason in the window (when there is one), and
     *  the constant safety line. Pure for tests. */
    fun detail(startedAt: Long, now: Long, exits: List<WakeProcessExit>): String {
        // Window: from the run's start up to 15 minutes later, capped at now.
        val windowEnd = minOf(now, startedAt + 900_000L)
        // Exits before the run started belong to earlier runs. Example: startedAt 1,000,000 and
        // now 5,000,000 give a window ending at 1,900,000.
        val exit = exits.filter { it.at in startedAt..windowEnd }.minByOrNull { it.at }
        val reason = when (exit?.reason) {
            android.app.ApplicationExitInfo.REASON_PACKAGE_UPDATED -> "系统记录：安装了应用更新"
            android.app.ApplicationExitInfo.REASON_LOW_MEMORY -> "系统记录：内存不足，进程被回收"
            android.app.ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE ->
                "系统记录：资源使用受限，进程被停止"
            android.app.ApplicationExitInfo.REASON_USER_REQUESTED -> "系统记录：应用被请求停止"
            android.app.ApplicationExitInfo.REASON_CRASH, android.app.ApplicationExitInfo.REASON_CRASH_NATIVE ->
                "系统记录：应用崩溃"
            android.app.ApplicationExitInfo.REASON_ANR -> "系统记录：应用无响应"
            android.app.ApplicationExitInfo.REASON_OTHER -> "系统记录：进程被结束，未提供具体原因"
            else -> "没有查到可对应的系统退出原因"
        }
        // The match is by time alone, so the reason is labelled as nearby rather than as the
        // cause. The fallback text has no prefix and passes unchanged.
        val note = reason.replace("系统记录：", "相近时间的系统记录：")
        return "上次执行未正常收尾。$note；未自动重做，避免重复操作"
    }
}
