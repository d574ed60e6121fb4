/*
 * Relays one provider stream to a TV on the local network. A pump thread reads the provider over
 * HTTP, following redirects itself and reconnecting with backoff. Under one shared lock it hands
 * each chunk to a segmenter and to every connected viewer's queue. An accept thread starts one
 * thread per TV connection, and that thread answers playlist, segment and continuous-stream
 * requests behind a random path token. Waiters on the lock wake when a segment finishes, the
 * source fails or the relay stops, so awaitSegments can only succeed after start.
 */
package app.dornetra.cast

import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.security.SecureRandom
import java.util.Collections
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * One active cast: fetches [media] from the provider, slices it into MPEG-TS segments
 * and serves them over the LAN on a random port, behind a random token.
 *
 * Two routes are served:
 *
 *  - `live.m3u8` is a sliding window of the segments finished so far, each one reachable
 *    as `seg/<sequence>.ts`.
 *  - `live.ts` is one continuous stream: the segmenter's start bytes followed by every
 *    chunk read from the provider while the viewer stays connected.
 */
class StreamRelay(private val media: CastMedia, private val bind: InetAddress) {
    /**
     * Twelve random bytes become 24 lowercase hex characters, used as the first path segment;
     * requests without it get 404.
     */
    private val token = SecureRandom().let { r -> ByteArray(12).also { r.nextBytes(it) }.joinToString("") { "%02x".format(it) } }
    /**
     * Port 0 lets the OS pick a free port; the socket listens only on the given address, with a
     * backlog of 16.
     */
    private val server = ServerSocket(0, 16, bind)
    /**
     * Guards the segmenter and viewer registration against the pump, and serves as the monitor
     * that awaitSegments waits on.
     */
    private val lock = Object()
    private val segmenter = TsSegmenter()
    /**
     * Copy-on-write lets the pump and stop iterate while connection threads add and remove
     * viewers.
     */
    private val viewers = CopyOnWriteArrayList<Viewer>()
    @Volatile private var running = true
    /**
     * Kept so stop can close it and unblock the pump's pending read.
     */
    @Volatile private var upstream: InputStream? = null

    /** Set when the provider fails for good; null while the source is fine. */
    @Volatile var sourceError: String? = null
        private set

    /** Whether any request ever reached the token-protected routes. */
    @Volatile private var reached = false

    /** Waits until [count] segments are finished, the source fails, the relay stops or the time runs out. */
    @Throws(InterruptedException::class)
    fun awaitSegments(count: Int, timeoutMs: Long): Boolean {
        // An absolute deadline keeps repeated or spurious wakeups from stretching the total wait.
        val deadline = System.currentTimeMillis() + timeoutMs
        synchronized(lock) {
            // Rechecked after every wakeup; for example, count 1 with a 10 s timeout returns true
            // about 3 s in if the pump finishes the first segment then.
            while (segmenter.finished.size < count && sourceError == null && running) {
                val left = deadline - System.currentTimeMillis()
                if (left <= 0) return false
                lock.wait(left)
            }
            // After a failure or stop, it still reports whether enough segments exist.
            return segmenter.finished.size >= count
        }
    }

    val port: Int get() = server.localPort
    private val base get() = "http://${bind.hostAddress}:$port/$token"
    val hlsUrl get() = "$base/live.m3u8"
    val tsUrl get() = "$base/live.ts"

    fun start() {
        thread(name = "cast-upstream", isDaemon = true) { pump() }
        thread(name = "cast-relay", isDaemon = true) {
            while (running) {
                val s = runCatching { server.accept() }.getOrNull() ?: break
                // Errors in a connection are swallowed, and its socket is closed either way.
                thread(name = "cast-relay-conn", isDaemon = true) { runCatching { serve(s) }; runCatching { s.close() } }
            }
        }
    }

    fun stop() {
        // Cleared first, so exceptions caused by the closes below are seen as shutdown rather than
        // counted as failures.
        running = false
        runCatching { server.close() }
        runCatching { upstream?.close() }
        viewers.forEach { it.close() }
        // Wakes waiters in awaitSegments so they notice that running is false.
        synchronized(lock) { lock.notifyAll() }
    }

    // --- the provider ---------------------------------------------------------------

