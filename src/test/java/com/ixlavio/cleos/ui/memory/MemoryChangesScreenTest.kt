package com.ixlavio.cleos.ui.memory

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.ixlavio.cleos.CleosApp
import com.ixlavio.cleos.ai.StandIn
import com.ixlavio.cleos.awaitOffMain
import com.ixlavio.cleos.composeRuleIn
import com.ixlavio.cleos.data.AppSettings
import com.ixlavio.cleos.data.MemoryDetails
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.data.db.MemoryEntity
import com.ixlavio.cleos.ui.theme.CleosTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MemoryChangesScreenTest {
    private val app = ApplicationProvider.getApplicationContext<CleosApp>()
    private val c = app.container
    private val compose = createComposeRule()

    @get:Rule val rules: RuleChain = composeRuleIn(app, compose)

    @Test
    fun companionsSuggestionIsAppliedOnTheChangesScreen() {
        val owner = runBlocking {
            val base = "http://127.0.0.1:${StandIn.port}/v1"
            c.secrets.setKey(base, "key")
            c.httpPermissions.set("http://127.0.0.1:${StandIn.port}", true)
            val owner = c.db.companions().insert(CompanionEntity(name = "Cleo", apiBaseUrl = base, apiModel = "stand-in-chat", createdAt = 0))
            c.settings.setCurrentCompanion(owner)
            listOf("绿茶", "红茶").forEach { detail ->
                c.memoryStore.write(owner, emptyList(), listOf(MemoryEntity(companionId = owner, kind = "interest", name = "喝茶",
                    summary = "喜欢喝茶", details = MemoryDetails.encode(listOf(detail)), pinned = false, source = "test",
                    createdAt = 1, updatedAt = 1)), "manual", "user")
            }
            owner
        }
        compose.setContent { CleosTheme(AppSettings(), c.images) { MemoryChangesScreen({}, {}) } }
        compose.onNodeWithText("请 TA 协助整理").performClick()
        compose.onNodeWithText("发送并检查").performClick()
        compose.waitUntil(60_000) { compose.onAllNodesWithText("待查看的整理建议").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("待查看的整理建议").performClick()
        compose.onNodeWithText("采用").performClick()
        awaitOffMain {
            withTimeout(30_000) {
                while (c.db.memories().allFor(owner).map { MemoryDetails.decode(it.details) } != listOf(listOf("绿茶", "红茶"))) delay(50)
            }
        }
    }
}
