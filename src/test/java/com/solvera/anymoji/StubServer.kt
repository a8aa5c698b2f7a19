/*
 * Makes sure a local stub HTTP server answers at URL_BASE. The lazy started value probes for it,
 * launches the stub server from its Java source as a child process if needed, and keeps the
 * outcome for the rest of the JVM.
 */
package com.solvera.anymoji

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Starts the replacement server of stubs/server (java AnymojiStubServer.java) on the port that the app's
 * server_url names, once per test JVM, and stops it when the JVM ends. A server already answering there is used.
 */
object StubServer {
    const val URL_BASE = "http://127.0.0.1:8990/"

    private val started: Boolean by lazy {
        if (!answers()) {
            // Climbs from the working directory to the first parent that holds stubs/server; first
            // throws if no parent does.
            val root = generateSequence(File("").absoluteFile) { it.parentFile }.first { File(it, "stubs/server").isDirectory }
            val process = ProcessBuilder(
                File(System.getProperty("java.home"), "bin/java").path, "stubs/server/AnymojiStubServer.java", "8990", "stubs/server/data"
            ).directory(root).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
            Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
            // Polls every 100 ms for up to about 20 s; once the server answers, the remaining
            // rounds return at once.
            repeat(200) { if (!answers()) Thread.sleep(100) }
        }
        answers()
    }

    /**
     * check throws IllegalStateException when the server never answered.
     */
    fun start() = check(started) { "stub server did not start" }

    fun get(path: String): String = URL(URL_BASE + path).openStream().use { String(it.readBytes()) }

    /**
     * Any error, such as a refused connection or the 500 ms connect timeout, counts as not
     * answering.
     */
    private fun answers(): Boolean = try {
        (URL(URL_BASE + "anymoji/android_version.json").openConnection() as HttpURLConnection).run {
            connectTimeout = 500; responseCode == 200
        }
    } catch (e: Exception) {
        false
    }
}
