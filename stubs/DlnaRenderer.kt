/*
 * Stand-in for a DLNA TV (a UPnP MediaRenderer this machine lacks). It answers SSDP M-SEARCH for
 * media renderers with a LOCATION, serves its device description, and answers the AVTransport
 * (Stop, SetAVTransportURI, Play, Pause, GetTransportInfo) and RenderingControl (GetVolume,
 * SetVolume) SOAP actions. On Play it really reads the stream it was given, and reports PLAYING
 * while bytes come, PAUSED_PLAYBACK when paused, and STOPPED once the stream has ended.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.SocketAddress
import java.net.URI
import java.util.UUID
import kotlin.concurrent.thread

/**
 * Answers SSDP searches on its own thread, serves the device description and two SOAP control
 * endpoints over HTTP, and on Play reads the given stream on a separate thread. The `reading`
 * counter ties these together: SetAVTransportURI, Stop and close bump it, so a read thread whose
 * saved number no longer matches quits and leaves `ended` as it was.
 */
class DlnaRenderer(private val host: String, val name: String) : AutoCloseable {
    private val udn = "uuid:${UUID.randomUUID()}"
    private val http = HttpServer.create(InetSocketAddress(host, 0), 16)
    private val ssdp = MulticastSocket(null as SocketAddress?).apply {
        reuseAddress = true
        bind(InetSocketAddress(1900))
        joinGroup(InetAddress.getByName("239.255.255.250"))
    }

    /** Stop actions received. */
    @Volatile var stops = 0
    @Volatile var paused = false
    @Volatile var volume = 20
    /** Stream bytes read since the last Play of a new URI. */
    @Volatile var bytes = 0L

    @Volatile private var uri: String? = null
    @Volatile private var reading = 0
    @Volatile private var started = false
    @Volatile private var lastByte = 0L
    @Volatile private var ended = false

    init {
        // Only the device description and the two control URLs get handlers here, so the SCPDURL
        // and eventSubURL paths it advertises give no service description and no GENA eventing,
        // unlike a real UPnP renderer, which serves both.
        http.createContext("/description.xml") { ex -> ex.use { reply(it, 200, description()) } }
        http.createContext("/AVTransport/control") { ex -> ex.use { soap(it, AV) } }
        http.createContext("/RenderingControl/control") { ex -> ex.use { soap(it, RC) } }
        http.start()
        thread(isDaemon = true, name = "stub-ssdp") { answerSearches() }
    }

    override fun close() {
        reading++
        ssdp.close()
        http.stop(0)
    }

