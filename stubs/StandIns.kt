/*
 * Starts every stand-in at once for a run by hand (stubs/try): the channel, a Chromecast, an
 * audio-only speaker and a DLNA TV, on the address in TV_HOST, inside the private network that
 * stubs/lan makes. It prints the channel's address and runs until it is killed.
 */
package stubs

fun main() {
    val host = System.getenv("TV_HOST") ?: "127.0.0.1"
    val channel = Channel(host, 8080)
    Chromecast(host, "Living Room TV")
    Chromecast(host, "Kitchen Speaker", model = "Google Nest Mini", port = 8010)
    DlnaRenderer(host, "Bedroom TV")
    println("Stand-ins up; channel at ${channel.url}/news.ts (once per path), ${channel.url}/missing.ts gives 404")
    Thread.currentThread().join()
}
