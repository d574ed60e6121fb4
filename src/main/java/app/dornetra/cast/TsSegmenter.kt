package app.dornetra.cast

/**
 * Cuts an MPEG-TS byte stream into self-contained MPEG-TS segments for HLS.
 *
 * Packets (188 bytes, 0x47 sync) are tracked for PAT/PMT (the current
 * versions are kept so every segment is self-contained) and the declared
 * video/audio PIDs. A segment closes at the first keyframe on the clock PID
 * after [targetSeconds] of footage has elapsed.
 */
class TsSegmenter(
    private val targetSeconds: Double = 2.0,
    private val keep: Int = 10,
) {
    class Segment(
        val sequence: Long,
        val seconds: Double,
        val bytes: ByteArray,
        val discontinuity: Boolean,
        /** Discontinuities before this segment, for EXT-X-DISCONTINUITY-SEQUENCE. */
        val discontinuitySequence: Long,
    )

    private val segments = ArrayDeque<Segment>()
    val finished: List<Segment> get() = segments.toList()
    private var nextSequence = 0L
    private var discontinuities = 0L

    private var carry = byteArrayOf()
    private var pat: ByteArray? = null
    private var pmt: ByteArray? = null
    private var pmtPid = -1
    private var videoPid = -1
    private var videoType = -1
    private var audioPid = -1
    private val current = Bytes()
    private var currentStartPts = -1L
    private var lastPts = -1L
    private var pendingDiscontinuity = false
    private var started = false   // waiting for the first keyframe after reset

    companion object {
        private val VIDEO_TYPES = setOf(0x01, 0x02, 0x1B, 0x24)   // mpeg1/2, h264, h265
        private val AUDIO_TYPES = setOf(0x03, 0x04, 0x0F, 0x11, 0x81, 0x87)

        // 33-bit MPEG-TS PTS wrap.
        private const val PTS_MOD = 1L shl 33
        private const val PTS_HALF = PTS_MOD / 2   // 2^32

        /** Signed delta between two 33-bit PTS values, wrap-corrected. */
        internal fun ptsDelta(from: Long, to: Long): Long {
            var d = to - from
            if (d < -PTS_HALF) d += PTS_MOD
            if (d > PTS_HALF) d -= PTS_MOD
            return d
        }

        private fun seconds(ticks: Long): Double = ticks / 90000.0

        internal fun pesPts(b: ByteArray, p: Int, end: Int): Long? {
            if (p + 14 > end) return null
            if (b[p].toInt() != 0 || b[p + 1].toInt() != 0 || b[p + 2].toInt() != 1) return null
            val flags = b[p + 7].toInt() and 0xFF
            if (flags and 0x80 == 0) return null                // no PTS
            val q = p + 9
            return ((b[q].toLong() and 0x0E) shl 29) or
                ((b[q + 1].toLong() and 0xFF) shl 22) or
                ((b[q + 2].toLong() and 0xFE) shl 14) or
                ((b[q + 3].toLong() and 0xFF) shl 7) or
                ((b[q + 4].toLong() and 0xFE) shr 1)
        }

        /** True when the PES unit starting at [p] carries a keyframe. */
        internal fun isKeyframe(b: ByteArray, p: Int, end: Int, videoType: Int): Boolean {
            if (p + 9 > end) return false
            var i = p + 9 + (b[p + 8].toInt() and 0xFF)         // skip PES header
            while (i + 4 < end) {
                if (b[i].toInt() != 0 || b[i + 1].toInt() != 0 || b[i + 2].toInt() != 1) {
                    i++; continue
                }
                val h = b[i + 3].toInt() and 0xFF
                when (videoType) {
                    0x1B -> if (h and 0x1F == 5 || h and 0x1F == 7) return true   // h264 IDR / SPS
                    0x24 -> {
                        val t = (h shr 1) and 0x3F
                        if (t in 16..21 || t in 32..34) return true               // h265 IRAP / VPS / SPS
                    }
                    0x01, 0x02 -> if (h == 0xB3) return true          // mpeg2 sequence header
                }
                i += 3
            }
            return false
        }
    }

    /** Feed one chunk. Keeps packet alignment across calls. */
    fun feed(data: ByteArray, offset: Int = 0, length: Int = data.size - offset) {
        val buf = if (carry.isEmpty()) data.copyOfRange(offset, offset + length)
        else carry + data.copyOfRange(offset, offset + length)
        var i = 0
        while (i + 188 <= buf.size) {
            // confirm alignment on two packets if possible
            if (buf[i] != 0x47.toByte() ||
                (i + 376 <= buf.size && buf[i + 188] != 0x47.toByte())
            ) { i++; continue }
            packet(buf, i)
            i += 188
        }
        carry = buf.copyOfRange(i, buf.size)
    }

    /** The stream restarts at a new PTS origin. */
    fun discontinuity() {
        // Close the segment in progress, then a fresh segment on the new timeline
        if (started) closeSegment(seconds(ptsDelta(currentStartPts, lastPts)).coerceAtLeast(0.1))
        current.clear()
        carry = byteArrayOf()
        pat = null; pmt = null; pmtPid = -1
        videoPid = -1; audioPid = -1; started = false
        pendingDiscontinuity = true
        currentStartPts = -1L
        lastPts = -1L
    }

    /**
     * Bytes of the newest finished segment, plus the segment in progress
     * once started.
     */
    fun startBytes(): ByteArray? {
        val last = segments.lastOrNull() ?: return null
        return if (started) last.bytes + current.toByteArray() else last.bytes
    }

    fun segment(sequence: Long): Segment? = segments.firstOrNull { it.sequence == sequence }

    private fun packet(b: ByteArray, at: Int) {
        val pid = ((b[at + 1].toInt() and 0x1F) shl 8) or (b[at + 2].toInt() and 0xFF)
        val start = b[at + 1].toInt() and 0x40 != 0
        val afc = (b[at + 3].toInt() shr 4) and 3
        var payload = at + 4
        var randomAccess = false
        if (afc >= 2) {
            val afLen = b[at + 4].toInt() and 0xFF
            if (afLen > 0) randomAccess = b[at + 5].toInt() and 0x40 != 0
            payload = at + 5 + afLen
        }
        val hasPayload = (afc == 1 || afc == 3) && payload < at + 188

        val bytes = b.copyOfRange(at, at + 188)
        if (pid == 0 && start && hasPayload) {
            pat = bytes
            parsePat(b, payload, at + 188)?.let { pmtPid = it }
            return
        }
        if (pid == pmtPid && start && hasPayload) {
            pmt = bytes
            parsePmt(b, payload, at + 188)
            return
        }
        val clockPid = if (videoPid >= 0) videoPid else audioPid
        if (pid == clockPid && start && hasPayload) {
            val pts = pesPts(b, payload, at + 188)
            // Without video every unit start counts as a keyframe
            val isKey = if (videoPid < 0) true else randomAccess || isKeyframe(b, payload, at + 188, videoType)
            if (pts != null) onUnitStart(pts, isKey)
        }
        if (started) current.add(bytes)
    }

    private fun onUnitStart(rawPts: Long, keyframe: Boolean) {
        // When not started, only start on a keyframe after PAT+PMT
        if (!started) {
            if (keyframe && pat != null && pmt != null) {
                started = true
                beginSegment(rawPts)
                lastPts = rawPts
            }
            return
        }
        // Guard PTS monotonicity to handle 33-bit wrap and PTS jumps
        val dPts = ptsDelta(lastPts, rawPts)
        // If PTS jumped backwards > 5s (450k ticks) or forwards > 60s (5.4M ticks), treat as discontinuity
        if (dPts < -450_000L || dPts > 5_400_000L) {
            closeSegment(seconds(ptsDelta(currentStartPts, lastPts)).coerceAtLeast(0.1))
            pendingDiscontinuity = true
            // Only begin a segment on a keyframe, otherwise wait for a fresh keyframe
            if (keyframe) {
                beginSegment(rawPts)
            } else {
                current.clear()
                started = false
            }
            lastPts = rawPts
            return
        }
        if (dPts > 0) lastPts = rawPts   // accept any forward delta
        // Close on a keyframe once the target is reached; past 6x the target
        // or 24MB the segment is closed regardless of keyframes.
        val dPos = ptsDelta(currentStartPts, rawPts)
        val seconds = seconds(dPos)
        val safetyValve = seconds >= targetSeconds * 6 || current.size > 24 * 1024 * 1024
        if (keyframe && seconds >= targetSeconds || safetyValve) {
            closeSegment(seconds)
            beginSegment(rawPts)
        }
    }

    private fun beginSegment(pts: Long) {
        current.clear()
        pat?.let { current.add(it) }
        pmt?.let { current.add(it) }
        currentStartPts = pts
    }

    private fun closeSegment(seconds: Double) {
        if (current.size <= 188 * 2) return
        segments.addLast(Segment(nextSequence++, seconds, current.toByteArray(), pendingDiscontinuity, discontinuities))
        if (pendingDiscontinuity) discontinuities++
        pendingDiscontinuity = false
        while (segments.size > keep) segments.removeFirst()
    }

    private fun parsePat(b: ByteArray, payload: Int, end: Int): Int? {
        val p = payload + 1 + (b[payload].toInt() and 0xFF)
        if (p + 12 > end) return null
        val sectionLength = ((b[p + 1].toInt() and 0x0F) shl 8) or (b[p + 2].toInt() and 0xFF)
        val stop = minOf(p + 3 + sectionLength - 4, end)
        var i = p + 8
        while (i + 4 <= stop) {
            val program = ((b[i].toInt() and 0xFF) shl 8) or (b[i + 1].toInt() and 0xFF)
            val pid = ((b[i + 2].toInt() and 0x1F) shl 8) or (b[i + 3].toInt() and 0xFF)
            if (program != 0) return pid             // first real program
            i += 4
        }
        return null
    }

    private fun parsePmt(b: ByteArray, payload: Int, end: Int) {
        val p = payload + 1 + (b[payload].toInt() and 0xFF)
        if (p + 12 > end) return
        val sectionLength = ((b[p + 1].toInt() and 0x0F) shl 8) or (b[p + 2].toInt() and 0xFF)
        val infoLength = ((b[p + 10].toInt() and 0x0F) shl 8) or (b[p + 11].toInt() and 0xFF)
        val stop = minOf(p + 3 + sectionLength - 4, end)
        var video = -1; var vType = -1; var audio = -1
        var i = p + 12 + infoLength
        while (i + 5 <= stop) {
            val type = b[i].toInt() and 0xFF
            val pid = ((b[i + 1].toInt() and 0x1F) shl 8) or (b[i + 2].toInt() and 0xFF)
            val esInfo = ((b[i + 3].toInt() and 0x0F) shl 8) or (b[i + 4].toInt() and 0xFF)
            if (video < 0 && type in VIDEO_TYPES) { video = pid; vType = type }
            if (audio < 0 && type in AUDIO_TYPES) audio = pid
            i += 5 + esInfo
        }
        if (video != videoPid || audio != audioPid) {
            videoPid = video; videoType = vType; audioPid = audio
        }
    }
}

