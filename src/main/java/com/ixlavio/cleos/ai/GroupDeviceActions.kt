/*
 * Keeps a repeated alarm or timer request from creating a second clock entry in the same round.
 * previous reduces the call to a signature and compares it with earlier tool records. It then
 * returns a replacement outcome, or null so the call proceeds. The outcome is DONE with the
 * earlier result, or UNCERTAIN when completion was never confirmed.
 */
package com.ixlavio.cleos.ai

import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonPrimitive

object GroupDeviceActions {
    private const val DONE = "本轮已处理，未重复创建"
    private const val UNCERTAIN = "此前状态未确认，未重复创建"
    fun isWrite(name: String) = name == "set_alarm" || name == "set_timer"
    // Key that identifies the same clock action; null when the arguments are unusable.
    private fun signature(name: String, raw: String): String? = runCatching {
        val args = requireNotNull(ToolArgs.parse(raw))
        when (name) {
            "set_alarm" ->
                "alarm:" + AlarmText.time(requireNotNull(ToolArgs.text(args, "time"))) + ":" +
                    AlarmText.days(ToolArgs.text(args, "repeat")).joinToString(",")
            "set_timer" -> {
                val minutes = requireNotNull((args["minutes"] as? JsonPrimitive)?.content?.toDoubleOrNull())
                require(minutes.isFinite())
                // Example: minutes 1.5 gives 90 seconds and the key timer:90, while 0.001 rounds
                // to 0 and fails the range check, which runCatching turns into null.
                val seconds = (minutes * 60.0).roundToInt()
                require(seconds in 1..86_400)
                "timer:$seconds"
            }
            else -> null
        }
    }.getOrNull()
    fun previous(call: ToolCall, records: List<GroupToolRecord>): ToolOutcome? {
        if (!isWrite(call.name)) return null
        // Unparsable arguments skip the duplicate check entirely.
        val wanted = signature(call.name, call.arguments) ?: return null
        val matches = records.filter {
            signature(it.name, it.arguments) == wanted
        }
        // A confirmed success wins over any running or failed match. A note equal to DONE also
        // counts, so later repeats keep reporting the original result.
        matches.firstOrNull {
            it.state == "returned" && (
                it.note.startsWith("定了闹钟：") ||
                it.note.startsWith("开了计时器：") ||
                it.note == DONE
            )
        }?.let {
            return ToolOutcome("本轮已执行过相同的时钟操作，本次没有重复创建。此前实际返回：\n${it.result}", DONE)
        }
        if (matches.any {
            it.state == "running" ||
                it.state == "failed" ||
                (it.state == "returned" && it.note == UNCERTAIN)
        }) return ToolOutcome("本轮此前有相同操作，但完成状态未确认。请用户查看手机时钟，本次没有重复创建，也不能声称已经成功。", UNCERTAIN)
        return null
    }
}
