/*
 * Describes a discovered cast target by host, port and protocol kind, and flags it audio-only when
 * its model contains a known speaker name, ignoring case.
 */
package app.dornetra.cast

/** A discovered, castable device. */
data class CastDevice(
    val id: String,
    val name: String,
    val kind: Kind,
    val host: String,
    val port: Int,
    /** The device's model string, when known. */
    val model: String? = null,
    /** DLNA plumbing. */
    val avTransport: String? = null,
    val renderingControl: String? = null,
) {
    enum class Kind { Chromecast, Dlna }

    /**
     * True for audio-only speakers (Google Home / Nest Mini and the like), which have no display.
     * Unknown models are treated as playable.
     */
    val audioOnly: Boolean
        get() = model?.let { m -> AUDIO_MODELS.any { m.contains(it, ignoreCase = true) } } ?: false

    private companion object {
        /**
         * A model such as "Google Nest Mini" matches "Nest Mini"; a null model yields false.
         */
        val AUDIO_MODELS = listOf("Google Home", "Nest Mini", "Nest Audio", "Google Cast Group", "Chromecast Audio")
    }
}
