/*
 * The example program: what a desktop player does with the library. It scans and prints the
 * devices found; given a channel URL, a title and a device name, it casts that channel there,
 * prints each state, and takes pause, resume, volume N (0 to 100), stop and quit from stdin.
 */
package example

import app.dornetra.cast.CastMedia
import app.dornetra.cast.CastState
import app.dornetra.cast.DesktopCasting
import app.dornetra.cast.message
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    val caster = DesktopCasting.caster
    caster.scan()
    Thread.sleep(200) // lets the scan raise its flag
    while (caster.scanning.value) Thread.sleep(100)
    caster.devices.value.forEach { println("${it.kind}  ${it.name}  ${it.host}") }
    if (args.size < 3) return println("To cast: <channel url> <title> <device name>")
    val device = caster.devices.value.firstOrNull { it.name == args[2] }
        ?: return println("No device named ${args[2]}")

    var stopped = false
    CoroutineScope(Dispatchers.Default).launch {
        caster.state.collect { state ->
            println(if (state is CastState.Failed) "Failed: ${state.message()}" else state)
            if (state is CastState.Ended || state is CastState.Failed) exitProcess(0)
        }
    }
    caster.cast(device, CastMedia(args[0], args[1]))
    while (true) {
        val words = (readlnOrNull() ?: break).trim().split(Regex("\\s+"))
        val level = words.getOrNull(1)?.toIntOrNull()
        when {
            words == listOf("pause") -> caster.setPaused(true)
            words == listOf("resume") -> caster.setPaused(false)
            words.size == 2 && words[0] == "volume" && level != null && level in 0..100 -> caster.setVolume(level / 100f)
            words == listOf("stop") -> { caster.stop(); stopped = true }
            words == listOf("quit") -> if (stopped) break else println("Type stop first, then quit.")
            else -> println("Commands: pause, resume, volume N (0-100), stop, quit")
        }
    }
    caster.stop()
    exitProcess(0)
}
