package com.ixlavio.cleos.ai

import org.junit.Assert.assertEquals
import org.junit.Test

class NaturalMessageSplitterTest {
    @Test
    fun splitsOnlyAtBlankLinesAndKeepsStructuredTextWhole() {
        assertEquals(listOf("嗯", "我在"), NaturalMessageSplitter.split("嗯\r\n \r\n\n我在  "))
        assertEquals(listOf("a\n\n- one\n- two"), NaturalMessageSplitter.split("a\n\n- one\n- two"))
        assertEquals(listOf("x".repeat(361)), NaturalMessageSplitter.split("x".repeat(361)))
        assertEquals(emptyList<String>(), NaturalMessageSplitter.split("  "))
    }
}
