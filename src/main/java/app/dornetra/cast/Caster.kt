package app.dornetra.cast

import kotlinx.coroutines.flow.StateFlow

/**
 * Scans for cast devices, casts to one, then drives and observes playback.
 */
interface Caster {
    val devices: StateFlow<List<CastDevice>>
    val scanning: StateFlow<Boolean>
    /** The current cast's state. */
    val state: StateFlow<CastState>

    fun scan()

    /** Casts [media] to [device]; observe progress and failures via [state]. */
    fun cast(device: CastDevice, media: CastMedia)

    fun setVolume(level: Float)

    fun setPaused(paused: Boolean)

    /** Ends the current cast. */
    fun stop()
}

/** A user-facing line for a [CastState.Failed], naming the device. */
fun CastState.Failed.message(): String = when (failure) {
    CastFailure.Unsupported ->
        "${device.name} couldn't play this channel. It may not support its video or audio format."
    CastFailure.Source ->
        "Couldn't read the channel to send it to ${device.name}. Check the channel plays here, then try again."
    CastFailure.Device ->
        "Lost the connection to ${device.name}. Make sure it's on and on the same Wi-Fi."
    CastFailure.NoNetwork ->
        "Connect to Wi-Fi to cast. Your phone and TV need to be on the same network."
}
