/*
 * Drives one Chromecast receiver over a single TLS socket, using length-prefixed Cast V2 frames
 * that CastV2 builds and parses. The constructor connects, starts a reader thread and a heartbeat
 * thread, then sends CONNECT and GET_STATUS. A later load blocks its caller until the reader has
 * seen a transport id and then a non-idle media status or an error. The reader updates the
 * volatile transport, appSession, mediaSession, volume and load fields, then notifies the lock
 * monitor that awaitOrFail waits on. Any failed send, failed read or stale heartbeat goes through
 * lost, which clears open and reports a Device failure.
 */
package app.dornetra.cast

import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlin.concurrent.thread

/**
 * The Chromecast [TvSession]: Cast V2 over one TLS connection. [listener] is invoked
 * from the reader and heartbeat threads.
 *
 * The reader wakes [awaitOrFail] waiters through the monitor. A dead connection is
 * detected by a failed send, a failed read, or a heartbeat timeout.
 */
class ChromecastSession(
    private val device: CastDevice,
    private val listener: SessionListener,
) : TvSession {

    /**
     * The sender id is a random six-digit number per session: nextInt(900_000) returning 0 gives
     * sender-100000, and 899999 gives sender-999999.
     */
    private val sender = "sender-${100000 + SecureRandom().nextInt(900_000)}"
    /**
     * Request ids start at 1, and each getAndIncrement hands out a fresh one even when the caller,
     * reader, heartbeat and reload threads send at once.
     */
    private val requests = AtomicInteger(1)
    private val socket: SSLSocket
    private val out: OutputStream
    /**
     * This monitor is shared by awaitOrFail waiters and by the notifyAll calls in handle and lost;
     * the state being waited on lives in the volatile fields below.
     */
    private val lock = Object()

    /**
     * This is cleared by close, by lost, or by the receiver closing a loaded cast; both threads
     * and awaitOrFail check it to stop.
     */
    @Volatile private var open = true
    /**
     * It is stamped on every received frame; heartbeat treats more than 20 seconds without a frame
     * as a dead link.
     */
    @Volatile private var lastHeard = System.currentTimeMillis()

    /**
     * This is the transport id of the running receiver app, taken from RECEIVER_STATUS; null means
     * there is no app to LOAD into, so load launches one.
     */
    @Volatile private var transport: String? = null
    @Volatile private var appSession: String? = null
    @Volatile private var mediaSession: Int? = null
    @Volatile private var volume: Float? = null
    /**
     * It is set once a MEDIA_STATUS reports a non-IDLE player. Before that, an IDLE error becomes
     * loadError for load to throw; after it, errors go to the listener.
     */
    @Volatile private var loaded = false
    @Volatile private var loadError: String? = null
    /**
     * This records the time of the last PAUSE, which a resume compares against a 15 second limit.
     */
    @Volatile private var pausedAt = 0L
    private var lastUrl: String? = null
    private var lastMedia: CastMedia? = null

    /**
     * This player state string feeds report; init seeds it with BUFFERING, so the first report
     * shows buffering.
     */
    @Volatile private var lastState: String? = null

    init {
        val raw = Socket()
        try {
            val ctx = SSLContext.getInstance("TLS")
            ctx.init(null, arrayOf<TrustManager>(TrustEverything), SecureRandom())
            // A plain TCP connect comes first, with a 6 second timeout; TLS is then layered over
            // the connected socket with autoClose true, so closing socket also closes raw.
            raw.connect(InetSocketAddress(device.host, device.port), 6_000)
            socket = ctx.socketFactory.createSocket(raw, device.host, device.port, true) as SSLSocket
            socket.soTimeout = 0 // the reader blocks; dead links are caught by heartbeat timeout
            socket.startHandshake()
            out = socket.outputStream
        } catch (e: IOException) {
            // Only raw can be closed here, since socket may not be assigned yet; the IOException
            // is rethrown as a CastException with a Device failure.
            runCatching { raw.close() }
            throw CastException(CastFailure.Device, "Couldn't connect: ${e.javaClass.simpleName}")
        }

        // The threads start before the first send so that the reply to GET_STATUS gets read; they
        // are daemons, so they do not keep the JVM alive.
        thread(isDaemon = true, name = "cast-cc-read") { readLoop() }
        thread(isDaemon = true, name = "cast-cc-heartbeat") { heartbeat() }

        // CONNECT to the platform receiver is sent before GET_STATUS on the receiver namespace.
        send("receiver-0", "urn:x-cast:com.google.cast.tp.connection", CastV2.connect())
        send(
            "receiver-0", "urn:x-cast:com.google.cast.receiver",
            CastV2.getStatus(requests.getAndIncrement()),
        )
        lastState = "BUFFERING" // the sink has not acknowledged a player yet
    }

    /**
     * Blocks the calling thread for up to 20 seconds for a launch and 30 more for the stream,
     * throwing CastException on failure. Clearing loaded, loadError and mediaSession first stops
     * state from an earlier load from satisfying the waits below.
     */
    override fun load(url: String, media: CastMedia) {
        lastUrl = url
        lastMedia = media
        loaded = false
        loadError = null
        mediaSession = null

        // Launch the player when nothing already runs; otherwise the running receiver is
        // LOADed in place.
        if (transport == null) {
            send(
                "receiver-0", "urn:x-cast:com.google.cast.receiver",
                CastV2.launch(requests.getAndIncrement()),
            )
            // The reader sets transport from a RECEIVER_STATUS that lists a running app, then
            // notifies the lock.
            awaitOrFail(20_000, "The TV didn't open its player") { transport != null }
        }
        val t = transport!!
        // The media namespace needs its own CONNECT to the app's transport before LOAD is
        // accepted.
        send(t, "urn:x-cast:com.google.cast.tp.connection", CastV2.connect())
        send(
            t, "urn:x-cast:com.google.cast.media",
            CastV2.loadLiveHls(
                requests.getAndIncrement(), url,
                title = media.title, subtitle = media.subtitle, image = null,
            ),
        )
        awaitOrFail(30_000, "The TV didn't start the stream") { loaded || loadError != null }
        // A refused load, or an IDLE status with ERROR, ends as Unsupported; timeouts and dead
        // links were already thrown as Device by awaitOrFail.
        loadError?.let { throw CastException(CastFailure.Unsupported, it) }
    }

    override fun setPaused(paused: Boolean) {
        // Without a transport and a media session id there is nothing to command, so the call
        // returns without sending.
        val t = transport ?: return
        val m = mediaSession ?: return
        if (paused) {
            pausedAt = System.currentTimeMillis()
            send(
                t, "urn:x-cast:com.google.cast.media",
                CastV2.mediaCommand("PAUSE", requests.getAndIncrement(), m),
            )
        } else if (System.currentTimeMillis() - pausedAt > 15_000) {
            // After a long pause, reload the stream instead of resuming it.
            val url = lastUrl ?: return
            val media = lastMedia ?: return
            // The reload runs on its own thread because load can block for up to 50 seconds, and
            // by then setPaused has already returned.
            thread(isDaemon = true) {
                runCatching { load(url, media) }.onFailure {
                    // Only a CastException is reported to the listener; runCatching discards any
                    // other throwable from the reload.
                    if (it is CastException) listener.failed(it.failure, it.message.orEmpty())
                }
            }
        } else {
            send(
                t, "urn:x-cast:com.google.cast.media",
                CastV2.mediaCommand("PLAY", requests.getAndIncrement(), m),
            )
        }
    }

    override fun setVolume(level: Float) {
        // Volume goes to the platform receiver rather than the media session, so it needs no
        // transport; the level is passed on unchanged as a double.
        send(
            "receiver-0", "urn:x-cast:com.google.cast.receiver",
            CastV2.setVolume(requests.getAndIncrement(), level.toDouble()),
        )
    }

    override fun close(stopTv: Boolean) {
        // A second close, or a close after lost, does nothing.
        if (!open) return
        if (stopTv) {
            // STOP needs the app session id; without one, only the transport CLOSE below is
            // attempted, and send failures here are swallowed.
            appSession?.let {
                runCatching {
                    send(
                        "receiver-0", "urn:x-cast:com.google.cast.receiver",
                        CastV2.stopApp(requests.getAndIncrement(), it),
                    )
                }
            }
        }
        transport?.let {
            runCatching { send(it, "urn:x-cast:com.google.cast.tp.connection", CastV2.close()) }
        }
        open = false // before the shutdown: the reader's stream-ended IOException must not turn
        //               this intended teardown into a listener.failed() "Connection dropped"
        runCatching { socket.close() } // the reader falls out
    }

    private fun send(destination: String, namespace: String, payload: String) {
        val bytes = CastV2.frame(CastV2.Message(sender, destination, namespace, payload))
        try {
            // Writes are serialized on out because the caller, the reader (PONG) and the heartbeat
            // thread all send. A failed write is not rethrown but routed to lost, so callers see
            // it only through open going false.
            synchronized(out) {
                out.write(bytes)
                out.flush()
            }
        } catch (e: IOException) {
            lost()
        }
    }

    /** Parks until [done] holds (reader notifies), times out, or the session dies. */
    private fun awaitOrFail(timeoutMs: Long, why: String, done: () -> Boolean) {
        // The deadline is fixed once, so unrelated notifies only shorten the remaining wait: with
        // 20000 ms given and 12000 already gone, it waits at most 8000 more.
        val end = System.currentTimeMillis() + timeoutMs
        synchronized(lock) {
            while (!done()) {
                // This is checked before the deadline, so a dropped link surfaces at once as
                // Connection closed after lost notifies the lock.
                if (!open) throw CastException(CastFailure.Device, "Connection closed")
                val left = end - System.currentTimeMillis()
                if (left <= 0) {
                    throw CastException(CastFailure.Device, why)
                }
                lock.wait(left)
            }
        }
    }

    private fun readLoop() {
        val input = DataInputStream(socket.inputStream)
        try {
            while (open) {
                val len = input.readInt()
                // Each frame is a 4-byte big-endian length and then the body; a length of zero or
                // less, or over 1,000,000 bytes, is treated as a broken stream.
                if (len <= 0 || len > 1_000_000) throw IOException("Bad frame")
                val body = ByteArray(len)
                input.readFully(body)
                lastHeard = System.currentTimeMillis()
                handle(CastV2.parse(body))
            }
        } catch (e: Exception) {
            // This also catches exceptions from parse and handle, so a malformed message ends the
            // session. Exceptions raised after open went false come from close or lost shutting
            // the socket and are ignored.
            if (open) lost()
        }
    }

    private fun handle(m: CastV2.Message) {
        if (m.namespace == "urn:x-cast:com.google.cast.tp.heartbeat") {
            // Answer the receiver's PING.
            if (CastV2.json(m.payload)?.let(CastV2::type) == "PING") {
                send(m.source, "urn:x-cast:com.google.cast.tp.heartbeat", CastV2.pong())
            }
            return
        }
        val o = CastV2.json(m.payload) ?: return
        val type = CastV2.type(o)
        when {
            // The receiver closed our transport: once the stream is loaded, the cast has ended.
            m.namespace == "urn:x-cast:com.google.cast.tp.connection" && type == "CLOSE"
                && m.source == transport -> {
                // Clearing transport makes the next load launch the app again; before the stream
                // has loaded, a CLOSE does only this, and any waiter keeps waiting.
                transport = null
                if (loaded) {
                    open = false
                    runCatching { socket.close() }
                    listener.ended()
                }
            }
            type == "RECEIVER_STATUS" -> {
                CastV2.volume(o)?.let { volume = it.toFloat() }
                val app = CastV2.runningApp(o)
                if (app != null) {
                    // runningApp yields the transport id first and the app session id second.
                    transport = app.first
                    appSession = app.second
                } else if (loaded && transport != null) {
                    // Our app is gone mid-cast.
                    transport = null
                    listener.ended()
                }
                if (loaded) report()
            }
            type == "MEDIA_STATUS" -> {
                val s = CastV2.mediaStatus(o) ?: return
                mediaSession = s.mediaSessionId
                if (s.playerState == "IDLE") {
                    if (loaded) {
                        when (s.idleReason) {
                            "ERROR" -> listener.failed(
                                CastFailure.Unsupported,
                                "Playback error on the TV",
                            )

                            "FINISHED", "CANCELLED" -> listener.ended()
                        }
                    } else if (s.idleReason == "ERROR") {
                        loadError = "The TV couldn't play this stream"
                    }
                } else {
                    // Any non-IDLE state, such as BUFFERING or PLAYING, marks the load done and is
                    // reported.
                    loaded = true
                    lastState = s.playerState
                    report()
                }
            }
            CastV2.isFailure(type) -> {
                // Before the load completes, this makes load throw Unsupported; after it, the
                // failure also goes straight to the listener.
                loadError = "The TV refused the stream ($type)"
                if (loaded) listener.failed(CastFailure.Unsupported, loadError!!)
            }
        }
        // Wake awaitOrFail waiters.
        synchronized(lock) { lock.notifyAll() }
    }

    private fun report() {
        // BUFFERING counts as playing, and any state other than PLAYING or BUFFERING reports not
        // playing.
        listener.status(
            playing = lastState == "PLAYING" || lastState == "BUFFERING",
            buffering = lastState == "BUFFERING",
            volume = volume,
        )
    }

    private fun heartbeat() {
        while (open) {
            // A ping every 5 seconds against a 20 second silence limit allows roughly four
            // intervals without a frame before lost is called. The sleep is never interrupted, so
            // the thread exits up to 5 seconds after open goes false.
            Thread.sleep(5_000)
            if (!open) return
            send("receiver-0", "urn:x-cast:com.google.cast.tp.heartbeat", CastV2.ping())
            if (System.currentTimeMillis() - lastHeard > 20_000) {
                lost()
            }
        }
    }

    private fun lost() {
        // Checking open first means only the first of the reader, the heartbeat or a failing send
        // goes on to report a failure.
        if (!open) return
        open = false
        runCatching { socket.close() }
        // This wakes any awaitOrFail waiter, so it throws Connection closed instead of waiting out
        // its timeout.
        synchronized(lock) { lock.notifyAll() }
        listener.failed(CastFailure.Device, "Connection to the TV dropped")
    }

    /** Accepts any server certificate. */
    private object TrustEverything : X509TrustManager {
        override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) {}
        override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {}
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }
}
