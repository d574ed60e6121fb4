/*
 * Models a cast session as Idle, Connecting, Casting with playback, buffering and volume, Failed
 * with a CastFailure reason and detail, or Ended; every non-idle state carries its device.
 */
package app.dornetra.cast

/** The cast session state machine. */
sealed interface CastState {
    data object Idle : CastState
    data class Connecting(val device: CastDevice) : CastState
    data class Casting(
        val device: CastDevice,
        val playing: Boolean,
        val buffering: Boolean,
        /** Last receiver-reported volume, when known. */
        val volume: Float? = null,
    ) : CastState
    /** A cast that didn't start. */
    data class Failed(val device: CastDevice, val failure: CastFailure, val detail: String) : CastState
    /** A cast that ended. */
    data class Ended(val device: CastDevice) : CastState
}
