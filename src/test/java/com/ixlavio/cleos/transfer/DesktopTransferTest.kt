package com.ixlavio.cleos.transfer

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.ixlavio.cleos.CleosApp
import com.ixlavio.cleos.ui.settings.DesktopTransferFunction
import com.ixlavio.cleos.ui.settings.PhoneMigration
import java.io.File
import java.net.InetAddress
import java.net.NetworkInterface
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assume.assumeTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The settings' desktop transfer against the project's own receiver standing in for the desktop. */
@RunWith(RobolectricTestRunner::class)
class DesktopTransferTest {
    private val app = ApplicationProvider.getApplicationContext<CleosApp>()

    /** A private address of this machine, else one the run puts on the loopback interface (root only) and [drop]s. */
    private fun privateAddress(): Pair<String, () -> Unit> {
        NetworkInterface.getNetworkInterfaces().toList().flatMap { it.inetAddresses.toList() }.map { it.hostAddress.orEmpty() }
            .firstOrNull { PairingTicket.privateIpv4(it) }?.let { return it to {} }
        val address = "10.${Random.nextInt(256)}.${Random.nextInt(256)}.${Random.nextInt(1, 255)}"
        fun ip(vararg args: String) = runCatching { ProcessBuilder("ip", *args).start().waitFor() == 0 }.getOrDefault(false)
        assumeTrue("no private address and none can be added", ip("addr", "add", "$address/32", "dev", "lo"))
        return address to { ip("addr", "del", "$address/32", "dev", "lo") }
    }

    /** The desktop's TLS context: a fresh self-signed key made with the JDK's keytool, and its pin. */
    private fun desktopCertificate(): Pair<SSLContext, String> {
        val store = File(app.cacheDir, "desk.p12").apply { delete() }
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        assertEquals(0, ProcessBuilder(keytool, "-genkeypair", "-alias", "desk", "-keyalg", "EC", "-groupname", "secp256r1",
            "-dname", "CN=desk", "-validity", "2", "-storetype", "PKCS12", "-keystore", store.path, "-storepass", "secret")
            .redirectErrorStream(true).start().also { it.inputStream.readBytes() }.waitFor())
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "secret".toCharArray()) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, "secret".toCharArray()) }
        val pin = hex(MessageDigest.getInstance("SHA-256").digest(keys.getCertificate("desk").encoded))
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) } to pin
    }

    @Test
    fun transferSendsABackupAndTheReceiversDigestMatches() {
        val (address, drop) = privateAddress()
        try {
            val (context, pin) = desktopCertificate()
            val received = CompletableFuture<String>()
            lateinit var desktop: TransferReceiver
            desktop = TransferReceiver(context, InetAddress.getByName(address), pin, File(app.cacheDir, "desk"),
                onState = { if (it.stage == "approval") desktop.approve() }) { backup -> backup.use { received.complete(hex(digestFile(it.file))) } }
            var sent: String? = null
            val migration = PhoneMigration(CoroutineScope(Dispatchers.Default)) { use ->
                DesktopTransferFunction(app.container.backup).invoke { file -> sent = hex(digestFile(file)); use(file) }
            }
            migration.scanned(desktop.ticket.encode())
            migration.start()
            var waits = 0
            while (migration.busy && waits++ < 600) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
            assertTrue(migration.message, migration.message.startsWith("传输完成"))
            assertEquals(sent, received.get(10, TimeUnit.SECONDS))
        } finally {
            drop()
        }
    }
}
