package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.UsageStep
import com.ixlavio.cleos.diagnostics.ToolDiagnosticStore
import java.io.EOFException
import java.io.IOException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.channels.ProducerScope
import okhttp3.Call
import okhttp3.Response

/** The request loop behind [ChatClient.stream]: sends, folds the server stream into [ChatEvent]s, and
 *  closes [channel] when the reply is complete or has failed. The tool-schema retry rewrites
 *  [requestTools], which is why that list lives in a holder rather than a plain local. */
internal class ChatStreamBody(
    private val endpoint: ApiEndpoint,
    private val channel: ProducerScope<ChatEvent>,
    private val call: Ref.ObjectRef<Call?>,
    private val client: ChatClient,
    private val off: Boolean,
    private val key: String,
    private val sampling: SamplingParams,
    private val requestTools: Ref.ObjectRef<List<ToolSpec>>,
    private val messages: List<ApiMessage>,
    private val thinking: Boolean,
    private val always: Boolean,
    private val requestId: String,
    private val onUsage: (UsageStep) -> Unit
) {
    /** Traces each failure and closes [channel] with it; a cancellation is traced and rethrown. */
    suspend fun run(scope: CoroutineScope) {
        try {
            atRightAddress(endpoint) { to -> sendFrom(scope, to, off) }
            channel.close()
        } catch (e: ChatException) {
            trace(client, requestId, "event=stream_failure reason=http status=${e.status ?: "none"}")
            // A refused feature is traced by name.
            e.rejectedFeature?.let { trace(client, requestId, "event=feature_refusal reason=${it.name.lowercase()}") }
            channel.close(e)
        } catch (e: IOException) {
            // A cancelled call surfaces here as an IOException; it is passed on as is rather than
            // reported as a network failure.
            val cancelled = call.element?.isCanceled() == true
            trace(client, requestId, "event=${if (cancelled) "cancelled" else "stream_failure"} reason=network")
            // If the coroutine was cancelled, this throws CancellationException instead of closing
            // the channel with the network error.
            currentCoroutineContext().ensureActive()
            channel.close(
                if (cancelled) {
                    e
                } else {
                    ChatException(
                        client.describeNetworkError(e),
                        retryableNetwork = e is UnknownHostException ||
                            e is SocketException ||
                            e is SocketTimeoutException ||
                            e is EOFException
                    )
                }
            )
        } catch (e: Exception) {
            trace(client, requestId, "event=${if (e is CancellationException) "cancelled" else "stream_failure"} reason=processing")
            if (e is CancellationException) throw e
            // Same as above: a cancelled coroutine rethrows rather than reporting the failure.
            currentCoroutineContext().ensureActive()
            channel.close(e)
        }
    }

    private suspend fun sendFrom(scope: CoroutineScope, to: ApiEndpoint, off: Boolean) {
        // An inactive scope sends nothing, and run then closes the channel without an error.
        if (!scope.isActive) return
        // Shared by both execute calls below, so the thinking retry cannot adapt the schema a
        // second time.
        val schemaRetried = Ref.BooleanRef()
        val response = try {
            execute(scope, to, off, schemaRetried)
        } catch (e: ChatException) {
            // Only a refusal of the thinking control permits a retry without it.
            if (!off || e.status !in ChatClient.REFUSED ||
                e.rejectedFeature != RequestFeature.Thinking
            ) throw e
            // Remembered per key, so later requests with this key see the refusal.
            client.refusesOff.add(key)
            execute(scope, to, false, schemaRetried)
        }
        response.use { resp ->
            val source = resp.body!!.source()
            val parser = StreamParser()
            val spareBody = StringBuilder()
            var sawEventStream = false
            try {
                while (true) {
                    val line = source.readUtf8Line() ?: break
                    if (line.startsWith("data:")) {
                        sawEventStream = true
                        // Drops "data:" and the optional space after it; blank data lines are
                        // skipped.
                        val data = line.substring(5).trim()
                        if (data.isEmpty()) continue
                        if (data == "[DONE]") break
                        for (event in parser.feed(data)) channel.send(event)
                    } else if (spareBody.length < 200_000) {
                        spareBody.append(line).append('\n') // kept only for a non-streamed reply below
                    }
                }
                // No "data:" line at all means the reply was not an event stream, and the
                // collected text is parsed as one whole reply.
                if (!sawEventStream) {
                    for (event in parser.wholeReply(spareBody.toString())) channel.send(event)
                }
                // Flushes any state still pending when the stream ends, including after [DONE].
                for (event in parser.finish()) channel.send(event)
                parser.usage?.let(onUsage)
                val calls = parser.toolCalls()
                // Only tool names are traced, at most 40 of them.
                trace(client, requestId,
                    "event=response status=${resp.code} calls=${calls.size} " +
                        "streamed=$sawEventStream names=${calls.take(40).joinToString(",") { ToolDiagnosticStore.label(it.name) }}")
                // Tool calls are sent last, after text and usage.
                if (calls.isNotEmpty()) channel.send(ChatEvent.ToolCalls(calls))
            } finally {
                // Recorded on every way out, not just the clean one.
                trace(client, requestId, "event=response_structure ${parser.diagnostic()}")
            }
        }
        // Cleared only on a normal return; after a failure the call stays set so the IOException
        // handler can still ask whether it was cancelled.
        call.element = null
    }

    /**
     * Sends the request and returns the open response on success. A failed response is closed and traced;
     * the request is sent again once a refusal of `stream_options`, of the sampling parameters, or of the
     * `dependentRequired` schema keyword has been accommodated, and otherwise the failure is thrown.
     */
    private suspend fun execute(
        scope: CoroutineScope,
        to: ApiEndpoint,
        disableThinking: Boolean,
        schemaRetried: Ref.BooleanRef
    ): Response {
        while (true) {
            // Checked before every attempt, retries included.
            if (!scope.isActive) throw CancellationException()
            // The call is stored before the blocking execute so that a cancel from outside can
            // abort it while it is in flight.
            val c = request(
                messages, requestTools, thinking, always, client, key,
                sampling, requestId, to, disableThinking
            ).also { call.element = it }
            val r = c.execute()
            if (r.isSuccessful) return r
            val refusedText: String
            // The body can be read only once, so it is kept in refusedText for the retry checks
            // after the response is closed.
            val fail = r.use {
                val body = it.body!!.string()
                refusedText = body
                // This rebuilds the request body only for the trace. Thinking forced on sends
                // true, and disabling without always sends false. Disabling with always sends
                // reasoning effort "low" instead.
                val sentBody = requestBody(
                    to.model,
                    messages,
                    requestTools.element,
                    when {
                        thinking -> true
                        disableThinking && !always -> false
                        else -> null
                    },
                    reasoningEffort = if (disableThinking && always) "low" else null,
                    allowUsage = !client.refusesUsage.contains(key),
                    sampling = effectiveSampling(client, key, sampling)
                )
                trace(client, requestId, ChatCompatibility.diagnostic(sentBody, it.code, body))
                client.httpFailure(it.code, body)
            }
            // Retry without `stream_options` when the endpoint names that field as the problem; the
            // refusal is remembered for this key.
            if (!client.refusesUsage.contains(key) && fail.status in ChatClient.REFUSED &&
                refusedText.contains("stream_options", ignoreCase = true)
            ) {
                // Adding the key makes this check fail on the next pass, so each refusal kind is
                // retried at most once per key and the loop ends.
                client.refusesUsage.add(key)
                trace(client, requestId, "usageRetry=without_stream_options")
                continue
            }
            // Likewise for sampling parameters the endpoint refused.
            if (!client.refusesSampling.contains(key) && !sampling.isEmpty && fail.status in ChatClient.REFUSED &&
                (refusedText.contains("temperature", ignoreCase = true) ||
                    refusedText.contains("max_tokens", ignoreCase = true))
            ) {
                client.refusesSampling.add(key)
                trace(client, requestId, "samplingRetry=default_params")
                continue
            }
            // The tool schema is adapted at most once per request.
            if (!schemaRetried.element && fail.status == 400 && fail.rejectedSchemaKeyword == "dependentRequired") {
                val adapted = ToolSchemaCompatibility.adapt(requestTools.element)
                // An adaptation that changes nothing is not retried; the failure is thrown.
                if (adapted != requestTools.element) {
                    requestTools.element = adapted
                    schemaRetried.element = true
                    trace(client, requestId, "schemaRetry=dependentRequired tools=${requestTools.element.size}")
                    continue
                }
            }
            throw fail
        }
    }
}

/** Runs one [ChatStreamBody] for the address [to]; [excluded] switches thinking off. */
internal suspend fun sendFrom(
    childScope: CoroutineScope, client: ChatClient, cacheKey: String, call: Ref.ObjectRef<Call?>,
    sampling: SamplingParams, requestTools: Ref.ObjectRef<List<ToolSpec>>, messages: List<ApiMessage>,
    thinking: Boolean, always: Boolean, requestId: String, producer: ProducerScope<ChatEvent>,
    onUsage: (UsageStep) -> Unit, to: ApiEndpoint, excluded: Boolean,
) {
    ChatStreamBody(to, producer, call, client, excluded, cacheKey, sampling, requestTools,
        messages, thinking, always, requestId, onUsage).run(childScope)
}
