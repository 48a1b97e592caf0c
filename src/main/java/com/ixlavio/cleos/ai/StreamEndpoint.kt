package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.UsageStep
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope
import okhttp3.Call

/**
 * Streams one reply from [to] into [scope] through [sendFrom]; [excluded] tells whether
 * thinking is switched off for this request.
 */
internal suspend fun ChatClient.streamEndpoint(
    to: ApiEndpoint, excluded: Boolean, scope: ProducerScope<ChatEvent>, cacheKey: String,
    call: Ref.ObjectRef<Call?>, sampling: SamplingParams, requestTools: Ref.ObjectRef<List<ToolSpec>>,
    messages: List<ApiMessage>, requestThinking: Boolean, thinksAlways: Boolean,
    requestId: String, childScope: CoroutineScope, onUsage: (UsageStep) -> Unit,
) {
    // sendFrom takes the same values in another order: the child scope and this client come first,
    // the producer scope follows requestId, and the address and the thinking-off flag come last.
    sendFrom(childScope, this, cacheKey, call, sampling, requestTools,
        messages, requestThinking, thinksAlways, requestId, scope, onUsage, to, excluded)
}
