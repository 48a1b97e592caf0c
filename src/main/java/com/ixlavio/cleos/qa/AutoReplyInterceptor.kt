/*
 * Fakes a streaming chat-model endpoint for QA. Each intercepted request is counted and its body
 * recorded, then answered locally with one server-sent-event chunk and a done marker, without
 * going to the network. Callers change the shared refs between calls to choose either an automatic
 * reply aimed at a target or a fixed manual reply.
 */
package com.ixlavio.cleos.qa

import kotlin.jvm.internal.Ref
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

/** 伪造模型的流式响应:自动模式下返回的 content 带有 action:reply,
 *  否则返回一条手动回复 */
private class AutoReplyInterceptor(
    private val calls: Ref.IntRef,
    private val payloads: MutableList<String>,
    private val automatic: Ref.BooleanRef,
    private val autoTarget: Ref.ObjectRef<String?>,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // Counting first makes the reply number one-based, so the third call returns
        // SYNTHETIC_REPLY_3.
        calls.element += 1
        val buf = Buffer()
        chain.request().body!!.writeTo(buf)
        payloads += buf.readUtf8()
        // A null target is written as the text null.
        val content = if (automatic.element) {
            """{"action":"reply","content":"SYNTHETIC_REPLY_${calls.element}","postId":1,"replyTo":"${autoTarget.element}","like":false}"""
        } else {
            """{"content":"MANUAL_REPLY","like":false}"""
        }
        val payload = JSONObject()
            .put("choices", JSONArray().put(
                JSONObject()
                    .put("delta", JSONObject().put("content", content))
                    .put("finish_reason", "stop")
            ))
        return Response.Builder()
            .request(chain.request())
            .protocol(Protocol.HTTP_1_1)
            .code(200)
            .message("OK")
            .body(
                "data: $payload\n\ndata: [DONE]\n\n"
                    .toResponseBody("text/event-stream".toMediaType())
            )
            .build()
    }
}
