/*
 * Turns a message's epoch-millisecond time and companion id into a badge. resolve reads the hour
 * and minute in the given zone, slotFor buckets them into a slot, poolFor joins that slot's
 * phrases with the general ones, and a hash of both inputs picks one. Nothing is stored between
 * calls, so the same inputs, zone included, give the same badge.
 */
package com.ixlavio.cleos.ui.chat

import java.time.Instant
import java.time.ZoneId

/**
 * 主动来信气泡的时段 + 同槽随机池。
 *
 * 候选池 = 该时段专属的几句 + 各时段通用的几句。
 *
 * 随机选择以 (companionId, at) 为输入做确定性哈希：同一条留言每次都复现同一句，
 * 不同 companion 在同一时刻通常得到不同的句子。
 */
object ProactiveCaptions {

    private val DAWN = listOf(
        "刚醒没多久", "醒得有点早", "早起想起你", "趁还没忙起来", "天刚亮", "清早顺手点开",
    )
    private val MORNING = listOf(
        "忙里抽个空", "刚好歇一口气", "刚想起一件事", "上午有点安静", "停下来看一眼", "手头空了一会儿",
    )
    private val NOON = listOf(
        "午间歇会儿", "刚放下手头的事", "吃完饭顺手看一眼", "午后有点静", "中午得空", "小憩片刻",
    )
    private val AFTERNOON = listOf(
        "下午走了会儿神", "发了会儿呆", "刚好看到点什么", "这会儿刚好闲着", "忽然起个念头", "午后想起你",
    )
    private val EVENING = listOf(
        "天黑了", "忙完这一阵", "夜里静下来了", "刚好腾出空来",
        "拿起手机想起你", "晚上想说两句", "今天过得怎么样", "闲下来看一眼",
    )
    private val LATE_NIGHT = listOf(
        "还没睡", "夜深了", "还没合眼", "这么晚了，看看你在不在",
        "深夜突然想起你", "关灯前想说一句", "趁夜色说两句", "夜里醒了一会儿",
    )
    private val GENERAL = listOf(
        "忽然想起你", "有句话想说", "顺手点开对话框", "想找你说两句",
        "停下来看看你", "刚好想到你", "莫名想起你", "留了一句给你",
    )

    /** 纯时钟段，[resolve] 内部也用它。 */
    fun slotFor(hour: Int, minute: Int = 0): ProactiveSlot = when {
        hour in 5..8 -> ProactiveSlot.Dawn
        hour in 9..11 -> ProactiveSlot.Morning
        hour == 12 || (hour == 13) -> ProactiveSlot.Noon        // 12:00–13:59
        // Minute matters only at hour 14: slotFor(14, 10) is Noon and slotFor(14, 45) is
        // Afternoon; a bare slotFor(14) uses minute 0 and is Noon.
        hour == 14 && minute < 30 -> ProactiveSlot.Noon         // …延续到 14:29
        hour == 14 && minute >= 30 -> ProactiveSlot.Afternoon   // 14:30–14:59
        hour in 15..17 -> ProactiveSlot.Afternoon
        // Any hour not matched above, including 23, 0–4 and values outside 0–23, ends in
        // LateNight.
        hour in 18..22 -> ProactiveSlot.Evening
        else -> ProactiveSlot.LateNight                         // 23:00–4:59
    }

    /** 该时段的候选池 = 同槽专属句 + 通用句。 */
    fun poolFor(slot: ProactiveSlot): List<String> {
        val pool = when (slot) {
            ProactiveSlot.Dawn -> DAWN
            ProactiveSlot.Morning -> MORNING
            ProactiveSlot.Noon -> NOON
            ProactiveSlot.Afternoon -> AFTERNOON
            ProactiveSlot.Evening -> EVENING
            ProactiveSlot.LateNight -> LATE_NIGHT
        }
        // Slot phrases come first, so Dawn gives 6 + 8 = 14 candidates and Evening 8 + 8 = 16.
        return pool + GENERAL
    }

    /** 给一条留言算出徽章（槽 + 同槽随机一句）。 */
    fun resolve(
        at: Long,
        companionId: Long,
        zone: ZoneId = ZoneId.systemDefault(),
    ): ProactiveBadge {
        val zdt = Instant.ofEpochMilli(at).atZone(zone)
        val slot = slotFor(zdt.hour, zdt.minute)
        val pool = poolFor(slot)
        // mix can be negative; floorMod keeps the index within the pool, e.g. floorMod(-5, 14) = 9
        // where % gives -5.
        val idx = Math.floorMod(mix(at, companionId), pool.size)
        return ProactiveBadge(slot, pool[idx])
    }

    /**
     * Two xor-shift rounds around a second multiply spread nearby times and ids; toInt keeps only
     * the low 32 bits.
     */
    private fun mix(at: Long, companionId: Long): Int {
        var h = companionId * -0x61C8864680B583EBL xor at   // SplitMix64 黄金比例常量
        h = h xor (h ushr 33)
        h *= -0xAE502812AA7333L
        h = h xor (h ushr 33)
        return h.toInt()
    }
}
