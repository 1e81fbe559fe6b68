package it.valneno.nonet

import java.io.File
import java.net.URL
import java.nio.file.Files
import org.json.JSONObject

/**
 * Runs stubs/backend/nonet_backend.py on a free local port for one test class and points the app
 * at it through the system property nonet.api.baseUrl.
 */
class BackendStub : AutoCloseable {
    val outbox: File = Files.createTempDirectory("nonet-outbox").toFile()
    private val process: Process
    val baseUrl: String

    init {
        val script = File(System.getProperty("nonet.stubs.dir", "../stubs"), "backend/nonet_backend.py")
        process = ProcessBuilder("python3", script.path, "--port", "0", "--outbox", outbox.path)
            .redirectErrorStream(true)
            .start()
        val banner = process.inputStream.bufferedReader().readLine() ?: error("backend stand-in did not start")
        baseUrl = Regex("http://127\\.0\\.0\\.1:\\d+").find(banner)!!.value
        System.setProperty("nonet.api.baseUrl", baseUrl)
    }

    /** What the stand-in recorded: API calls, task events, push tokens. */
    fun state(): JSONObject = JSONObject(URL("$baseUrl/?rest_route=/stub/state").readText())

    /** The link of the last magic-link mail. */
    fun lastMailedLink(): String =
        JSONObject(File(outbox, "outbox.jsonl").readLines().last()).getString("link")

    override fun close() {
        process.destroy()
        System.clearProperty("nonet.api.baseUrl")
    }
}
