package app.dornetra.cast

/** Hooks the cast lifecycle calls into. */
interface CastHooks {
    /** Called when discovery starts or stops. */
    fun scanning(active: Boolean) {}

    /** Called when a cast connects, and with null when a cast is torn down. */
    fun casting(device: CastDevice?) {}
}
