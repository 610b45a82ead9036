/*
 * Starts a Python process on a throwaway copy of the content folder, reads the address it prints
 * and publishes it as a system property. close undoes all three.
 */
package ro.priretro.pravila

import java.io.Closeable
import java.io.File
import java.nio.file.Files

/**
 * Runs the update server stand-in (stubs/update_server.py) over a copy of its content folder,
 * which a test may change, and points the app at it through the pravila.updateBaseUrl setting.
 */
class UpdateServer(token: String? = null) : Closeable {
    val content: File = Files.createTempDirectory("pravila-content").toFile()
        .also { File("stubs/update-content").copyRecursively(it, overwrite = true) }
    /**
     * Port 0 lets the system pick a free port. The token flag and its value are added together or
     * not at all.
     */
    private val process = ProcessBuilder(
        listOf("python3", "stubs/update_server.py", "--port", "0", "--content", content.path) +
            listOfNotNull(token?.let { "--token" }, token),
    ).redirectError(ProcessBuilder.Redirect.DISCARD).start()
    /**
     * readLine blocks until the server's first output line. If that line lacks the prefix, the
     * whole line becomes the URL.
     */
    val url: String = process.inputStream.bufferedReader().readLine().substringAfter("Serving on ")

    init {
        System.setProperty("pravila.updateBaseUrl", url)
    }

    /** Stops the server; the app stays pointed at it, so it finds no server. */
    fun stop() {
        process.destroy()
        // Waiting for the exit makes sure the process is gone before close deletes its folder.
        process.waitFor()
    }

    override fun close() {
        stop()
        System.clearProperty("pravila.updateBaseUrl")
        content.deleteRecursively()
    }
}
