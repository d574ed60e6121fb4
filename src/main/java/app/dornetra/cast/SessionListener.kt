/*
 * Callbacks through which a cast session reports playback status, its end or failure.
 */
package app.dornetra.cast

/**
 * What the rest of the app is allowed to hear about a cast session.
 */
interface SessionListener {
    fun status(playing: Boolean, buffering: Boolean, volume: Float?)

    fun ended()

    fun failed(failure: CastFailure, detail: String)
}
