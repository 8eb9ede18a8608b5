/*
 * Runs stubs/board.py as a child process for one test, with stderr merged into stdout. A daemon
 * thread copies each printed line into a synchronized list. awaitLine polls that list, and send
 * writes to the script's stdin and then waits for its echo.
 */
package com.renvora.sdk

import java.util.Collections
import java.util.concurrent.TimeUnit

/** Starts stubs/board.py for one test, collects what it prints and feeds it lines on its stdin. */
class BoardStandIn(vararg args: String) : AutoCloseable {
    private val process = ProcessBuilder(listOf("python3", "stubs/board.py") + args).redirectErrorStream(true).start()
    private val lines = Collections.synchronizedList(mutableListOf<String>())

    init {
        // The thread is a daemon so a blocked read cannot keep the JVM alive.
        Thread { process.inputStream.bufferedReader().forEachLine { lines += it } }.apply { isDaemon = true }.start()
        // The constructor returns only after the script reports readiness, or throws after 3 s.
        awaitLine { it.startsWith("board ready") }
    }

    fun send(line: String) {
        process.outputStream.write("$line\n".toByteArray())
        process.outputStream.flush()
        // The script echoes each command with its first space turned into ": ", so "left off" is
        // confirmed by "left: off".
        awaitLine { it == line.replaceFirst(" ", ": ") }
    }

    fun awaitLine(timeoutMs: Long = 3_000, match: (String) -> Boolean): String {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            // The list is locked while searching so the reader thread cannot modify it mid-scan.
            // The search covers every line collected since start.
            synchronized(lines) { lines.firstOrNull(match) }?.let { return it }
            check(process.isAlive) { "stand-in stopped: $lines" }
            Thread.sleep(20)
        }
        throw AssertionError("stand-in did not print the line; it printed $lines")
    }

    override fun close() {
        process.destroy()
        process.waitFor(5, TimeUnit.SECONDS)
    }
}
