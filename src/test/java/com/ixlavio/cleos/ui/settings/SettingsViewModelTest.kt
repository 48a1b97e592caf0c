package com.ixlavio.cleos.ui.settings

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.ixlavio.cleos.CleosApp
import com.ixlavio.cleos.awaitOffMain
import com.ixlavio.cleos.ai.StandIn
import com.ixlavio.cleos.data.db.LoreEntity
import java.io.File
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
    fun savesTheTasEndpointWithItsKeyAndListsTheStandInsModels() {
        val vm = SettingsViewModel(c)
        val ta = awaitOffMain { c.companions.current() }
        val url = "http://127.0.0.1:${StandIn.port}/v1"
        // The view model loads its companion on the main looper; the endpoint is saved for that one.
        var waits = 0
        while (vm.companionId != ta.id && waits++ < 400) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) }
        awaitOffMain { vm.saveEndpoint(EndpointTarget.Chat, "$url/", "stand-in-chat", "sk-settings-test") }
        assertEquals("sk-settings-test", awaitOffMain { c.secrets.key(url) })
        val saved = awaitOffMain { c.companions.get(ta.id)!! }
        assertEquals(url to "stand-in-chat", saved.apiBaseUrl to saved.apiModel)
        awaitOffMain { c.httpPermissions.set("http://127.0.0.1:${StandIn.port}", true) }
        assertTrue("stand-in-chat" in awaitOffMain { vm.listModels(url, "") })
    }

    @Test
    fun backupRestoresAndUndoBringsBackWhatTheRestoreReplaced() {
        val vm = SettingsViewModel(c)
        val ta = awaitOffMain { c.companions.current() }
        fun lore(title: String) = awaitOffMain {
            val now = System.currentTimeMillis()
            c.db.lore().insert(LoreEntity(companionId = ta.id, title = title, content = "…", createdAt = now, updatedAt = now))
        }
        fun titles() = awaitOffMain { c.db.lore().allFor(ta.id).map { it.title } }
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
