package app.dornetra.cast

import java.io.ByteArrayOutputStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ParsersTest {
    private fun name(dotted: String) =
        dotted.split('.').fold(ByteArray(0)) { a, l -> a + byteArrayOf(l.length.toByte()) + l.toByteArray() } + 0

    private fun ByteArrayOutputStream.record(owner: ByteArray, type: Int, data: ByteArray) {
        write(owner)
        write(byteArrayOf(0, type.toByte(), 0, 1, 0, 0, 0, 120, 0, data.size.toByte()))
        write(data)
    }

    @Test
    fun `Mdns parse joins PTR, SRV, TXT and A, falling back to the sender`() {
        val p = ByteArrayOutputStream()
        p.write(byteArrayOf(0, 0, 0x84.toByte(), 0, 0, 0, 0, 1, 0, 0, 0, 3)) // one answer, three additional
        p.record(name("_googlecast._tcp.local"), 12, name("Chromecast-ab12._googlecast._tcp.local"))
        // The later records point back at the instance name written at offset 46.
        val instance = byteArrayOf(0xC0.toByte(), 46)
        p.record(instance, 33, byteArrayOf(0, 0, 0, 0, 0x1F, 0x4A) + name("ab12.local"))
        p.record(instance, 16, listOf("id=ab12", "fn=Den TV", "md=Chromecast").fold(ByteArray(0)) { a, s ->
            a + byteArrayOf(s.length.toByte()) + s.toByteArray()
        })
        p.record(name("ab12.local"), 1, byteArrayOf(192.toByte(), 168.toByte(), 1, 9))
        val packet = p.toByteArray()

        assertEquals(listOf(CastDevice("ab12", "Den TV", CastDevice.Kind.Chromecast, "192.168.1.9", 8010, "Chromecast")),
            Mdns.parse(packet, "10.0.0.1"))
        // Without SRV and A the sender and 8009 stand in; a cut packet gives nothing.
        packet[11] = 0
        assertEquals(listOf(CastDevice("Chromecast-ab12._googlecast._tcp.local", "Chromecast", CastDevice.Kind.Chromecast, "10.0.0.1", 8009)),
            Mdns.parse(packet, "10.0.0.1"))
        assertEquals(emptyList<CastDevice>(), Mdns.parse(packet.copyOf(30).also { it[11] = 3 }, "10.0.0.1"))
    }

    @Test
    fun `CastV2 frame and parse round trip`() {
        val m = CastV2.Message("sender-1", "receiver-0", "urn:x-cast:com.google.cast.receiver", "x".repeat(300) + "é")
        val framed = CastV2.frame(m)
        assertEquals(framed.size - 4, java.nio.ByteBuffer.wrap(framed).int)
        assertEquals(m, CastV2.parse(framed.copyOfRange(4, framed.size)))
    }

    @Test
    fun `TsSegmenter cuts at keyframes and hlsPlaylist lists the window`() {
        val clip = stubs.Channel.clip().readBytes()
        val s = TsSegmenter(targetSeconds = 2.0, keep = 4)
        // Odd chunk sizes check that packets are carried across feeds.
        clip.copyOf(clip.size / 2).asList().chunked(1000).forEach { s.feed(it.toByteArray()) }
        val segments = s.finished
        assertEquals(4, segments.size)
        // A keyframe each second: every cut lands on a whole second at or past the target.
        segments.forEach { assertEquals(2.0, it.seconds, 0.05); assertEquals(0x47, it.bytes[0].toInt()) }
        assertEquals((segments.first().sequence until segments.first().sequence + 4).toList(), segments.map { it.sequence })

        // The segment in progress is closed, not dropped, and the discontinuities that slide out are counted.
        s.discontinuity()
        assertEquals(segments.last().sequence + 1, s.finished.last().sequence)
        s.feed(clip)
        val playlist = hlsPlaylist(s.finished, window = 3) { "seg/$it.ts" }
        val last = s.finished.last().sequence
        assertTrue(playlist.startsWith("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:${last - 2}\n#EXT-X-DISCONTINUITY-SEQUENCE:1\n"), playlist)
        assertTrue(playlist.endsWith("#EXTINF:2.000,\nseg/$last.ts\n"), playlist)
    }
}
