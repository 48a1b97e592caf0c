/*
 * Queries phone status for each chosen tool group and writes the results, or an error message, to
 * preview as text blocks separated by blank lines; busy is reset on every exit path.
 */
package com.ixlavio.cleos.ui.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.ixlavio.cleos.ai.GuardedPhoneStatus
import com.ixlavio.cleos.ai.ToolGroup
import java.util.concurrent.CancellationException

internal suspend fun refreshPhoneStatus(
    chosen: Set<ToolGroup>,
    phone: GuardedPhoneStatus,
    latest: State<Set<ToolGroup>>,
    preview: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        val rows = buildList {
            if (ToolGroup.PhoneBattery in chosen) add(phone.battery())
            // Failures in usage and app usage become fallback text rows, so the other sections
            // still show, while a battery failure goes to the outer catch and replaces the whole
            // preview.
            if (ToolGroup.PhoneUsage in chosen) add(
                try {
                    phone.usage()
                } catch (cause: CancellationException) {
                    throw cause
                } catch (cause: Exception) {
                    cause.message ?: "暂时无法统计时长。"
                }
            )
            if (ToolGroup.PhoneAppUsage in chosen) add(
                try {
                    phone.appUsage()
                } catch (cause: CancellationException) {
                    throw cause
                } catch (cause: Exception) {
                    cause.message ?: "暂时无法统计应用时长。"
                }
            )
        }
        // Only publish if the selection hasn't changed while querying.
        if (chosen == latest.value) preview.value = rows.joinToString("\n\n")
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Exception) {
        if (chosen == latest.value) preview.value = cause.message ?: "暂时无法查询。"
    } finally {
        // Runs on cancellation too, so busy is reset even when no preview is published.
        busy.value = false
    }
}