    private fun pump() {
        // Counts consecutive bad attempts and is reset by any chunk of data, so only an unbroken
        // run of errors ends the session.
        var failures = 0
        while (running) {
            var conn: HttpURLConnection? = null
            try {
                conn = open(media.url)
                val code = conn.responseCode
                // A 401/403/404 gets a few tries before we give up on the session.
                if (code == 401 || code == 403 || code == 404) {
                    failures++
                    if (failures >= 3) { fail("The provider answered HTTP $code"); return }
                    // Waits 1.5 s times the count, e.g. 1.5 s, then 3 s, and gives up on the
                    // third; earlier exceptions share the same count.
                    Thread.sleep(1_500L * failures); continue
                }
                // Any other non-2xx status goes through the catch and the backoff below.
                if (code !in 200..299) throw IOException("HTTP $code")
                val input = BufferedInputStream(conn.inputStream, 256 * 1024).also { upstream = it }
                val buf = ByteArray(64 * 1024)
                while (running) {
                    val n = input.read(buf)
                    if (n < 0) break
                    if (n == 0) continue
                    failures = 0
                    // Copied because buf is reused while the chunk sits in viewer queues.
                    val chunk = buf.copyOf(n)
                    synchronized(lock) {
                        // Comparing the last finished sequence before and after feeding means
                        // waiters are woken only when a segment completes.
                        val before = segmenter.finished.lastOrNull()?.sequence
                        segmenter.feed(chunk)
                        if (segmenter.finished.lastOrNull()?.sequence != before) lock.notifyAll()
                        // Offering never blocks the pump; a viewer with a full queue is marked
                        // closed instead.
                        for (v in viewers) v.offer(chunk)
                    }
                }
            } catch (e: Exception) {
                // During stop, closing upstream makes the read throw, which is expected and not a
                // failure.
                if (!running) return
                failures++
            } finally {
                conn?.disconnect()
            }
            if (!running) return
            if (failures >= 8) { fail("The channel stopped and didn't come back"); return }
            // The next connection starts a new stream, so the segmenter marks a discontinuity.
            synchronized(lock) { segmenter.discontinuity() }
            // Backoff is 500 ms shifted by min(failures, 4), capped at 8 s: 1000, 2000, 4000, then
            // 8000 ms; after a clean end with no failures it is 500 ms.
            Thread.sleep((500L shl failures.coerceAtMost(4)).coerceAtMost(8_000))
        }
    }

    private fun fail(why: String) {
        // Set before the notify so woken waiters see the error.
        sourceError = why
        synchronized(lock) { lock.notifyAll() }
    }

    private fun open(url: String): HttpURLConnection {
        var target = url
        // Allows six connections in total; each Location is resolved relative to the URL that
        // returned it.
        repeat(6) {
            val c = URL(target).openConnection() as HttpURLConnection
            // Redirects are followed here so the headers are sent again on every hop, including
            // hops between http and https, which HttpURLConnection will not follow on its own.
            c.instanceFollowRedirects = false
            c.connectTimeout = 10_000
            c.readTimeout = 20_000
            c.setRequestProperty("User-Agent", media.userAgent)
            for ((k, v) in media.headers) c.setRequestProperty(k, v)
            val code = c.responseCode
            // A 3xx without Location is returned as is, and the pump then treats it as a non-2xx
            // answer.
            if (code !in 300..399) return c
            val loc = c.getHeaderField("Location") ?: return c
            c.disconnect()
            target = URL(URL(target), loc).toString()
        }
        throw IOException("Too many redirects")
    }

    // --- the TV ---------------------------------------------------------------------

    private fun serve(s: Socket) {
        // Bounds the time spent reading the request.
        s.soTimeout = 15_000
        s.tcpNoDelay = true
        val input = s.getInputStream()
        val request = readLine(input) ?: return
        // Headers are read and ignored up to the blank line; end of input drops the connection.
        while (true) { val h = readLine(input) ?: return ; if (h.isEmpty()) break }
        val parts = request.split(' ')
        if (parts.size < 2) return
        val method = parts[0]
        val path = parts[1].substringBefore('?')
        val out = s.getOutputStream()
        val prefix = "/$token/"
        // Any path gets the preflight answer before the token check.
        if (method == "OPTIONS") return respond(out, 204, "text/plain", ByteArray(0), head = true)
        if (!path.startsWith(prefix)) {
            return respond(out, 404, "text/plain", "Not found".toByteArray(), head = method == "HEAD")
        }
        reached = true
        when (val rest = path.removePrefix(prefix)) {
            "live.m3u8" -> {
                // Waits up to 10 s for the first segment, then answers with whatever is finished.
                awaitSegments(1, 10_000)
                val body = synchronized(lock) { hlsPlaylist(segmenter.finished) { "seg/$it.ts" } }
                respond(out, 200, "application/vnd.apple.mpegurl", body.toByteArray(),
                    head = method == "HEAD", extra = "Cache-Control: no-cache\r\n")
            }
            "live.ts" -> streamTs(s, out, head = method == "HEAD")
            else -> {
                val n = rest.removePrefix("seg/").removeSuffix(".ts").toLongOrNull()
                val seg = n?.let { synchronized(lock) { segmenter.segment(it) } }
                if (seg == null) {
                    return respond(out, 404, "text/plain", "Gone".toByteArray(), head = method == "HEAD")
                }
                respond(out, 200, "video/mp2t", seg.bytes, head = method == "HEAD",
                    extra = "Cache-Control: max-age=60\r\n")
            }
        }
    }