/** Live HLS media playlist - the standard rolling window, no EVENT tag. */
fun hlsPlaylist(segments: List<TsSegmenter.Segment>, window: Int = 6, segmentUrl: (Long) -> String): String {
    val shown = segments.takeLast(window)
    val target = Math.ceil(shown.maxOfOrNull { it.seconds } ?: 2.0).toInt().coerceAtLeast(1)
    return buildString {
        append("#EXTM3U\n#EXT-X-VERSION:3\n")
        append("#EXT-X-TARGETDURATION:").append(target).append('\n')
        append("#EXT-X-MEDIA-SEQUENCE:").append(shown.firstOrNull()?.sequence ?: 0L).append('\n')
        append("#EXT-X-DISCONTINUITY-SEQUENCE:").append(shown.firstOrNull()?.discontinuitySequence ?: 0L).append('\n')
        for (s in shown) {
            if (s.discontinuity) append("#EXT-X-DISCONTINUITY\n")
            append("#EXTINF:").append(formatSeconds(s.seconds)).append(",\n")
            append(segmentUrl(s.sequence)).append('\n')
        }
    }
}

private fun formatSeconds(s: Double): String {
    val ms = Math.rint(s * 1000).toLong()
    return "${ms / 1000}.${(ms % 1000).toString().padStart(3, '0')}"
}
