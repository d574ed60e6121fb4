/*
 * Builds the one mDNS PTR query for the Cast service and turns response packets into CastDevice
 * values. parse hands the raw packet to records, which reads the header counts, skips the
 * questions and decodes each resource record, using readName for compressed names and u16 for
 * big-endian fields. parse then joins PTR, SRV, TXT and A records by instance name, with the
 * sender address and port 8009 as fallbacks.
 */
package app.dornetra.cast

/**
 * Just enough mDNS (RFC 6762 / 6763) to find Chromecasts on the LAN.
 *
 * Records are decoded fully rather than grep-matched, so this copes with the answers
 * landing in the additional section, and with compressed names pointing anywhere.
 */
internal object Mdns {

    /** The one standing question: a PTR query for the Cast service. */
    fun query(id: Int = 0): ByteArray = Bytes().apply {
        // Twelve-byte header asking one question, with no answer, authority or additional records;
        // only the low 16 bits of id are written.
        add(byteArrayOf(
            (id shr 8).toByte(), id.toByte(),   // id (0 for mDNS)
            0x00, 0x00,                          // flags
            0x00, 0x01,                          // qdcount
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00,  // ancount / nscount / arcount
        ))
        add(name("_googlecast._tcp.local"))
        // Type 12 is PTR; the class 0x8001 sets the top bit over class IN, which is 1.
        add(byteArrayOf(0x00, 0x0C, 0x80.toByte(), 0x01))  // PTR, QU bit, class IN
    }.toByteArray()

    /**
     * Writes each label with a one-byte length before it and a zero byte at the end, so "a.bc"
     * becomes 1,'a',2,'b','c',0.
     */
    private fun name(dotted: String): ByteArray {
        val out = Bytes()
        for (label in dotted.split('.')) {
            val b = label.encodeToByteArray()
            out.add(byteArrayOf(b.size.toByte())); out.add(b)
        }
        out.add(byteArrayOf(0))
        return out.toByteArray()
    }

    /** Every device a packet describes, whether it is announced by a PTR record or only by an SRV record. */
    fun parse(packet: ByteArray, sender: String): List<CastDevice> {
        // A packet that runs past the array or trips the jump limit in readName yields no devices
        // instead of an exception.
        val r = try { records(packet) } catch (e: Throwable) { return emptyList() }

        val instances = mutableSetOf<String>()
        r.filter { it.type == 12 && it.name.equals("_googlecast._tcp.local", true) }
            .forEach { instances.add(it.target!!) }
        r.filter { it.type == 33 && it.name.endsWith("_googlecast._tcp.local", true) }
            .forEach { instances.add(it.name) }  // a responder can skip the PTR entirely

        return instances.map { instance ->
            val srv  = r.firstOrNull { it.type == 33 && it.name.equals(instance, true) }
            val txt  = r.firstOrNull { it.type == 16 && it.name.equals(instance, true) }?.txt ?: emptyMap()
            // The SRV target is looked up as an A record and its dotted IPv4 is used; if the SRV
            // or A record is missing, the packet's sender is used.
            val host = srv?.target?.let { t -> r.firstOrNull { it.type == 1 && it.name.equals(t, true) }?.address } ?: sender
            CastDevice(
                id = txt["id"] ?: instance,
                name = txt["fn"] ?: instance.substringBefore("._googlecast").substringBeforeLast('-'),
                kind = CastDevice.Kind.Chromecast,
                host = host,
                port = srv?.port ?: 8009,
                model = txt["md"],
            )
        }
    }

    // ── wire ─────────────────────────────────────────────────────────────────

    private class Record(
        val name: String, val type: Int,
        val target: String? = null, val port: Int = 0,
        val txt: Map<String, String>? = null, val address: String? = null,
    )

    private fun records(p: ByteArray): List<Record> {
        // Question count sits at offset 4; answer, authority and additional counts at 6, 8 and 10
        // are summed and read as one list.
        val qd = u16(p, 4); val all = u16(p, 6) + u16(p, 8) + u16(p, 10)
        var i = 12
        // Each question is a name followed by a 2-byte type and a 2-byte class, hence the +4.
        repeat(qd) { val (_, next) = readName(p, i); i = next + 4 }

        val out = ArrayList<Record>()
        repeat(all) {
            val (name, after) = readName(p, i)
            val type = u16(p, after)
            // After the name come type(2), class(2) and TTL(4), so rdlength is at +8 and rdata at
            // +10.
            val len  = u16(p, after + 8)
            val data = after + 10
            val rec = when (type) {
                1  -> Record(name, type, address = (0 until 4).joinToString(".") { (p[data + it].toInt() and 0xFF).toString() })
                12 -> Record(name, type, target = readName(p, data).first)
                // TXT is a list of length-prefixed "k=v" strings — not a key/value blob
                16 -> Record(name, type, txt = buildMap {
                    var j = data
                    while (j < data + len) {
                        val n = p[j].toInt() and 0xFF
                        val s = p.decodeToString(j + 1, j + 1 + n)
                        if ('=' in s) put(s.substringBefore('='), s.substringAfter('='))
                        j += 1 + n
                    }
                })
                // SRV rdata is priority(2), weight(2), port(2), then the target, so the port is at
                // +4 and the target at +6.
                33 -> Record(name, type, port = u16(p, data + 4), target = readName(p, data + 6).first)
                else -> Record(name, type)
            }
            out.add(rec)
            // Moving on by rdlength, not by the bytes parsed, keeps records aligned even for types
            // that are skipped.
            i = data + len
        }
        return out
    }

    // Compression pointers can chain, and a hostile packet can make them loop forever.
    private fun readName(p: ByteArray, from: Int): Pair<String, Int> {
        val labels = ArrayList<String>()
        // end is set at the first pointer or zero byte, so later jumps never change where the
        // caller resumes.
        var i = from; var end = -1; var jumps = 0
        while (true) {
            val len = p[i].toInt() and 0xFF
            when {
                len == 0 -> { if (end < 0) end = i + 1; return labels.joinToString(".") to end }
                len and 0xC0 == 0xC0 -> {
                    if (end < 0) end = i + 2
                    // The low 6 bits of the first byte and the next byte form an offset from the
                    // packet start, so 0xC0 0x0C points to 12.
                    i = ((len and 0x3F) shl 8) or (p[i + 1].toInt() and 0xFF)
                    // The 32nd jump throws, which parse turns into an empty result.
                    require(++jumps < 32)
                }
                else -> { labels.add(p.decodeToString(i + 1, i + 1 + len)); i += 1 + len }
            }
        }
    }

    private fun u16(p: ByteArray, i: Int) =
        ((p[i].toInt() and 0xFF) shl 8) or (p[i + 1].toInt() and 0xFF)
}
