package app.dornetra.cast

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class UpnpTest {
    private fun description(type: String, services: String, base: String = "") = """<?xml version="1.0"?>
        <root xmlns="urn:schemas-upnp-org:device-1-0">$base<device><deviceType>$type</deviceType>
        <friendlyName>Lounge</friendlyName><modelName>X90</modelName><UDN>uuid:1</UDN>
        <serviceList>$services</serviceList></device></root>"""

    private fun service(type: String, url: String) =
        "<service><serviceType>urn:schemas-upnp-org:service:$type:1</serviceType><controlURL>$url</controlURL></service>"

    @Test
    fun `describe makes control URLs absolute against URLBase or the location`() {
        val services = service("AVTransport", "AVT/ctl") + service("RenderingControl", "/RC/ctl")
        val renderer = "urn:schemas-upnp-org:device:MediaRenderer:1"
        val d = Upnp.describe(description(renderer, services), "http://192.168.1.5/dev/desc.xml")!!
        assertEquals(CastDevice("uuid:1", "Lounge", CastDevice.Kind.Dlna, "192.168.1.5", 80, "X90",
            "http://192.168.1.5/dev/AVT/ctl", "http://192.168.1.5/RC/ctl"), d)

        val based = Upnp.describe(description(renderer, services, "<URLBase>http://192.168.1.5:9000/</URLBase>"),
            "http://192.168.1.5:49152/desc.xml")!!
        assertEquals(49152, based.port)
        assertEquals("http://192.168.1.5:9000/AVT/ctl", based.avTransport)

        assertNull(Upnp.describe(description(renderer, service("RenderingControl", "/RC")), "http://h/d.xml"))
        assertNull(Upnp.describe(description("urn:schemas-upnp-org:device:MediaServer:1", services), "http://h/d.xml"))
        assertNull(Upnp.describe("not xml", "http://h/d.xml"))
    }

    @Test
    fun `location is read in any case`() {
        assertEquals("http://10.0.0.2:1400/xml", Upnp.location("HTTP/1.1 200 OK\r\nlOcAtIoN:  http://10.0.0.2:1400/xml \r\n\r\n"))
        assertNull(Upnp.location("HTTP/1.1 200 OK\r\nST: upnp:rootdevice\r\n\r\n"))
        assertTrue(Upnp.search().decodeToString().contains("ST: urn:schemas-upnp-org:device:MediaRenderer:1"))
    }

    @Test
    fun `SOAP answers give volume, state and fault text`() {
        fun soap(body: String) = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>$body</s:Body></s:Envelope>"
        assertEquals(35, Upnp.volume(soap("<u:GetVolumeResponse xmlns:u=\"x\"><CurrentVolume>35</CurrentVolume></u:GetVolumeResponse>")))
        assertEquals("PLAYING", Upnp.transportState(soap("<u:R xmlns:u=\"x\"><CurrentTransportState>PLAYING</CurrentTransportState></u:R>")))
        val fault = "<s:Fault><faultstring>UPnPError</faultstring><detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\">" +
            "<errorCode>714</errorCode><errorDescription>Illegal MIME-type</errorDescription></UPnPError></detail></s:Fault>"
        assertEquals("Illegal MIME-type", Upnp.fault(soap(fault)))
        assertEquals("UPnPError", Upnp.fault(soap("<s:Fault><faultstring>UPnPError</faultstring></s:Fault>")))
        assertNull(Upnp.fault("Internal Server Error"))
        assertNull(Upnp.volume(soap("<u:R xmlns:u=\"x\"/>")))
    }

    @Test
    fun `envelope and didl escape their values`() {
        val didl = Upnp.didl("http://h/a?x=1&y=2", "Tom & Jerry <live>")
        val envelope = Upnp.envelope("urn:schemas-upnp-org:service:AVTransport:1", "SetAVTransportURI",
            listOf("InstanceID" to "0", "CurrentURIMetaData" to didl))
        assertTrue(didl.contains("<dc:title>Tom &amp; Jerry &lt;live&gt;</dc:title>"))
        assertTrue(didl.contains(">http://h/a?x=1&amp;y=2</res>"))
        assertTrue(envelope.contains("<u:SetAVTransportURI xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\"><InstanceID>0</InstanceID>"))
        assertTrue(envelope.contains("<CurrentURIMetaData>&lt;DIDL-Lite"))
        assertTrue(envelope.contains("Tom &amp;amp; Jerry"))
    }
}
