package com.ixlavio.cleos.ui.memory

import androidx.test.core.app.ApplicationProvider
import com.ixlavio.cleos.CleosApp
import com.ixlavio.cleos.data.MemoryDetails
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.data.db.MemoryEntity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MemoryTest {
    private val c = ApplicationProvider.getApplicationContext<CleosApp>().container

    private suspend fun remember(owner: Long, detail: String) = c.memoryStore.write(owner, emptyList(), listOf(MemoryEntity(
        companionId = owner, kind = "interest", name = "喝茶", summary = "喜欢喝茶", details = MemoryDetails.encode(listOf(detail)),
        pinned = false, source = "test", createdAt = 1, updatedAt = 1)), "manual", "user")

    @Test
    fun memoryEditedThenDeleted() = runBlocking {
        val owner = c.db.companions().insert(CompanionEntity(apiBaseUrl = "", apiModel = "", createdAt = 1))
        remember(owner, "绿茶")
        val id = c.db.memories().allFor(owner).single().id
        val vm = MemoryEditViewModel(c, id)
        vm.load()
        vm.summary = "只喝绿茶"
        vm.details = "绿茶\n\n绿茶\n不加糖"
        vm.save()
        val edited = c.db.memories().get(id)!!
        assertEquals("只喝绿茶" to listOf("绿茶", "不加糖"), edited.summary to MemoryDetails.decode(edited.details))
        vm.delete()
        assertNull(c.db.memories().get(id))
        // Forgotten content is not written back on its own.
        assertTrue(runCatching { c.memoryStore.write(owner, emptyList(), listOf(edited.copy(id = 0)), "remember", "ai") }.isFailure)
    }

    @Test
    fun proposedMergeAppliedThenUndone() = runBlocking {
        val owner = c.db.companions().insert(CompanionEntity(apiBaseUrl = "", apiModel = "", createdAt = 1))
        remember(owner, "绿茶")
        remember(owner, "红茶")
        c.memoryCheck.checkDuplicates(owner)
        val proposal = c.db.memoryChanges().forOwner(owner).first { it.state == "pending" }
        assertEquals(2, c.db.memories().allFor(owner).size)
        c.memoryCheck.applyProposal(owner, proposal.id)
        assertEquals(listOf("绿茶", "红茶"), MemoryDetails.decode(c.db.memories().allFor(owner).single().details))
        c.memoryCheck.undo(owner, proposal.id)
        assertEquals(listOf(listOf("绿茶"), listOf("红茶")), c.db.memories().allFor(owner).map { MemoryDetails.decode(it.details) })
        assertEquals("undone", c.db.memoryChanges().get(owner, proposal.id)!!.state)
    }
}
