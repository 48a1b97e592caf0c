package com.ixlavio.cleos.companion

import com.ixlavio.cleos.ai.StreamingReply
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/** 把阶段、各对话的流式回复和等待中的对话集合合并成一个 Triple(phase, streaming, waiting)。 */
internal fun appChatStatusFlow(
    phaseFlow: Flow<String?>,
    streamingByConvFlow: Flow<Map<Long, StreamingReply>>,
    waitingForAgentFlow: Flow<Set<Long>>,
) = combine(
    phaseFlow,
    streamingByConvFlow,
    waitingForAgentFlow,
) { phase, streaming, waiting -> Triple(phase, streaming, waiting) }
