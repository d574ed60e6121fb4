/*
 * Declares the operations a caller uses to control TV playback.
 */
package app.dornetra.cast

interface TvSession {
    fun load(url: String, media: CastMedia)
    fun setPaused(paused: Boolean)
    fun setVolume(level: Float)
    fun close(stopTv: Boolean)
}
