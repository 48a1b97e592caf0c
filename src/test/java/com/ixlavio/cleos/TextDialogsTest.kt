package com.ixlavio.cleos

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.test.printToString
import androidx.startup.AppInitializer
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManagerInitializer
import com.ixlavio.cleos.data.TaPhoneProfile
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.data.db.MemoryEntity
import com.ixlavio.cleos.data.TaPhoneProfiles
import com.ixlavio.cleos.transfer.PairingTicket
import com.ixlavio.cleos.ui.phone.PhoneThemePresets
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The jobs behind the app's dialogs that hold a text field, from MainActivity as a user reaches them. */
@RunWith(RobolectricTestRunner::class)
class TextDialogsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: CleosApp = ApplicationProvider.getApplicationContext()
    private val c = app.container

    // What the manifest's startup provider does when the app starts on a device.
    @Before fun startWorkManager() { AppInitializer.getInstance(app).initializeComponent(WorkManagerInitializer::class.java) }

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun await(what: String, until: () -> Boolean) = try {
        compose.waitUntil(60_000, until)
    } catch (e: Throwable) {
        throw AssertionError("$what not shown; on screen:\n" + compose.onAllNodes(isRoot()).fetchSemanticsNodes().indices.joinToString("\n") {
            compose.onAllNodes(isRoot())[it].printToString()
        }, e)
    }

    /** Starts the app as the launcher does and closes the update prompt it opens at start. */
    private fun launch() {
        runBlocking { c.companions.ensure() }
        compose.launchMain(app)
    }

    private fun typeInDialog(text: String) =
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement(text)

    @Test
    fun companionRenamedFromHome() {
        val ta = runBlocking { c.companions.ensure().single().also { c.companions.update(it.id) { t -> t.copy(name = "阿澄") } } }
        launch()
        compose.onNodeWithContentDescription("主页").performClick()
        await("Home") { shows("阿澄") }
        val rename = SemanticsMatcher("改名字") { it.config.getOrNull(SemanticsActions.OnClick)?.label == "改名字" }
        compose.onNode(rename and hasText("阿澄")).performClick()
        typeInDialog("小澄")
        compose.onNodeWithText("Save").performClick()
        await("new name") { compose.onAllNodes(rename and hasText("小澄")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals("小澄", runBlocking { c.companions.get(ta.id)!!.name })
    }

    @Test
    fun pastedPairingCodeAsksToConfirmThatComputer() {
        launch()
        await("settings button") { compose.onAllNodes(hasContentDescription("设置")).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasContentDescription("设置"))[0].performClick()
        await("settings") { shows("备份与迁移") }
        compose.onNodeWithText("备份与迁移").performScrollTo().performClick()
        await("data page") { shows("粘贴配对码") }
        compose.onNodeWithText("粘贴配对码").performScrollTo().performClick()
        val ticket = PairingTicket.create("192.168.1.20", 40123, "ab".repeat(32), "书房电脑")
        typeInDialog(ticket.encode())
        compose.onNodeWithText("连接").performClick()
        await("ticket") { shows("书房电脑\n192.168.1.20:40123\n核对码 ${ticket.verificationCode}") }
    }

    @Test
    fun phoneThemeAndWeatherCitySaved() {
        val ta = runBlocking {
            c.companions.ensure().single().also { t ->
                // The TA let the user in: the phone opens with a swipe.
                c.settings.update { it.copy(taPhones = it.taPhones + (t.id.toString() to TaPhoneProfile(accessControlEnabled = false))) }
            }
        }
        fun profile() = runBlocking { TaPhoneProfiles.forTa(c.settings.current().taPhones, ta.id) }
        launch()
        compose.onNodeWithContentDescription("手机").performClick()
        await("lock screen") { shows("上滑或轻点解锁") }
        compose.onNodeWithText("上滑或轻点解锁").performTouchInput { swipeUp(endY = top - 300f) }
        await("phone home") { compose.onAllNodes(hasContentDescription("手机外观与设置")).fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithContentDescription("手机外观与设置").performClick()
        val swatch = hasAnyAncestor(isDialog()) and hasClickAction() and SemanticsMatcher("no text") { SemanticsProperties.Text !in it.config && SemanticsProperties.Role !in it.config }
        compose.onAllNodes(swatch)[1].performClick()
        typeInDialog("今天也很好")
        compose.onNodeWithText("保存").performClick()
        await("saved theme") { profile().signature == "今天也很好" }
        assertEquals(PhoneThemePresets.all[1].index, profile().themeIndex)

        compose.onNode(hasText("龙岗区", substring = true) and hasClickAction()).performScrollTo().performClick()
        typeInDialog("杭州")
        compose.onNodeWithText("保存").performClick()
        await("saved city") { profile().weatherCity == "杭州" }
    }

    /** Makes the group 周末 of Cleo and Mira and opens it from 对话记录 › 群聊; gives the members' ids and the group's. */
    private fun openGroup(): Pair<List<Long>, Long> {
        val made = runBlocking {
            val ids = listOf("Cleo", "Mira").map { c.db.companions().insert(CompanionEntity(name = it, apiBaseUrl = "", apiModel = "", createdAt = 0)) }
            ids to c.groupChat.create("周末", ids)
        }
        launch()
        await("chat") { compose.onAllNodes(hasContentDescription("对话记录")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("对话记录").performClick()
        await("conversations") { shows("群聊") }
        compose.onNodeWithText("群聊").performClick()
        await("group list") { shows("周末") }
        compose.onNodeWithText("周末").performClick()
        await("group chat") { compose.onAllNodes(hasContentDescription("群内小本本")).fetchSemanticsNodes().isNotEmpty() }
        return made
    }

    @Test
    fun lineKeptInTheGroupNotebook() {
        openGroup()
        compose.onNodeWithContentDescription("群内小本本").performClick()
        await("notebook") { shows("记一条") }
        compose.onNodeWithText("记一条").performClick()
        val fields = compose.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))
        fields[0].performTextReplacement("周末约定")
        fields[1].performTextReplacement("周六一起去看海")
        compose.onNodeWithText("保存记录").performClick()
        await("kept line") { shows("周末约定") && !shows("保存记录") }
    }

    @Test
    fun memberPrivateMemorySharedWithTheGroup() {
        val (ids, group) = openGroup()
        val memory = runBlocking {
            c.db.memories().insert(MemoryEntity(companionId = ids[0], kind = "interest", name = "怕黑", summary = "晚上要开灯", details = "[]", pinned = false, source = "chat", createdAt = 1, updatedAt = 1))
        }
        compose.onNodeWithContentDescription("群聊成员").performClick()
        await("members") { shows("记忆共享") }
        compose.onAllNodesWithText("记忆共享")[0].performClick()
        await("sharing dialog") { shows("Cleo的记忆共享") && compose.onAllNodes(hasContentDescription("选择")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(isToggleable() and hasAnyAncestor(isDialog())).performClick()
        compose.onNodeWithContentDescription("选择").performClick()
        compose.onNodeWithText("保存").performClick()
        await("shared") { shows("已开启记忆共享") }
        val cleo = runBlocking { c.db.groups().observeMembers(group).first() }.single { it.companionId == ids[0] }
        assertEquals(true, cleo.sharePrivateMemories)
        assertTrue(memory.toString() in cleo.privateMemoryGrants)
    }
}
