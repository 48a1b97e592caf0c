package com.ixlavio.cleos.ai

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules calls rest on: when a companion may ring, and how a group call takes turns. */
class CallRulesTest {
    private fun held(last: Long? = null, count: Int = 0, quiet: Boolean = false, busy: Boolean = false, mode: String = IncomingCallRules.LIMITED) =
        IncomingCallRules.held(true, true, quiet, busy, false, last, count, now = 10_000_000L, intervalMinutes = 60, dailyMax = 2, mode = mode)

    @Test
    fun companionRingsOnlyOutsideQuietTimeWithTheLineFreeAndWithinItsLimits() {
        assertNull(held())
        assertTrue(held(quiet = true)!!.contains("免打扰"))
        assertTrue(held(busy = true)!!.contains("其他通话"))
        assertTrue(held(last = 10_000_000L - 59 * 60_000L)!!.contains("间隔1 小时"))
        assertTrue(held(count = 2)!!.contains("2 次来电上限"))
        assertNull(held(last = 10_000_000L - 1, count = 2, mode = IncomingCallRules.ANYTIME))
    }

    @Test
    fun groupCallTurnsAlternateAndWordsAreLabelledOrRefused() {
        assertEquals(listOf(1L, 2L), GroupCallRules.order(listOf(1L, 2L), 0))
        assertEquals(listOf(2L, 1L), GroupCallRules.order(listOf(1L, 2L), 1))
        assertEquals(GroupCallRules.TYPED_LABEL + "好", GroupCallRules.userWords(" 好 ", typed = true))
        assertTrue(runCatching { GroupCallRules.userWords("……") }.exceptionOrNull() is GroupCallInputException)
        assertEquals("[群通话]\n说完了\n[群通话，这句未完整播完]\n还没", GroupCallRules.transcript("说完了", "还没"))
    }
}
