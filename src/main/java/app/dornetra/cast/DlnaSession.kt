/*
 * Drives a DLNA/UPnP TV by posting SOAP actions to its AVTransport and RenderingControl control
 * URLs and reports playback to a SessionListener. load stops the TV, sets the stream URI with DIDL
 * metadata, starts play, reads the volume, then starts one background poller on the first call.
 * The poller and the command thread share the volatile flags, and clearing open ends polling.
 * Pause, resume, volume and stop requests run in order on one daemon thread and drop failures.
 */
package app.dornetra.cast

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Plays the stream on a DLNA/UPnP TV. SOAP over plain HTTP, no library.
 */
class DlnaSession(private val device: CastDevice, private val listener: SessionListener) : TvSession {

    @Volatile private var open = true
    @Volatile private var playing = false
    /**
     * Null means the level is unknown; otherwise it holds a 0..1 fraction that goes out with every
     * status report.
     */
    @Volatile private var volume: Float? = null
    @Volatile private var pausedAt = 0L

    /** Runs pause, resume, volume and stop requests one at a time, in the order they were made. */
    private val commands = ThreadPoolExecutor(1, 1, 5, TimeUnit.SECONDS, LinkedBlockingQueue()) {
        Thread(it, "cast-dlna-cmd").apply { isDaemon = true }
    }.apply { allowCoreThreadTimeOut(true) }

    // Retained so a TV that lost its place can be sent the stream again.
    private var lastUrl: String? = null

    /**
     * Blocks on the network; throws CastException when there is no AVTransport or when
     * SetAVTransportURI or Play fails.
     */
    override fun load(url: String, media: CastMedia) {
        lastUrl = url
        lastMedia = media
        val av = device.avTransport
            ?: throw CastException(CastFailure.Unsupported, "This TV can't take streams")

        // Stop whatever was on first; a failure here is ignored.
        runCatching {
            soap(av, "urn:schemas-upnp-org:service:AVTransport:1", "Stop", listOf("InstanceID" to "0"))
        }

        soap(
            av, "urn:schemas-upnp-org:service:AVTransport:1", "SetAVTransportURI",
            listOf(
                "InstanceID" to "0",
                "CurrentURI" to url,
                "CurrentURIMetaData" to Upnp.didl(url, media.title),
            )
        )
        soap(av, "urn:schemas-upnp-org:service:AVTransport:1", "Play", listOf("InstanceID" to "0", "Speed" to "1"))

        // Pick up the current level; a device that fails to answer leaves it unknown.
        device.renderingControl?.let { rc ->
            volume = runCatching {
                // The TV reports 0..100, so a reply of 35 is stored as 0.35f.
                Upnp.volume(
                    soap(
                        rc, "urn:schemas-upnp-org:service:RenderingControl:1", "GetVolume",
                        listOf("InstanceID" to "0", "Channel" to "Master")
                    )
                )
            }.getOrNull()?.div(100f)
        }

        playing = true
        // Same report the poller gives for TRANSITIONING, while the TV is still starting.
        listener.status(true, true, volume)
        // Only the first load starts a poller; later loads, such as a resume after a long pause,
        // reuse it.
        if (!polling) {
            polling = true
            thread(isDaemon = true, name = "cast-dlna-poll") { poll() }
        }
    }

    override fun setPaused(paused: Boolean) {
        val av = device.avTransport ?: return
        commands.execute {
            runCatching {
                // Resuming 12 s after the pause gives 12000 > 10000 and reloads the stream through
                // load; resuming after 3 s sends Play. With no earlier pause, pausedAt is 0 and
                // the gap is huge, so it reloads.
                if (paused) {
                    pausedAt = System.currentTimeMillis()
                    soap(av, "urn:schemas-upnp-org:service:AVTransport:1", "Pause", listOf("InstanceID" to "0"))
                } else if (System.currentTimeMillis() - pausedAt > 10_000) {
                    // After a long pause, re-send the stream instead of calling Play.
                    lastUrl?.let { load(it, lastMedia ?: return@runCatching) }
                } else {
                    soap(
                        av, "urn:schemas-upnp-org:service:AVTransport:1", "Play",
                        listOf("InstanceID" to "0", "Speed" to "1")
                    )
                }
            }
        }
    }

