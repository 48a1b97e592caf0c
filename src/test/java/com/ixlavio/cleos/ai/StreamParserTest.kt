package com.ixlavio.cleos.ai

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class StreamParserTest {
    private fun chunk(delta: String) = """{"choices":[{"delta":$delta}]}"""

    @Test
    fun splitChunksJoinThinkingTextToolCallAndUsage() {
        val p = StreamParser()
        val events = p.feed(chunk("""{"content":"<thi"}""")) +
            p.feed(chunk("""{"content":"nk>hmm</think>Hi"}""")) +
            p.feed(chunk("""{"reasoning_content":"why"}""")) +
            p.feed(chunk("""{"tool_calls":[{"index":0,"id":"c1","function":{"name":"get_weather","arguments":"{\"ci"}}]}""")) +
            p.feed(chunk("""{"tool_calls":[{"index":0,"function":{"arguments":"ty\":\"Oslo\"}"}}]}""")) +
            p.feed("not json") +
            p.feed("""{"choices":[],"usage":{"prompt_tokens":7,"completion_tokens":3}}""") + p.finish()
        assertEquals(
            listOf(ChatEvent.Reasoning("hmm", false), ChatEvent.Delta("Hi"), ChatEvent.Reasoning("why")),
            events,
        )
        assertEquals(listOf(ToolCall("c1", "get_weather", """{"city":"Oslo"}""")), p.toolCalls())
        assertEquals(7L, p.usage?.prompt)
        assertEquals(3L, p.usage?.completion)
    }

    @Test
    fun errorBodyAndEmptyReplyThrow() {
        try {
            StreamParser().feed("""{"error":{"message":"quota exceeded"}}""")
            fail()
        } catch (e: ChatException) {
            assertTrue(e.message!!.contains("quota exceeded"))
        }
        try {
            StreamParser().wholeReply("  ")
            fail()
        } catch (e: ChatException) {
            assertTrue(e.retryableNetwork)
        }
        // A plain (non-streamed) reply whose text carries a bare closing tag.
        assertEquals(
            listOf(ChatEvent.Reasoning("plan", false), ChatEvent.Delta("Done")),
            StreamParser().wholeReply("""{"choices":[{"message":{"content":"plan</think>Done"}}]}"""),
        )
    }
}
