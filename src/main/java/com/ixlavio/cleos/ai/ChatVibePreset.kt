/*
 * Lists the reply randomness presets, each with a stable id, a display label and a summary; of
 * maps a stored id back to a preset.
 */
package com.ixlavio.cleos.ai

/** 聊天回复的随机性档位；[of] 未识别时回落到 [LIVELY]。 */
enum class ChatVibePreset(val id: String, val label: String, val summary: String) {
    LIVELY("lively", "灵动鲜活", "推荐 · 自然活人感与网感，贴近 DeepSeek App 体验"),
    GENTLE("gentle", "温柔稳重", "更克制稳定，减少跳跃与跑偏"),
    VIVID("vivid", "脑洞放飞", "更有文采与情绪张力"),
    DEFAULT("default", "接口默认", "完全交由服务端默认参数决定");

    companion object {
        fun of(raw: String?): ChatVibePreset {
            // Trimmed and lowercased, so " Vivid " finds VIVID; null or unknown ids give LIVELY.
            val id = raw?.trim()?.lowercase().orEmpty()
            return entries.firstOrNull { it.id == id } ?: LIVELY
        }
    }
}
