/*
 * Classifies chat model names to decide whether thinking can be turned off, whether it is always
 * on, and whether reasoning is kept across tool-call rounds. Every check first normalizes the
 * name, for example "Provider/DeepSeek-V4" becomes "deepseek-v4".
 */
package com.ixlavio.cleos.ai

/** 深度思考模式：按模型名判断思考能否关闭、是否总在思考 */

object Thinking {
    const val LITTLE = "low"

    /** 可以关掉思考的型号前缀 */
    private val SWITCHABLE = listOf(
        "deepseek-flash", "deepseek-v4",
        "glm-4.5", "glm-4.6", "glm-4.7", "glm-5",
    )

    /** 可以关掉思考的 mimo 型号，按全名匹配 */
    private val MIMO = setOf(
        "mimo-v2.5", "mimo-v2.5-pro",
        "mimo-v2.6-flash", "mimo-v2.6-pro", "mimo-v2.6-pro-ultraspeed",
    )

    /** 总在思考、关不掉的型号前缀 */
    private val ALWAYS = listOf("glm-5.3")

    fun isDeepSeek(model: String): Boolean = name(model).startsWith("deepseek")
    fun isReasoner(model: String): Boolean =
        name(model).startsWith("deepseek-reasoner") || name(model).startsWith("deepseek-r1")

    /** 工具调用轮次里是否保留思考内容 */
    fun keepsToolReasoning(model: String): Boolean {
        val n = name(model)
        // deepseek-flash must match exactly here, while SWITCHABLE matches it as a prefix. So
        // "deepseek-flash-x" can be switched off but does not keep tool reasoning.
        return n == "deepseek-flash" ||
            n.startsWith("deepseek-v4") || n.startsWith("deepseek-reasoner") || n.startsWith("deepseek-r1") ||
            n in MIMO
    }

    /**
     * ALWAYS is checked first, so "glm-5.3" cannot be switched off even though it matches the
     * prefix "glm-5".
     */
    fun canSwitchOff(model: String): Boolean = !thinksAlways(model) && (name(model) in MIMO || SWITCHABLE.any { name(model).startsWith(it) })

    fun thinksAlways(model: String): Boolean = ALWAYS.any { name(model).startsWith(it) }

    /** 去掉供应商前缀后的小写型号名 */
    private fun name(model: String) = model.trim().substringAfterLast('/').lowercase()
}