    override fun setVolume(level: Float) {
        val rc = device.renderingControl ?: return
        // Stored before the request is sent, so status reports show the new level even if
        // SetVolume fails.
        volume = level
        commands.execute {
            runCatching {
                // Converts the level to a percentage: 0.456 becomes 45, and 1.3 becomes 130, which
                // is clamped to 100.
                soap(
                    rc, "urn:schemas-upnp-org:service:RenderingControl:1", "SetVolume",
                    listOf(
                        "InstanceID" to "0",
                        "Channel" to "Master",
                        "DesiredVolume" to (level * 100).toInt().coerceIn(0, 100).toString(),
                    )
                )
            }
        }
    }

    override fun close(stopTv: Boolean) {
        // Once open is false, whether set here or by the poller, later calls do nothing and send
        // no Stop.
        if (!open) return
        open = false
        if (stopTv) device.avTransport?.let { av ->
            commands.execute {
                runCatching {
                    soap(av, "urn:schemas-upnp-org:service:AVTransport:1", "Stop", listOf("InstanceID" to "0"))
                }
            }
        }
    }

    /**
     * Never reset, so each session starts at most one poll thread.
     */
    @Volatile private var polling = false
    private var lastMedia: CastMedia? = null

    /**
     * Polls the transport state; the TV going back to STOPPED after playing is how
     * the end of the stream is detected.
     */
    private fun poll() {
        var errors = 0
        var seenPlaying = false
        var stoppedRuns = 0
        while (open) {
            // With a 2 s interval, four straight failures take about 8 s plus timeouts, an end is
            // detected after about 4 s stopped, and a stream that never starts is given up after
            // about 16 s.
            Thread.sleep(2_000)
            if (!open) return
            val result = runCatching {
                // The poller is started only after load has found an AVTransport, so the non-null
                // assertion holds.
                Upnp.transportState(
                    soap(
                        device.avTransport!!, "urn:schemas-upnp-org:service:AVTransport:1", "GetTransportInfo",
                        listOf("InstanceID" to "0")
                    )
                )
            }
            if (result.isFailure) {
                if (++errors >= 4) {
                    open = false
                    listener.failed(CastFailure.Device, "The TV stopped answering")
                    return
                }
                continue
            }
            // Any successful reply resets the failure count, so only four failures in a row end
            // the session.
            errors = 0

            // A null or unlisted state changes no counters and sends no report.
            when (result.getOrNull()) {
                "PLAYING" -> {
                    seenPlaying = true
                    stoppedRuns = 0
                    listener.status(true, false, volume)
                }
                "PAUSED_PLAYBACK" -> listener.status(false, false, volume)
                "TRANSITIONING" -> listener.status(true, true, volume)
                "STOPPED", "NO_MEDIA_PRESENT" -> {
                    // Only PLAYING resets this count; PAUSED_PLAYBACK and TRANSITIONING leave it
                    // as it is.
                    stoppedRuns++
                    // Require two stopped polls since the last PLAYING, and only after it had played.
                    if (seenPlaying && stoppedRuns >= 2) {
                        open = false
                        listener.ended()
                        return
                    }
                    // Never got going and it has now been several polls stopped.
                    if (!seenPlaying && stoppedRuns >= 8) {
                        open = false
                        listener.failed(CastFailure.Unsupported, "The TV didn't start the stream")
                        return
                    }
                }
            }
        }
    }

    private fun soap(url: String, service: String, action: String, args: List<Pair<String, String>>): String {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 5_000
            readTimeout = 8_000
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"")
            setRequestProperty("SOAPACTION", "\"$service#$action\"")
        }
        try {
            conn.outputStream.use {
                it.write(Upnp.envelope(service, action, args).toByteArray(Charsets.UTF_8))
            }
            val code = conn.responseCode
            // errorStream can be null, and the body is then empty.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val body = stream?.use { s -> s.readBytes().decodeToString() }.orEmpty()
            if (code !in 200..299) {
                // On a non-2xx reply, uses the fault text from Upnp.fault when it finds one, or
                // else the HTTP code.
                throw CastException(CastFailure.Unsupported, Upnp.fault(body) ?: "The TV answered $action with HTTP $code")
            }
            return body
        } catch (e: IOException) {
            // Connection errors and timeouts both surface as a Device failure.
            throw CastException(CastFailure.Device, "Couldn't reach the TV")
        } finally {
            conn.disconnect()
        }
    }
}
