package com.ixlavio.cleos.data

import com.ixlavio.cleos.Internet
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The Wikipedia lookup against the stand-in. */
class WorldTopicSearchTest {
    init { Internet.ensure() }

    @Test
    fun aLookupGivesAtMostThreeIntroEntriesOfTheWiki() = runBlocking {
        val entries = WorldTopicSearch().search(" 长城 ")
        assertEquals(3, entries.size)
        assertTrue(entries.all { WorldTopicSearch.validUrl(it.url) && it.text.startsWith("百科导言摘要") })
        assertEquals("长城", entries.first().title)
    }

    @Test(expected = IllegalStateException::class)
    fun aRedirectIsRefused() {
        // the stand-in answers a term starting with → by a redirect to another host
        runBlocking { WorldTopicSearch().search("→长城") }
    }
}
