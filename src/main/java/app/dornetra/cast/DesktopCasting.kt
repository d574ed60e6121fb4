package app.dornetra.cast

/**
 * Desktop (JVM) cast backend.
 */
object DesktopCasting {
    val caster: Caster by lazy { JvmCaster() }
}
