/*
 * Time ranges for token usage, each with short, menu and period labels.
 */
package com.ixlavio.cleos.ui.home

enum class TokenRange(
    val shortLabel: String,
    val menuLabel: String,
    val periodLabel: String,
) {
    DAY("日", "今日用量", "今日"),
    WEEK("周", "本周用量", "本周"),
    MONTH("月", "本月用量", "本月"),
    ALL("总", "累计用量", "全部"),
}
