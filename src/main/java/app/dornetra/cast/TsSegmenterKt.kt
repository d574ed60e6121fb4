@file:JvmName("TsSegmenterKt")

package app.dornetra.cast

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