    /** Sends open-ended streaming headers, then relays chunks until the viewer or the relay stops. */
    private fun streamTs(s: Socket, out: OutputStream, head: Boolean) {
        // With no Content-Length and Connection: close, the body ends when the socket closes.
        val streaming = "HTTP/1.1 200 OK\r\n" +
                "Access-Control-Allow-Origin: *\r\n" +
                "Access-Control-Allow-Headers: *\r\n" +
                "Access-Control-Allow-Methods: GET, HEAD, OPTIONS\r\n" +
                "Content-Type: video/mpeg\r\n" +
                "transferMode.dlna.org: Streaming\r\n" +
                "contentFeatures.dlna.org: DLNA.ORG_OP=00;DLNA.ORG_CI=0;" +
                    "DLNA.ORG_FLAGS=01700000000000000000000000000000\r\n" +
                "Cache-Control: no-cache\r\n" +
                "Connection: close\r\n" +
                "\r\n"
        out.write(streaming.toByteArray())
        out.flush()
        if (head) return
        // The result is ignored, so streaming proceeds even if no segment arrived in time.
        awaitSegments(1, 15_000)
        val viewer = Viewer()
        synchronized(lock) {
            // Queuing the start bytes and registering under the lock means no pump chunk can land
            // before them or be missed in between.
            segmenter.startBytes()?.let { viewer.offer(it) }
            viewers.add(viewer)
        }
        // The request has been read, so the read timeout is lifted for the long-lived stream.
        s.soTimeout = 0
        try {
            while (running && !viewer.closed) {
                // The one-second poll lets the loop recheck running and closed; a write to a
                // departed TV throws and ends it.
                viewer.queue.poll(1, TimeUnit.SECONDS)?.let { out.write(it) } ?: continue
            }
        } catch (_: IOException) {
        } finally {
            // Unregistered so the pump stops filling this queue.
            viewers.remove(viewer)
        }
    }

    private fun respond(out: OutputStream, code: Int, type: String, body: ByteArray,
                        head: Boolean, extra: String = "") {
        // Any code other than 200 or 204 is labelled Not Found.
        val status = when (code) { 200 -> "OK"; 204 -> "No Content"; else -> "Not Found" }
        out.write(
            ("HTTP/1.1 $code $status\r\n" +
                "Access-Control-Allow-Origin: *\r\n" +
                "Access-Control-Allow-Headers: *\r\n" +
                "Access-Control-Allow-Methods: GET, HEAD, OPTIONS\r\n" +
                extra +
                "Content-Type: $type\r\n" +
                "Content-Length: ${body.size}\r\n" +
                "Connection: close\r\n\r\n").toByteArray()
        )
        if (!head) out.write(body)
        out.flush()
    }

    private fun readLine(input: InputStream): String? {
        val sb = StringBuilder()
        while (true) {
            val c = input.read()
            // At end of input, a partial line is returned, or null if nothing was read.
            if (c < 0) return sb.toString().takeIf { sb.isNotEmpty() }
            if (c == '\n'.code) return sb.toString().trimEnd('\r')
            // Lines longer than 8192 characters end the request with null.
            if (sb.length > 8192) return null
            sb.append(c.toChar())
        }
    }

    /** One watcher with a bounded queue. A watcher whose queue is full is closed rather than
     * blocking the pump. */
    private class Viewer {
        /**
         * 1024 chunks of up to 64 KB each bounds one viewer at about 64 MB.
         */
        val queue = ArrayBlockingQueue<ByteArray>(1024)
        @Volatile var closed = false
        fun offer(chunk: ByteArray) { if (!queue.offer(chunk)) closed = true }
        fun close() { closed = true }
    }

    companion object {
        /** The address the TV can reach us on. Prefers the interface that shares a subnet with
         * [toward], otherwise the first usable site-local IPv4 address.
         *
         * Skips interfaces that are down, loopback, virtual or point-to-point, as well as
         * cellular (rmnet/ccmni), tunnel (tun) and container (docker/veth) interfaces. */
        fun lanAddress(toward: String?): InetAddress? {
            val usable = runCatching { Collections.list(NetworkInterface.getNetworkInterfaces()) }
                .getOrDefault(emptyList())
                .filter { runCatching { it.isUp && !it.isLoopback && !it.isVirtual && !it.isPointToPoint }.getOrDefault(false) }
                .filterNot { nif -> listOf("rmnet", "ccmni", "tun", "docker", "veth").any { nif.name.startsWith(it) } }
                .flatMap { it.interfaceAddresses }
                .filter { it.address is Inet4Address && it.address.isSiteLocalAddress }
            if (toward != null) {
                // Null when toward cannot be resolved, which disables the subnet match.
                val want = runCatching { InetAddress.getByName(toward).address }.getOrNull()
                val hit = usable.firstOrNull { ia ->
                    want != null && sameSubnet(ia.address.address, want, ia.networkPrefixLength.toInt())
                }
                if (hit != null) return hit.address
            }
            // Null when no interface passed the filters.
            return usable.firstOrNull()?.address
        }

        private fun sameSubnet(a: ByteArray, b: ByteArray, prefix: Int): Boolean {
            // A prefix outside 1..32 never matches.
            if (prefix !in 1..32) return false
            for (bit in 0 until 32) {
                if (bit >= prefix) return true
                val mask = 1 shl (7 - bit % 8)
                if ((a[bit / 8].toInt() and mask) != (b[bit / 8].toInt() and mask)) return false
            }
            return true
        }
    }
}
