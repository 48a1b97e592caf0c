/*
 * Maps a model name, thinking flag and preset to the sampling parameters sent, and renders them as
 * one line for display. Reasoning is on when the flag is set or Thinking reports the model as a
 * reasoner or always thinking. describeEffective recomputes that and calls forModel, so the text
 * and the request agree.
 */
package com.ixlavio.cleos.ai

/**
 * 各模型实际使用的采样参数，以及给界面展示的生效说明。
 */
object ModelSampling {

    /**
     * 换算一个档位在该模型下实际发出的参数。
     * 思考态不带温度；DeepSeek 思考态把回复上限设为 8192。
     */
    fun forModel(model: String, thinking: Boolean, preset: ChatVibePreset): SamplingParams {
        val deepseek = Thinking.isDeepSeek(model)
        val reasoning = thinking || Thinking.isReasoner(model) || Thinking.thinksAlways(model)

        // DEFAULT skips presets: a DeepSeek model in reasoning gets only maxTokens 8192, and every
        // other model gets empty params.
        if (preset == ChatVibePreset.DEFAULT) {
            return if (deepseek && reasoning) SamplingParams(maxTokens = 8192) else SamplingParams()
        }

        // 思考态只设回复上限、不写温度。
        if (reasoning) {
            // Temperature is dropped for any reasoning model; e.g. a DeepSeek reasoner with LIVELY
            // yields maxTokens 8192 and no temperature.
            return SamplingParams(temperature = null, maxTokens = if (deepseek) 8192 else null)
        }

        if (deepseek) {
            return when (preset) {
                ChatVibePreset.LIVELY -> SamplingParams(temperature = 1.25, maxTokens = 4096)
                ChatVibePreset.GENTLE -> SamplingParams(temperature = 1.0, maxTokens = 4096)
                ChatVibePreset.VIVID -> SamplingParams(temperature = 1.35, maxTokens = 4096)
                ChatVibePreset.DEFAULT -> SamplingParams()
            }
        }

        // 通用模型：只调温度。
        return when (preset) {
            ChatVibePreset.LIVELY -> SamplingParams(temperature = 0.95)
            ChatVibePreset.GENTLE -> SamplingParams(temperature = 0.75)
            ChatVibePreset.VIVID -> SamplingParams(temperature = 1.1)
            ChatVibePreset.DEFAULT -> SamplingParams()
        }
    }

    /**
     * 用一行文字说明实际生效的参数：模式 · 温度 · 回复上限。
     */
    fun describeEffective(model: String, thinking: Boolean, preset: ChatVibePreset): String {
        val deepseek = Thinking.isDeepSeek(model)
        val reasoning = thinking || Thinking.isReasoner(model) || Thinking.thinksAlways(model)
        val p = forModel(model, thinking, preset)
        // Empty params only name where the defaults come from, with no mode or values.
        if (p.isEmpty) {
            return if (deepseek) {
                "DeepSeek 默认参数 · 由接口服务端自动控制"
            } else {
                "使用模型接口默认采样参数"
            }
        }
        val parts = mutableListOf<String>()
        // The mode label comes before the values; a non-DeepSeek model not in reasoning has no
        // label, so GENTLE reads just "温度 0.75".
        if (reasoning) {
            parts.add("推理思考态（自动省略温度防报错）")
        } else if (deepseek) {
            parts.add("DeepSeek 对话态")
        }
        if (p.temperature != null) parts.add("温度 ${p.temperature}")
        p.maxTokens?.let { parts.add("回复上限 $it tokens") }
        return parts.joinToString(" · ")
    }
}
