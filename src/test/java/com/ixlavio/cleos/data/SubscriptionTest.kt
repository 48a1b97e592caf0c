package com.ixlavio.cleos.data

import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.ixlavio.cleos.CleosApp
import com.ixlavio.cleos.awaitOffMain
import com.ixlavio.cleos.ui.settings.SettingsPage
import java.io.File
import java.math.BigInteger
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The subscription against the hub stand-in (stubs/hub.py), which signs in but never sells. */
@RunWith(RobolectricTestRunner::class)
class SubscriptionTest {
    private val app = ApplicationProvider.getApplicationContext<CleosApp>()
    private val c = app.container

    @Test
    fun redeemDeepLinkReachesTheAppAndQueuesItsCode() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("cleos://redeem?code=CARD-42")).setPackage(app.packageName)
        assertEquals("com.ixlavio.cleos.MainActivity", app.packageManager.resolveActivity(link, 0)?.activityInfo?.name)
        c.subscription.queueRedeemCode(SubscriptionRules.parseRedeemDeepLink(link.dataString))
        assertEquals(SettingsPage.Subscription, SettingsPage.of("Subscription"))
        assertEquals("CARD-42", c.subscription.consumeRedeemCode())
        assertNull(SubscriptionRules.parseRedeemDeepLink("https://redeem?code=CARD-42"))
    }

    @Test
    fun loginLeavesThePlanInactiveAndRedeemIsRefused() = awaitOffMain {
        val ta = c.companions.current()
        val email = "someone@example.com"
        c.subscription.state.first { it.deviceId.isNotEmpty() }
        c.subscription.setHubUrl("http://127.0.0.1:$hubPort")
        c.subscription.sendCode(email)
        val code = BigInteger(1, MessageDigest.getInstance("SHA-256").digest(email.toByteArray())).mod(BigInteger.valueOf(1_000_000))
        val boot = c.subscription.verifyLogin(email, code.toString().padStart(6, '0'))
        assertFalse(boot.plan.active)
        assertTrue(c.subscription.state.value.isLoggedIn)
        assertEquals(ta.apiBaseUrl, c.companions.get(ta.id)!!.apiBaseUrl)
        val refused = runCatching { c.subscription.redeemCard("CARD-42") }.exceptionOrNull()
        assertEquals("卡密无效", refused?.message)
        assertFalse(c.subscription.state.value.bootstrap!!.plan.active)
    }

    private companion object {
        val hubPort: Int by lazy {
            val port = ServerSocket(0).use { it.localPort }
            val script = listOf(File("../stubs/hub.py"), File("stubs/hub.py")).first { it.exists() }
            val server = ProcessBuilder("python3", script.path, "--port", "$port").inheritIO().start()
            Runtime.getRuntime().addShutdownHook(Thread { server.destroy() })
            repeat(100) {
                if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return@lazy port
                Thread.sleep(50)
            }
            error("hub stand-in did not start")
        }
    }
}
