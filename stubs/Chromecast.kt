/*
 * Stand-in for a Chromecast (a device this machine lacks). It answers mDNS queries for
 * _googlecast._tcp.local with PTR, SRV, TXT (id, fn, md) and A records, listens with TLS (a key
 * made at start by the JDK's keytool) and speaks Cast V2: CONNECT, PING, GET_STATUS, LAUNCH,
 * LOAD, PLAY, PAUSE, SET_VOLUME and STOP, answered with RECEIVER_STATUS and MEDIA_STATUS. On LOAD
 * it really fetches the HLS playlist and its segments, reports PLAYING, and IDLE with FINISHED
 * once no new segment has come for a few seconds. With [refuse] set it answers LOAD_FAILED.
 */
package stubs

import app.dornetra.cast.CastV2
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.File
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.Socket
import java.net.SocketAddress
import java.net.URI
import java.security.KeyStore
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocket
import kotlin.concurrent.thread
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import kotlinx.serialization.json.addJsonObject

class Chromecast(
    private val host: String,
    val name: String,
    private val model: String = "Chromecast",
    port: Int = 8009,
) : AutoCloseable {
    private val id = UUID.randomUUID().toString().replace("-", "")
    private val server = tls().serverSocketFactory.createServerSocket(port, 8, InetAddress.getByName(host)) as SSLServerSocket
    private val mdns = MulticastSocket(null as SocketAddress?).apply {
        reuseAddress = true
        bind(InetSocketAddress(5353))
        joinGroup(InetAddress.getByName("224.0.0.251"))
    }

    /** Answer the next LOADs with LOAD_FAILED. */
    @Volatile var refuse = false
    /** STOP messages received. */
    @Volatile var stops = 0
    @Volatile var paused = false
    @Volatile var volume = 0.5
    /** Segments fetched and checked as MPEG-TS. */
    @Volatile var segments = 0

    @Volatile private var appSession: String? = null
    @Volatile private var player = "IDLE"
    @Volatile private var load = 0

    init {
        thread(isDaemon = true, name = "stub-mdns") { answerQueries() }
        thread(isDaemon = true, name = "stub-cast") {
            while (!server.isClosed) {
                val s = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { serve(s) }
            }
        }
    }

    override fun close() {
        server.close()
        mdns.close()
    }

    // ── mDNS ────────────────────────────────────────────────────────────

    private fun answerQueries() {
        val buf = ByteArray(9000)
        while (!mdns.isClosed) {
            val p = DatagramPacket(buf, buf.size)
            runCatching { mdns.receive(p) }.getOrElse { return }
            val flags = buf[2].toInt() and 0x80
            // A query (QR clear) whose first question asks for the Cast service.
            if (flags != 0 || p.length < 17 || !String(buf, 12, p.length - 12, Charsets.ISO_8859_1).startsWith(SERVICE_LABELS)) continue
            val reply = answer()
            runCatching { mdns.send(DatagramPacket(reply, reply.size, p.socketAddress)) }
        }
    }

    private fun answer(): ByteArray {
        val out = ByteArrayOutputStream()
        val instance = "$model-$id._googlecast._tcp.local"
        val target = "$id.local"
        out.write(byteArrayOf(0, 0, 0x84.toByte(), 0, 0, 0, 0, 4, 0, 0, 0, 0))
        record(out, "_googlecast._tcp.local", 12, name(instance))
        record(out, instance, 33, byteArrayOf(0, 0, 0, 0, (server.localPort shr 8).toByte(), server.localPort.toByte()) + name(target))
        record(out, instance, 16, listOf("id=$id", "fn=$name", "md=$model").fold(ByteArray(0)) { a, s ->
            val b = s.toByteArray()
            a + byteArrayOf(b.size.toByte()) + b
        })
        record(out, target, 1, InetAddress.getByName(host).address)
        return out.toByteArray()
    }

    private fun record(out: ByteArrayOutputStream, owner: String, type: Int, data: ByteArray) {
        out.write(name(owner))
        out.write(byteArrayOf(0, type.toByte(), 0, 1, 0, 0, 0, 120, (data.size shr 8).toByte(), data.size.toByte()))
        out.write(data)
    }

    private fun name(dotted: String): ByteArray =
        dotted.split('.').fold(ByteArray(0)) { a, l -> a + byteArrayOf(l.length.toByte()) + l.toByteArray() } + 0

    // ── Cast V2 ─────────────────────────────────────────────────────────

    private fun serve(socket: Socket) = socket.use {
        val input = DataInputStream(socket.getInputStream())
        val out = socket.getOutputStream()
        runCatching {
            while (true) {
                val body = ByteArray(input.readInt())
                input.readFully(body)
                handle(CastV2.parse(body), out)
            }
        }
    }

    private fun handle(m: CastV2.Message, out: OutputStream) {
        val o = CastV2.json(m.payload) ?: return
        val request = o["requestId"]?.jsonPrimitive?.int ?: 0
        fun reply(ns: String, payload: String) = send(out, CastV2.Message(m.destination, m.source, ns, payload))
        when (CastV2.type(o)) {
            "PING" -> reply(m.namespace, CastV2.pong())
            "LAUNCH" -> { appSession = UUID.randomUUID().toString(); reply(RECEIVER, receiverStatus(request)) }
            "SET_VOLUME" -> {
                o["volume"]?.jsonObject?.get("level")?.jsonPrimitive?.double?.let { volume = it }
                reply(RECEIVER, receiverStatus(request))
            }
            "STOP" -> {
                stops++
                appSession = null
                load++
                player = "IDLE"
                reply(RECEIVER, receiverStatus(request))
            }
            "GET_STATUS" -> if (m.namespace == RECEIVER) reply(RECEIVER, receiverStatus(request))
            else reply(MEDIA, mediaStatus(request, null))
            "LOAD" -> if (refuse) {
                reply(MEDIA, buildJsonObject { put("type", "LOAD_FAILED"); put("requestId", request) }.toString())
            } else {
                val url = o["media"]!!.jsonObject["contentId"]!!.jsonPrimitive.content
                val mine = ++load
                paused = false
                thread(isDaemon = true, name = "stub-cast-play") { play(url, mine, request) { reply(MEDIA, it) } }
            }
            "PAUSE" -> { paused = true; player = "PAUSED"; reply(MEDIA, mediaStatus(request, null)) }
            "PLAY" -> { paused = false; player = "PLAYING"; reply(MEDIA, mediaStatus(request, null)) }
        }
    }

    /** Fetches the playlist each second and every new segment in it, as a receiver would. */
    private fun play(url: String, mine: Int, request: Int, report: (String) -> Unit) {
        val seen = HashSet<String>()
        var lastNew = System.currentTimeMillis()
        var first = true
        while (load == mine) {
            if (!paused) {
                val playlist = runCatching { URI(url).toURL().readText() }.getOrNull()
                if (playlist == null && first) return report(mediaStatus(request, "ERROR"))
                playlist.orEmpty().lines().filter { it.isNotBlank() && !it.startsWith("#") }.forEach { uri ->
                    if (seen.add(uri)) {
                        val bytes = runCatching { URI(url).resolve(uri).toURL().readBytes() }.getOrNull()
                        if (bytes != null && bytes.isNotEmpty() && bytes[0] == 0x47.toByte()) segments++
                        lastNew = System.currentTimeMillis()
                    }
                }
                if (first) { first = false; player = "PLAYING"; report(mediaStatus(request, null)) }
                if (System.currentTimeMillis() - lastNew > 6_000) {
                    player = "IDLE"
                    return report(mediaStatus(0, "FINISHED"))
                }
            } else lastNew = System.currentTimeMillis()
            Thread.sleep(1_000)
        }
    }

    private fun receiverStatus(request: Int) = buildJsonObject {
        put("type", "RECEIVER_STATUS")
        put("requestId", request)
        putJsonObject("status") {
            putJsonArray("applications") {
                appSession?.let { s ->
                    addJsonObject {
                        put("appId", "CC1AD845"); put("sessionId", s); put("transportId", "web-$s")
                    }
                }
            }
            putJsonObject("volume") { put("level", volume); put("muted", false) }
        }
    }.toString()

    private fun mediaStatus(request: Int, idleReason: String?) = buildJsonObject {
        put("type", "MEDIA_STATUS")
        put("requestId", request)
        putJsonArray("status") {
            addJsonObject {
                put("mediaSessionId", 1)
                put("playerState", player)
                idleReason?.let { put("idleReason", it) }
            }
        }
    }.toString()

    private fun send(out: OutputStream, m: CastV2.Message) = synchronized(out) {
        runCatching { out.write(CastV2.frame(m)); out.flush() }
    }

    companion object {
        private const val RECEIVER = "urn:x-cast:com.google.cast.receiver"
        private const val MEDIA = "urn:x-cast:com.google.cast.media"
        private val SERVICE_LABELS = "\u000b_googlecast\u0004_tcp\u0005local\u0000"

        /** A TLS context on a key that the JDK's keytool makes once per run. */
        @Synchronized
        private fun tls(): SSLContext {
            val store = File("target/stub-cast.p12")
            if (!store.exists()) {
                store.parentFile.mkdirs()
                val keytool = File(System.getProperty("java.home"), "bin/keytool").path
                val p = ProcessBuilder(
                    keytool, "-genkeypair", "-alias", "cast", "-keyalg", "RSA", "-keysize", "2048",
                    "-dname", "CN=stub-cast", "-validity", "2", "-storetype", "PKCS12",
                    "-keystore", store.path, "-storepass", "stubpass", "-keypass", "stubpass",
                ).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
                check(p.waitFor() == 0) { "keytool could not make ${store.path}" }
                store.deleteOnExit()
            }
            val ks = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "stubpass".toCharArray()) } }
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, "stubpass".toCharArray()) }
            return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        }
    }
}
