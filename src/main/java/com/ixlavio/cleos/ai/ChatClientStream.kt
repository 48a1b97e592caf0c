/*
 * Builds a streamed chat reply as a flow: stream works out the cache key and whether to ask for
 * thinking off, then launches IO work that hands off to streamEndpoint, while request assembles
 * the POST body and returns an unstarted OkHttp call. The tool list and the current call go
 * through Ref holders, so the launched work and the close handler share one value.
 */
package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.UsageStep
import com.ixlavio.cleos.diagnostics.ToolDiagnosticStore
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Streams the reply of [endpoint] to [messages] as [ChatEvent]s. The work runs on the IO
 * dispatcher; the in-flight call is cancelled when the flow closes.
 */
internal fun ChatClient.stream(
    endpoint: ApiEndpoint,
    messages: List<ApiMessage>,
    tools: List<ToolSpec> = emptyList(),
    thinking: Boolean = false,
    sampling: SamplingParams = SamplingParams(),
    onUsage: (UsageStep) -> Unit = {},
): Flow<ChatEvent> = callbackFlow {
    val requestId = UUID.randomUUID().toString()
    // One cache key per address and model for the remembered refusals.
    val key = endpoint.chatUrl + "|" + endpoint.model
    val always = Thinking.thinksAlways(endpoint.model)
    val requestTools = Ref.ObjectRef<List<ToolSpec>>()
    requestTools.element = tools
    // Ask to switch thinking off only where the model allows it and has not refused before.
    val off = !thinking && (always || Thinking.canSwitchOff(endpoint.model)) && key !in refusesOff
    // Stays null until a call is stored here, so a flow closed before that point has nothing to
    // cancel.
    val call = Ref.ObjectRef<Call?>()

    launch(Dispatchers.IO) {
        atRightAddress(endpoint) { to ->
            streamEndpoint(to, off, this@callbackFlow, key, call, sampling, requestTools,
                messages, thinking, always, requestId, this@launch, onUsage)
        }
    }
    // Suspends until the flow closes, then cancels whatever call the holder has at that moment.
    awaitClose { call.element?.cancel() }
}

internal fun trace(client: ChatClient, requestId: String, metadata: String) {
    client.diagnostic("requestId=" + requestId + " " + metadata)
}

/**
 * A key in refusesSampling makes every later request on it send default SamplingParams instead of
 * the caller's values.
 */
internal fun effectiveSampling(client: ChatClient, key: String, sampling: SamplingParams): SamplingParams =
    if (key in client.refusesSampling) SamplingParams() else sampling

internal suspend fun request(
    messages: List<ApiMessage>, requestTools: Ref.ObjectRef<List<ToolSpec>>, thinking: Boolean,
    always: Boolean, client: ChatClient, key: String, sampling: SamplingParams, requestId: String,
    to: ApiEndpoint, off: Boolean,
): Call {
        // With thinking off requested, an always-thinking model gets no thinking flag and effort
        // "low", and any other model gets thinking false. With off false and thinking false, both
        // are null. Usage is asked for unless the key is in refusesUsage.
        val body = requestBody(
            to.model, messages, requestTools.element,
            if (thinking) true else if (off && !always) false else null,
            if (off && always) "low" else null,
            key !in client.refusesUsage,
            effectiveSampling(client, key, sampling),
        )
        trace(client, requestId, "route=" + ToolDiagnosticStore.fingerprint(to.chatUrl) + " " + ChatCompatibility.diagnostic(body))
        // Only builds the call; the caller must execute it.
        return client.http.newCall(
            client.prepare(
                Request.Builder().url(to.chatUrl)
                    .header("Authorization", "Bearer " + to.apiKey)
                    .header("Accept", "text/event-stream")
                    .post(body.toString().toRequestBody(ChatClient.JSON_TYPE))
                    .build(),
                to.baseUrl,
            )
        )
}
