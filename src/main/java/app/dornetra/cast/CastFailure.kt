package app.dornetra.cast

/** Why a cast didn't start. */
enum class CastFailure {
    /** The device rejected this source outright. */
    Unsupported,
    /** Failed before a device was needed. Never blamed on the TV. */
    Source,
    /** The device answered, but refused the cast. */
    Device,
    /** We have no address ourselves to serve on — distinct so the message doesn't blame the device. */
    NoNetwork,
}
