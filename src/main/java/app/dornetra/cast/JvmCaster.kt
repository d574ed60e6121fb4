/*
 * Finds TV receivers on the local network and runs one cast at a time to a chosen device. scan()
 * runs an mDNS pass and an SSDP pass in parallel on an IO scope, and both feed devices through
 * publish into a sorted list flow. cast() starts a StreamRelay for the media, waits until it has
 * segments, opens a Chromecast or DLNA session with the relay's URL, then polls the relay for
 * source errors. An integer generation is shared by cast, watchSource, Listener and stopInternal,
 * so work that belongs to a torn-down cast changes nothing.
 */
package app.dornetra.cast

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.SocketAddress
import java.net.SocketTimeoutException
import java.net.URL
import java.util.LinkedHashSet
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The desktop caster: discovery plus the local cast relay.
 *
 * Discovery runs two searches side by side:
 *
 *  - mDNS: a DNS query to the multicast group, answers parsed in [Mdns].
 *  - SSDP: an M-SEARCH, then an HTTP GET of each device description
 *    whose LOCATION [Upnp] reads from the replies.
 *
 * Both searches are time-boxed per pass and run under [scan], so an
 * empty room costs a few seconds of listening and then stops.
 */
class JvmCaster(
    private val hooks: CastHooks = object : CastHooks {},
    /** Picks the interface the relay and discovery bind to for a given
     *  TV host (null while scanning); defaults to [StreamRelay.lanAddress]. */
    private val bindAddress: (String?) -> InetAddress? = { StreamRelay.lanAddress(it) },
) : Caster {

    /** Discovery and the cast's setup run here. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /** Pause, volume and close reach the session one at a time, in the order they were made. */
    private val commands = Dispatchers.IO.limitedParallelism(1)

    /** Devices keyed by [CastDevice.id]; a later report of the same id
     *  replaces the earlier one. */
    private val found = ConcurrentHashMap<String, CastDevice>()
    // A sorted snapshot of found, rebuilt on each publish call.
    private val _devices = MutableStateFlow<List<CastDevice>>(emptyList())
    private val _scanning = MutableStateFlow(false)
    private val _state = MutableStateFlow<CastState>(CastState.Idle)

    override val devices: StateFlow<List<CastDevice>> = _devices.asStateFlow()
    override val scanning: StateFlow<Boolean> = _scanning.asStateFlow()
    override val state: StateFlow<CastState> = _state.asStateFlow()

    // Lets scan() ignore a call while a pass is active; a finished pass can be started again.
    private var scanJob: Job? = null
    private var castJob: Job? = null

    // Written by the cast coroutine and read by callers on other threads.
    @Volatile private var session: TvSession? = null
    @Volatile private var relay: StreamRelay? = null
    /** Bumped on every teardown so a cast still negotiating when the
     *  user stops is dropped instead of resuscitating the UI. */
    @Volatile private var generation = 0

    override fun scan() {
        // A second scan() during a pass returns at once instead of starting parallel listeners.
        if (scanJob?.isActive == true) return
        scanJob = scope.launch {
            _scanning.value = true
            hooks.scanning(true)
            try {
                // A null interface makes both passes bind to the wildcard 0.0.0.0.
                val iface = bindAddress(null)
                listOf(
                    async { mdns(iface) },
                    async { ssdp(iface) },
                ).awaitAll()
            } finally {
                // Runs even if a pass throws or the job is cancelled, so the scanning flag cannot
                // stay true.
                hooks.scanning(false)
                _scanning.value = false
            }
        }
    }

    @Synchronized
    private fun publish(d: CastDevice) {
        // Audio-only devices never reach the list.
        if (d.audioOnly) return
        found[d.id] = d
        // Orders by kind, then by name ignoring case; two devices of the same kind named "Kitchen"
        // and "bedroom" list as bedroom, then Kitchen.
        _devices.value = found.values.sortedWith(compareBy({ it.kind }, { it.name.lowercase() }))
    }

    // ── mDNS ────────────────────────────────────────────────────────────

    /** One pass of ~4.5 s: listen on an ephemeral socket plus the
     *  well-known 5353 socket (when we can own it) and ask three times,
     *  ~1 s apart. */
    private fun mdns(iface: InetAddress?) {
        // Two sockets: an ephemeral one on the chosen interface, and the
        // well-known 5353 socket joined to the mDNS group. SO_REUSEADDR lets
        // us share 5353 where the OS allows it; opening either is best-effort
        // and the pass uses whichever succeeded.
        val sockets = buildList {
            // Port 0 makes the OS pick a free port, so this socket opens even when another program
            // holds 5353.
            runCatching { add(DatagramSocket(InetSocketAddress(iface ?: InetAddress.getByName("0.0.0.0"), 0))) }
            runCatching {
                // Created unbound so that reuseAddress can be set before bind; the option has no
                // effect once the socket is bound.
                add(MulticastSocket(null as SocketAddress?).apply {
                    reuseAddress = true
                    bind(InetSocketAddress(5353))
                    joinGroup(InetAddress.getByName("224.0.0.251"))
                })
            }
        }
        // With neither socket open, the mDNS pass ends at once.
        if (sockets.isEmpty()) return
        val group = InetSocketAddress("224.0.0.251", 5353)
        val query = Mdns.query()
        try {
            // One daemon reader per socket. The 400 ms receive timeout makes the loop recheck its
            // 4.5 s deadline, and any other receive error, such as a closed socket, ends that
            // reader.
            val readers = sockets.map { s ->
                Thread {
                    s.soTimeout = 400
                    val buf = ByteArray(9000)
                    val end = System.currentTimeMillis() + 4_500
                    while (System.currentTimeMillis() < end) {
                        val p = DatagramPacket(buf, buf.size)
                        try { s.receive(p) } catch (_: SocketTimeoutException) { continue } catch (_: Exception) { break }
                        // The shared buffer is reused, so only the received bytes are copied out
                        // before parsing.
                        Mdns.parse(p.data.copyOf(p.length), p.address.hostAddress ?: "")
                            .forEach(::publish)
                    }
                }.apply { isDaemon = true; start() }
            }
            // Queries go out from the first socket that opened, which is the ephemeral one when it
            // succeeded, at about 0, 1 and 2 s. The readers keep listening until 4.5 s.
            repeat(3) {
                // Send failures are ignored; the listeners clock out at 4.5 s.
                runCatching { sockets.first().send(DatagramPacket(query, query.size, group)) }
                Thread.sleep(1_000)
            }
            // The readers are joined before the finally block closes the sockets, so they are not
            // cut off early.
            readers.forEach { it.join() }
        } finally {
            sockets.forEach { runCatching { it.close() } }
        }
    }

    // ── SSDP ────────────────────────────────────────────────────────────

    private fun ssdp(iface: InetAddress?) {
        // If binding fails, SSDP is skipped for this pass and mDNS still runs.
        val socket = runCatching {
            DatagramSocket(InetSocketAddress(iface ?: InetAddress.getByName("0.0.0.0"), 0))
        }.getOrNull() ?: return
        val seen = LinkedHashSet<String>() // LOCATION URLs already described this pass
        try {
            socket.soTimeout = 400
            val msg = Upnp.search()
            val target = InetSocketAddress("239.255.255.250", 1900)
            val end = System.currentTimeMillis() + 4_500
            var sent = 0
            val buf = ByteArray(4096)
            while (System.currentTimeMillis() < end) {
                // end - 4_500 is the start time, so the first M-SEARCH goes out on the first loop,
                // the second after 1 s and the third after 2 s. The 400 ms receive timeout keeps
                // this check running when no replies arrive.
                if (sent < 3 && System.currentTimeMillis() > end - 4_500 + sent * 1_000L) {
                    runCatching { socket.send(DatagramPacket(msg, msg.size, target)) }
                    sent++
                }
                val p = DatagramPacket(buf, buf.size)
                try { socket.receive(p) } catch (_: SocketTimeoutException) { continue } catch (_: Exception) { break }
                // Replies without a LOCATION are skipped.
                val loc = Upnp.location(p.data.decodeToString(0, p.length)) ?: continue
                // Each LOCATION is fetched once per pass in its own coroutine on scope, so a slow
                // HTTP GET does not stall receiving. These fetches are not children of scanJob and
                // can publish after scanning turns false.
                if (seen.add(loc)) scope.launch { describe(loc)?.let(::publish) }
            }
        } finally {
            socket.close()
        }
    }

    /** GET a UPnP device-description XML; null on any failure (a dead
     *  responder must not abort the scan). */
    private fun describe(location: String): CastDevice? = runCatching {
        // The 3 s connect and read timeouts bound the time one unresponsive responder can take.
        val c = (URL(location).openConnection() as HttpURLConnection).apply {
            connectTimeout = 3_000; readTimeout = 3_000
        }
        try { Upnp.describe(c.inputStream.use { it.readBytes().decodeToString() }, location) }
        finally { c.disconnect() }
    }.getOrNull()

    // ── Cast ────────────────────────────────────────────────────────────

    override fun cast(device: CastDevice, media: CastMedia) {
        // Re-pointing at a different TV stops the old one; recasting to
        // the same TV leaves it running for the new load.
        stopInternal(stopTv = session != null && current() != device)
        // Taken after stopInternal's own bump, so this cast owns a fresh number. For example, 4
        // becomes 5 in stopInternal and gen is 6, and any later teardown makes gen stale.
        val gen = ++generation
        _state.value = CastState.Connecting(device)
        hooks.casting(device)
        castJob = scope.launch {
            try {
                // The interface is chosen for this TV's host; no interface fails the cast as
                // NoNetwork before a relay exists.
                val iface = bindAddress(device.host)
                    ?: throw CastException(CastFailure.NoNetwork, "No home network")
                val r = StreamRelay(media, iface).also { it.start() }
                // Stored so that stopInternal can stop the relay even while segments are still
                // awaited; a relay whose cast was already torn down is stopped instead.
                synchronized(this@JvmCaster) { if (gen == generation) relay = r else r.stop() }

                // Wait for the relay's first segments (three for the
                // Chromecast's HLS path, one for DLNA's direct TS) before
                // the TV dials in.
                val need = if (device.kind == CastDevice.Kind.Chromecast) 3 else 1
                // Waits up to 25 s. A timeout reports the relay's own source error if it has one.
                if (!r.awaitSegments(need, 25_000)) {
                    throw CastException(CastFailure.Source, r.sourceError ?: "No video from the channel")
                }

                val listener = Listener(gen, device)
                val s: TvSession = when (device.kind) {
                    CastDevice.Kind.Chromecast -> ChromecastSession(device, listener)
                    CastDevice.Kind.Dlna -> DlnaSession(device, listener)
                }
                // A stop that came while the session was being built closes it without stopping
                // the TV and never stores it.
                if (gen != generation) { s.close(false); return@launch }
                session = s
                // Chromecast is given the relay's HLS URL and DLNA the TS URL, matching the
                // segment counts awaited above.
                s.load(if (device.kind == CastDevice.Kind.Chromecast) r.hlsUrl else r.tsUrl, media)
                // If no status came yet, assume it is playing rather than
                // leave the controls in "connecting".
                if (gen == generation && _state.value is CastState.Connecting) {
                    _state.value = CastState.Casting(device, playing = true, buffering = true)
                }
                // Blocks this coroutine until the generation changes or the source fails.
                watchSource(gen, device, r)
            } catch (e: CastException) {
                // Errors from a cast that has already been replaced or stopped are dropped.
                if (gen == generation) fail(device, e.failure, e.message.orEmpty())
            } catch (e: Exception) {
                // Any other exception is reported as a Device failure carrying only the
                // exception's class name.
                if (gen == generation) fail(device, CastFailure.Device, e.javaClass.simpleName)
            }
        }
    }

    /** Poll the relay while casting: a source that dies mid-show must
     *  end the cast with its real reason, not leave a frozen screen. */
    private fun watchSource(gen: Int, device: CastDevice, r: StreamRelay) {
        // Checked about once a second, so the loop ends within roughly a second of a teardown.
        while (gen == generation) {
            Thread.sleep(1_000)
            val err = r.sourceError
            if (err != null) {
                if (gen == generation) fail(device, CastFailure.Source, err)
                return
            }
        }
    }

    // Gives the target device only while connecting or casting, and null in every other state.
    private fun current(): CastDevice? = when (val s = _state.value) {
        is CastState.Connecting -> s.device
        is CastState.Casting -> s.device
        else -> null
    }

    private fun fail(device: CastDevice, failure: CastFailure, detail: String) {
        // A Device failure leaves the TV alone, while any other failure also stops playback there.
        // Failed is set after teardown, because stopInternal does not touch the state.
        stopInternal(stopTv = failure != CastFailure.Device)
        _state.value = CastState.Failed(device, failure, detail)
    }

    // Updates the shown state at once and sends the command in the background; with no session,
    // nothing happens.
    override fun setPaused(paused: Boolean) {
        val s = session ?: return
        (_state.value as? CastState.Casting)?.let { _state.value = it.copy(playing = !paused) }
        scope.launch(commands) { s.setPaused(paused) }
    }

    // Like setPaused, only a Casting state is updated, and every other field is kept.
    override fun setVolume(level: Float) {
        val s = session ?: return
        (_state.value as? CastState.Casting)?.let { _state.value = it.copy(volume = level) }
        scope.launch(commands) { s.setVolume(level) }
    }

    override fun stop() {
        stopInternal(stopTv = true)
        // Set after teardown, because stopInternal leaves the state as it was.
        _state.value = CastState.Idle
    }

    /** Tear down everything local and (optionally) stop the TV too.
     *  Bumping [generation] first makes every in-flight callback from
     *  the dying session a no-op. */
    @Synchronized
    private fun stopInternal(stopTv: Boolean) {
        generation++
        castJob?.cancel()
        // Cleared before the close is launched, so setPaused and setVolume stop reaching the dying
        // session.
        val s = session
        session = null
        relay?.stop()
        relay = null
        // Closing runs on scope, so stop() does not wait on the network.
        if (s != null) scope.launch(commands) { s.close(stopTv) }
        // Also runs on the teardown at the start of cast(), just before hooks.casting(device)
        // reports the new target.
        hooks.casting(null)
    }

    /** Session callbacks for one cast; ignored once [generation] moves on. */
    private inner class Listener(private val gen: Int, private val device: CastDevice) : SessionListener {
        override fun status(playing: Boolean, buffering: Boolean, volume: Float?) {
            // Each status replaces the whole Casting state with the TV's report.
            if (gen == generation) _state.value = CastState.Casting(device, playing, buffering, volume)
        }
        override fun ended() {
            if (gen != generation) return
            stopInternal(stopTv = false) // the screen already finished itself
            // Set after teardown, so the UI shows Ended rather than the Idle of a user stop.
            _state.value = CastState.Ended(device)
        }
        override fun failed(failure: CastFailure, detail: String) {
            if (gen == generation) fail(device, failure, detail)
        }
    }
}
