package app.dornetra.cast

/** Hooks the cast lifecycle calls into. */
interface CastHooks {
    /** Called when discovery starts or stops. */
    fun scanning(active: Boolean) {}

    /** Called when a cast connects. */
    fun casting(device: CastDevice?) {}
}