    private fun answerSearches() {
        val buf = ByteArray(4096)
        while (!ssdp.isClosed) {
            val p = DatagramPacket(buf, buf.size)
            runCatching { ssdp.receive(p) }.getOrElse { return }
            val text = String(buf, 0, p.length)
            if (!text.startsWith("M-SEARCH") || !(text.contains("MediaRenderer") || text.contains("ssdp:all"))) continue
            val answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n" +
                "Location: http://$host:${http.address.port}/description.xml\r\n" +
                "ST: $RENDERER\r\nUSN: $udn::$RENDERER\r\n\r\n").toByteArray()
            runCatching { ssdp.send(DatagramPacket(answer, answer.size, p.socketAddress)) }
        }
    }

    private fun description() = """<?xml version="1.0"?>
        |<root xmlns="urn:schemas-upnp-org:device-1-0"><specVersion><major>1</major><minor>0</minor></specVersion>
        |<device><deviceType>$RENDERER</deviceType><friendlyName>$name</friendlyName>
        |<manufacturer>Stand-in</manufacturer><modelName>Stand-in Renderer</modelName><UDN>$udn</UDN>
        |<serviceList>
        |<service><serviceType>$AV</serviceType><serviceId>urn:upnp-org:serviceId:AVTransport</serviceId>
        |<controlURL>/AVTransport/control</controlURL><eventSubURL>/AVTransport/event</eventSubURL><SCPDURL>/AVTransport.xml</SCPDURL></service>
        |<service><serviceType>$RC</serviceType><serviceId>urn:upnp-org:serviceId:RenderingControl</serviceId>
        |<controlURL>/RenderingControl/control</controlURL><eventSubURL>/RenderingControl/event</eventSubURL><SCPDURL>/RenderingControl.xml</SCPDURL></service>
        |</serviceList></device></root>""".trimMargin()

    private fun soap(ex: HttpExchange, service: String) {
        val action = ex.requestHeaders.getFirst("SOAPACTION").orEmpty().trim('"').substringAfter('#')
        val body = ex.requestBody.readBytes().decodeToString()
        fun arg(name: String) = Regex("<$name>(.*?)</$name>", RegexOption.DOT_MATCHES_ALL).find(body)?.groupValues?.get(1)
            ?.replace("&lt;", "<")?.replace("&gt;", ">")?.replace("&quot;", "\"")?.replace("&apos;", "'")?.replace("&amp;", "&")
        val out = when (action) {
            "Stop" -> { stops++; reading++; started = false; uri = null; "" }
            "SetAVTransportURI" -> { reading++; started = false; uri = arg("CurrentURI"); "" }
            "Play" -> { paused = false; if (!started) start(); "" }
            "Pause" -> { paused = true; "" }
            "GetTransportInfo" -> "<CurrentTransportState>${state()}</CurrentTransportState>" +
                "<CurrentTransportStatus>OK</CurrentTransportStatus><CurrentSpeed>1</CurrentSpeed>"
            "GetVolume" -> "<CurrentVolume>$volume</CurrentVolume>"
            "SetVolume" -> { arg("DesiredVolume")?.toIntOrNull()?.let { volume = it }; "" }
            else -> return reply(ex, 500, envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring>" +
                "<detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>401</errorCode>" +
                "<errorDescription>Invalid Action</errorDescription></UPnPError></detail></s:Fault>"))
        }
        reply(ex, 200, envelope("<u:${action}Response xmlns:u=\"$service\">$out</u:${action}Response>"))
    }

    /** Reads the stream given by SetAVTransportURI until it ends or another one replaces it. */
    private fun start() {
        val url = uri ?: return
        val mine = ++reading
        started = true
        ended = false
        bytes = 0
        lastByte = 0
        thread(isDaemon = true, name = "stub-dlna-read") {
            runCatching {
                URI(url).toURL().openStream().use { s ->
                    val buf = ByteArray(64 * 1024)
                    while (reading == mine) {
                        val n = s.read(buf)
                        if (n < 0) break
                        bytes += n
                        lastByte = System.currentTimeMillis()
                    }
                }
            }
            if (reading == mine) ended = true
        }
    }

    private fun state(): String = when {
        uri == null -> "NO_MEDIA_PRESENT"
        !started -> "STOPPED"
        paused -> "PAUSED_PLAYBACK"
        // Playback state comes from how the download is going, not from a media clock: more than
        // three seconds with no new bytes already counts as STOPPED, while a real renderer reports
        // the state of what it is actually playing.
        ended || (lastByte > 0 && System.currentTimeMillis() - lastByte > 3_000) -> "STOPPED"
        lastByte == 0L -> "TRANSITIONING"
        else -> "PLAYING"
    }

    private fun envelope(body: String) = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
        "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>$body</s:Body></s:Envelope>"

    private fun reply(ex: HttpExchange, code: Int, text: String) {
        val b = text.toByteArray()
        ex.responseHeaders.add("Content-Type", "text/xml; charset=\"utf-8\"")
        ex.sendResponseHeaders(code, b.size.toLong())
        ex.responseBody.write(b)
    }

    private companion object {
        const val RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1"
        const val AV = "urn:schemas-upnp-org:service:AVTransport:1"
        const val RC = "urn:schemas-upnp-org:service:RenderingControl:1"
    }
}
