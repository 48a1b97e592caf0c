package com.ixlavio.cleos.ui.chat

import android.graphics.Bitmap
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.ixlavio.cleos.CleosApp
import com.ixlavio.cleos.ai.StandIn
import com.ixlavio.cleos.awaitOffMain
import com.ixlavio.cleos.data.MessageImages
import com.ixlavio.cleos.data.db.CompanionEntity
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatPicturesTest {
    private val app = ApplicationProvider.getApplicationContext<CleosApp>()
    private val c = app.container

    @Before
    fun startWorkManager() {
        androidx.startup.AppInitializer.getInstance(app).initializeComponent(androidx.work.WorkManagerInitializer::class.java)
    }

    @Test
    fun attachedPictureIsSentAndAnsweredAndDetachedOneIsDropped() {
        val conv = runBlocking {
            val base = "http://127.0.0.1:${StandIn.port}/v1"
            c.secrets.setKey(base, "key")
            c.httpPermissions.set("http://127.0.0.1:${StandIn.port}", true)
            val ta = c.db.companions().insert(CompanionEntity(name = "Cleo", apiBaseUrl = base, apiModel = "stand-in-chat", createdAt = 0))
            c.settings.setCurrentCompanion(ta)
            c.chat.newConversation(ta).also { c.settings.setCurrentConversation(it) }
        }
        val vm = ChatViewModel(c)
        awaitOffMain { withTimeout(10_000) { while (vm.conversationId.value != conv) delay(20) } }
        val png = File(app.cacheDir, "picked.png")
        png.outputStream().use { Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        vm.attach(listOf(Uri.fromFile(png), Uri.fromFile(png)))
        awaitOffMain { withTimeout(10_000) { while (vm.attached.size < 2) delay(20) } }
        val (kept, dropped) = vm.attached.toList()
        vm.detach(dropped)
        awaitOffMain { withTimeout(10_000) { while (c.images.file(dropped.file).exists()) delay(20) } }
        assertEquals(listOf(kept), vm.attached.toList())

        vm.send("看看这张")
        awaitOffMain { withTimeout(30_000) { while (c.db.messages().forFavorite(conv).lastOrNull()?.content != "听到你说「看看这张」了。") delay(50) } }
        val sent = runBlocking { c.db.messages().forFavorite(conv) }.first()
        assertEquals(listOf(kept), MessageImages.decode(sent.images))
        assertEquals(8, kept.width)
        assertFalse(vm.attached.isNotEmpty())
    }
}
