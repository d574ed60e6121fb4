package app.dornetra.cast

import java.net.HttpURLConnection
import java.net.URI
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import stubs.Channel
import stubs.Chromecast
import stubs.DlnaRenderer

/** Each job through JvmCaster, against the stand-ins, inside the private network of stubs/lan. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class JobsTest {
    private val host = System.getenv("TV_HOST") ?: error("Run inside stubs/lan")
    private val channel = Channel(host)
    private val tv = Chromecast(host, "Living Room TV")
    private val speaker = Chromecast(host, "Kitchen Speaker", model = "Google Nest Mini", port = 8010)
    private val dlna = DlnaRenderer(host, "Bedroom TV")
    private var sawScanning = false

    private val devices: List<CastDevice> by lazy {
        val caster = JvmCaster()
        caster.scan()
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end && (!sawScanning || caster.scanning.value)) {
            sawScanning = sawScanning || caster.scanning.value
            Thread.sleep(20)
        }
        assertEquals(false, caster.scanning.value)
        caster.devices.value
    }

    @AfterAll
    fun closeStandIns() = listOf(channel, tv, speaker, dlna).forEach { it.close() }

    private fun waitFor(timeoutMs: Long = 20_000, what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for $what")
            Thread.sleep(50)
        }
    }

    /** Casts a fresh channel path to [name], waits for playing Casting, and runs [then]. */
    private fun casting(name: String, path: String, then: (JvmCaster) -> Unit) {
        val caster = JvmCaster()
        try {
            caster.cast(devices.first { it.name == name }, CastMedia("${channel.url}/$path", "News"))
            waitFor(what = "Casting on $name") { (caster.state.value as? CastState.Casting)?.let { it.playing && !it.buffering } == true }
            then(caster)
        } finally {
            caster.stop()
        }
    }

    private fun failure(path: String): CastState.Failed {
        val caster = JvmCaster()
        caster.cast(devices.first { it.name == "Living Room TV" }, CastMedia("${channel.url}/$path", "News"))
        waitFor(what = "Failed") { caster.state.value is CastState.Failed }
        return caster.state.value as CastState.Failed
    }

    @Test
    fun `scan finds the TVs sorted, without the speaker`() {
        assertEquals(listOf(CastDevice.Kind.Chromecast to "Living Room TV", CastDevice.Kind.Dlna to "Bedroom TV"),
            devices.map { it.kind to it.name })
        assertTrue(sawScanning)
    }

    @Test
    fun `cast to the Chromecast plays its segments`() = casting("Living Room TV", "cc.ts") {
        waitFor(what = "segments fetched") { tv.segments > 0 }
    }

    @Test
    fun `cast to the DLNA TV plays the stream`() = casting("Bedroom TV", "dlna.ts") {
        assertTrue(dlna.bytes > 0)
    }

    @Test
    fun `pause and resume on each kind`() {
        for ((name, paused) in listOf("Living Room TV" to { tv.paused }, "Bedroom TV" to { dlna.paused })) {
            casting(name, "pause-$name.ts") { caster ->
                caster.setPaused(true)
                waitFor(what = "pause on $name") { paused() && (caster.state.value as CastState.Casting).let { !it.playing } }
                caster.setPaused(false)
                waitFor(what = "resume on $name") { !paused() && (caster.state.value as CastState.Casting).playing }
            }
        }
    }

    @Test
    fun `volume reaches each kind in order and is reported back`() {
        for ((name, level) in listOf("Living Room TV" to { tv.volume }, "Bedroom TV" to { dlna.volume / 100.0 })) {
            casting(name, "volume-$name.ts") { caster ->
                // A dragged slider: the last of many quick changes is the one that stays.
                for (v in 1..30) caster.setVolume(v / 100f)
                waitFor(what = "volume on $name") { Math.abs(level() - 0.3) < 1e-6 }
                Thread.sleep(500)
                assertEquals(0.3, level(), 1e-6)
                assertEquals(0.3f, (caster.state.value as CastState.Casting).volume)
            }
        }
    }

    @Test
    fun `stop gives Idle and stops the TV`() {
        val before = tv.stops
        casting("Living Room TV", "stop.ts") { caster ->
            caster.stop()
            assertEquals(CastState.Idle, caster.state.value)
        }
        waitFor(what = "STOP") { tv.stops == before + 1 }
    }

    @Test
    fun `channel ending gives Ended on each kind`() {
        for (name in listOf("Living Room TV", "Bedroom TV")) {
            casting(name, "end-$name.ts?seconds=10") { caster ->
                waitFor(30_000, "Ended on $name") { caster.state.value is CastState.Ended }
            }
        }
    }

    @Test
    fun `a 404 channel fails as Source and a refused LOAD as Unsupported`() {
        val missing = failure("missing.ts")
        assertEquals(CastFailure.Source, missing.failure)
        assertEquals("The provider answered HTTP 404", missing.detail)
        tv.refuse = true
        try {
            val refused = failure("refused.ts")
            assertEquals(CastFailure.Unsupported, refused.failure)
            assertEquals("The TV refused the stream (LOAD_FAILED)", refused.detail)
        } finally {
            tv.refuse = false
        }
    }

    @Test
    fun `relay serves playlist, segment and live ts only under its token`() {
        val relay = StreamRelay(CastMedia("${channel.url}/relay.ts", "News"), StreamRelay.lanAddress(null)!!)
        relay.start()
        try {
            assertTrue(relay.awaitSegments(1, 15_000))
            fun get(url: String) = URI(url).toURL().openConnection() as HttpURLConnection
            val playlist = get(relay.hlsUrl).inputStream.use { it.readBytes().decodeToString() }
            assertTrue(playlist.startsWith("#EXTM3U"))
            val segment = playlist.lines().first { it.startsWith("seg/") }
            assertEquals(0x47, get(relay.hlsUrl.replace("live.m3u8", segment)).inputStream.use { it.read() })
            val live = get(relay.tsUrl)
            assertEquals("video/mpeg", live.contentType)
            assertEquals(0x47, live.inputStream.use { it.read() })
            val token = URI(relay.tsUrl).path.split('/')[1]
            for (url in listOf(relay.hlsUrl, relay.tsUrl)) assertEquals(404, get(url.replace(token, "0".repeat(24))).responseCode)
        } finally {
            relay.stop()
        }
    }
}
