package com.ixlavio.cleos.data

import android.app.Application
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import androidx.test.core.app.ApplicationProvider
import com.ixlavio.cleos.ai.ToolGroup
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun settingsSurviveAFreshRepositoryAndLegacyKeysAreDropped() = runBlocking {
        val store = preferencesStore(context.preferencesDataStoreFile("settings"))
        val legacy = stringPreferencesKey("speech_mcp_server")
        store.edit { it[legacy] = "old" }
        SettingsRepository(context).update {
            it.copy(userName = "小林", bubblePaddingX = 30, feedPhotoTas = listOf(5, 0, 3), tools = setOf(ToolGroup.Memory))
        }
        val repository = SettingsRepository(context)
        val s = repository.current()
        assertEquals("小林", s.userName)
        assertEquals(24, s.bubblePaddingX)
        assertEquals(listOf(3L, 5L), s.feedPhotoTas)
        assertEquals(setOf(ToolGroup.Memory), s.tools)
        assertNull(store.data.first()[legacy])
        // The conversation id is kept as text but read back as a number.
        repository.setCurrentConversation(7)
        assertEquals(7L, repository.currentConversation.first())
        repository.setCurrentConversation(null)
        assertNull(repository.currentConversation.first())
    }
}
