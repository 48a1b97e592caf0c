/*
 * Lists the selectable bubble theme ids with their display names.
 */
package com.ixlavio.cleos.ui.chat

object BubbleThemes {

    /** 主题选项: (id, 显示名) */
    val choices: List<Pair<String, String>> = listOf(
        "glass" to "默认玻璃",
        "blue" to "雾蓝小困",
        "peach" to "奶桃小闹",
        "clear" to "透明留白",
    )

    /**
     * Unknown ids, including empty ones, fall back to "glass".
     */
    fun valid(id: String): String = if (choices.any { it.first == id }) id else "glass"


}
