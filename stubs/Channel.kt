/*
 * Stand-in for a live TV channel (an IPTV provider's HTTP server). It sends a real MPEG-TS clip
 * (H.264 + AAC, a keyframe each second, made by ffmpeg from a test pattern and a tone into
 * target/clip.ts on first use) at about real-time pace after a short burst, then ends the
 * response. Each path plays once, as a live channel that has gone off the air: asked again, it
 * answers 200 with nothing. `?seconds=N` plays only the first N seconds; /missing.ts answers 404.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

class Channel(host: String, port: Int = 0) : AutoCloseable {
    private val played = ConcurrentHashMap.newKeySet<String>()
    private val server = HttpServer.create(InetSocketAddress(host, port), 16)

    /** The base URL, such as http://10.77.0.2:40123; any path under it is a channel. */
    val url: String

    init {
        val bytes = clip().readBytes()
        val rate = bytes.size / CLIP_SECONDS // bytes per second of footage
        server.executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
        server.createContext("/") { ex ->
            ex.use {
                val path = ex.requestURI.path
                if (path == "/missing.ts") {
                    ex.sendResponseHeaders(404, -1)
                    return@use
                }
                val seconds = ex.requestURI.query?.substringAfter("seconds=", "")?.toDoubleOrNull()
                val length = if (played.add(path)) minOf(bytes.size, ((seconds ?: CLIP_SECONDS) * rate).toInt() / 188 * 188) else 0
                ex.responseHeaders.add("Content-Type", "video/mp2t")
                ex.sendResponseHeaders(200, if (length == 0) -1 else length.toLong())
                val start = System.currentTimeMillis()
                var sent = 0
                runCatching {
                    while (sent < length) {
                        val n = minOf(188 * 70, length - sent)
                        ex.responseBody.write(bytes, sent, n)
                        ex.responseBody.flush()
                        sent += n
                        // The first BURST seconds go at once, the rest at the clip's own pace.
                        val due = start + ((sent.toDouble() / rate - BURST) * 1000).toLong()
                        Thread.sleep(maxOf(0, due - System.currentTimeMillis()))
                    }
                }
            }
        }
        server.start()
        url = "http://$host:${server.address.port}"
    }

    override fun close() = server.stop(0)

    companion object {
        const val CLIP_SECONDS = 30.0
        const val BURST = 8.0

        /** Makes target/clip.ts with ffmpeg once, and returns it. */
        @Synchronized
        fun clip(): File {
            val file = File("target/clip.ts")
            if (file.length() > 0) return file
            file.parentFile.mkdirs()
            val p = ProcessBuilder(
                "ffmpeg", "-v", "error", "-y",
                "-f", "lavfi", "-i", "testsrc=size=320x180:rate=25",
                "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100",
                "-t", CLIP_SECONDS.toString(), "-c:v", "libx264", "-preset", "ultrafast",
                "-g", "25", "-keyint_min", "25", "-sc_threshold", "0", "-pix_fmt", "yuv420p",
                "-c:a", "aac", "-b:a", "64k", "-f", "mpegts", file.path,
            ).inheritIO().start()
            check(p.waitFor() == 0) { "ffmpeg could not make ${file.path}" }
            return file
        }
    }
}
