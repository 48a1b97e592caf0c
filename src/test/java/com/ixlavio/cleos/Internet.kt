package com.ixlavio.cleos

import java.io.File
import java.net.Socket

/**
 * The stand-ins for the outside hosts (stubs/start): started for this test JVM when nothing answers
 * on 127.0.0.1:443 yet, and then stopped when it ends. Call before making the HTTP client, since
 * the client reads the trust store stubs/start makes.
 */
object Internet {
    private val started: Unit by lazy {
        val root = listOf(File(".."), File(".")).first { File(it, "stubs/start").exists() }
        val running = runCatching { Socket("127.0.0.1", 443).close() }.isSuccess
        check(ProcessBuilder("stubs/start").directory(root).inheritIO().start().waitFor() == 0) { "stubs/start failed" }
        if (!running) Runtime.getRuntime().addShutdownHook(Thread { ProcessBuilder("stubs/stop").directory(root).start().waitFor() })
    }

    fun ensure() = started
}
