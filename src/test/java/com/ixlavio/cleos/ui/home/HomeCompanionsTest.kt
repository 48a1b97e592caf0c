package com.ixlavio.cleos.ui.home

import androidx.test.core.app.ApplicationProvider
import com.ixlavio.cleos.CleosApp
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeCompanionsTest {
    /** WorkManager, which the app's startup provider initializes on a device (the container's Later schedules through it). */
    @Before
    fun startWorkManager() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        androidx.startup.AppInitializer.getInstance(context).initializeComponent(androidx.work.WorkManagerInitializer::class.java)
    }

    private val c = ApplicationProvider.getApplicationContext<CleosApp>().container

    @Test
    fun companionAddedRenamedAndDeletedFromHomeButTheLastOneStays() = runBlocking {
        val first = c.companions.ensure().single()
        var settingsOpened = false
        addCompanionAndOpenSettings(c) { settingsOpened = true }
        val added = c.companions.current.first { it.id != first.id }
        assertTrue(settingsOpened)
        assertEquals(2, c.companions.all.first().size)

        applyName(Who.Ai, c, added, "小满")
        assertEquals("小满", c.companions.get(added.id)!!.name)

        removeCompanion(c, added.id)
        assertEquals(listOf(first.id), c.companions.all.first().map { it.id })
        assertEquals(first.id, c.companions.current.first().id)
        removeCompanion(c, first.id)
        assertEquals(listOf(first.id), c.companions.all.first().map { it.id })
    }
}
