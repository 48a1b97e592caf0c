package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.UsageStep
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** ChatClient against the model stand-in (stubs/llm.py). */
class ChatClientTest {
    private val port = StandIn.port
    private val client = ChatClient(OkHttpClient())

    @Test
    fun streamsReplyWithThinkingUsageAndToolCallFromVersionedAddress() = runBlocking {
        // No "/v1" in the address: the 404 there makes the client retry at base + "/v1".
        val endpoint = ApiEndpoint("http://127.0.0.1:$port/", "key", "stand-in-chat")
        var usage: UsageStep? = null
        val events = client.stream(endpoint, listOf(ApiMessage("user", "早上好")), emptyList(), true, SamplingParams(0.7), { usage = it }).toList()
        assertEquals("听到你说「早上好」了。", events.filterIsInstance<ChatEvent.Delta>().joinToString("") { it.text })
        assertTrue(events.first() is ChatEvent.Reasoning)
        assertTrue(usage!!.completion > 0)

        val called = client.stream(endpoint, listOf(ApiMessage("user", "看看 get_weather")), listOf(ToolSpecs.getWeather)).toList()
        val calls = (called.last() as ChatEvent.ToolCalls).calls
        assertEquals("get_weather", calls.single().name)
        assertTrue(ToolArgs.parse(calls.single().arguments) != null)
    }

    @Test
    fun refusedRequestFailsWithServiceText() = runBlocking {
        val result = runCatching {
            client.stream(ApiEndpoint("http://127.0.0.1:$port/v1", "key", "no-such-model"), listOf(ApiMessage("user", "hi"))).toList()
        }
        val error = result.exceptionOrNull() as ChatException
        assertEquals(404, error.status)
        assertTrue(error.message!!.contains("no-such-model"))
        assertEquals(listOf("stand-in-chat", "stand-in-vision"), client.models(ApiEndpoint("http://127.0.0.1:$port/v1", "key", "")))
    }
}
