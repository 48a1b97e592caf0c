package com.ixlavio.cleos.ui.settings

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.ixlavio.cleos.CleosApp
import com.ixlavio.cleos.ai.StandIn
import com.ixlavio.cleos.data.db.LoreEntity
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The settings pages' view model on the real container. */
@RunWith(RobolectricTestRunner::class)
class SettingsViewModelTest {
    private val c = ApplicationProvider.getApplicationContext<CleosApp>().container

    @Test
    fun savesTheTasEndpointWithItsKeyAndListsTheStandInsModels() = runBlocking {
        val ta = c.companions.current()
        val vm = SettingsViewModel(c)
        val url = "http://127.0.0.1:${StandIn.port}/v1"
        vm.saveEndpoint(EndpointTarget.Chat, "$url/", "stand-in-chat", "sk-settings-test")
        assertEquals("sk-settings-test", c.secrets.key(url))
        val saved = c.companions.get(ta.id)!!
        assertEquals(url to "stand-in-chat", saved.apiBaseUrl to saved.apiModel)
        assertTrue("stand-in-chat" in vm.listModels(url, ""))
    }

    @Test
    fun backupRestoresAndUndoBringsBackWhatTheRestoreReplaced() {
        val ta = runBlocking { c.companions.current() }
        val vm = SettingsViewModel(c)
        fun lore(title: String) = runBlocking {
            val now = System.currentTimeMillis()
            c.db.lore().insert(LoreEntity(companionId = ta.id, title = title, content = "…", createdAt = now, updatedAt = now))
        }
        fun titles() = runBlocking { c.db.lore().allFor(ta.id).map { it.title } }
        fun settle() {
            repeat(400) {
                shadowOf(Looper.getMainLooper()).idle()
                if (!vm.backupBusy) return
                Thread.sleep(25)
            }
            error("backup job did not finish: ${vm.backupMessage}")
        }
        lore("backed up")
        val file = File(ApplicationProvider.getApplicationContext<CleosApp>().cacheDir, "settings-backup.zip")
        vm.backup { file.outputStream() }
        settle()
        assertTrue(vm.backupMessage, vm.backupMessage.startsWith("备份完成"))

        lore("written after the backup")
        vm.restore { file.inputStream() }
        settle()
        assertEquals(listOf("backed up"), titles())
        assertTrue(vm.canUndoRestore)

        vm.undoRestore()
        settle()
        assertEquals(listOf("backed up", "written after the backup"), titles().sorted())
        assertFalse(vm.canUndoRestore)
    }
}
