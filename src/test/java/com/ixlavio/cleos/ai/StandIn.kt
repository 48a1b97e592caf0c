package com.ixlavio.cleos.ai

import java.io.File
import java.net.ServerSocket
import java.net.Socket

/** The model stand-in (stubs/llm.py), started once per test JVM on a free port. */
object StandIn {
    val port: Int by lazy {
        val port = ServerSocket(0).use { it.localPort }
        val script = listOf(File("../stubs/llm.py"), File("stubs/llm.py")).first { it.exists() }
        val server = ProcessBuilder("python3", script.path, "--port", "$port").inheritIO().start()
        Runtime.getRuntime().addShutdownHook(Thread { server.destroy() })
        repeat(100) {
            if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return@lazy port
            Thread.sleep(50)
        }
        error("stand-in did not start")
    }
}
