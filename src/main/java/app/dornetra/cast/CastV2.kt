/*
 * Converts Cast v2 messages to and from the wire format and builds and reads the JSON payloads
 * they carry. A payload string from one of the builders is wrapped in a Message and passed to
 * frame, which writes a hand-made protobuf body behind a 4-byte length. On receipt, parse takes a
 * body with that prefix already removed. The payload then goes through json, and type, runningApp,
 * volume, mediaStatus and isFailure pick out fields from the result. The only state is the
 * immutable Json configuration, so calls can come in any order.
 */
package app.dornetra.cast

import kotlinx.serialization.json.*

/**
 * Cast v2 helpers: a hand-rolled protobuf encoding of the CastMessage envelope
 * ([frame]/[parse]) plus builders and readers for the JSON payloads.
 */
object CastV2 {
    data class Message(val source: String, val destination: String, val namespace: String, val payload: String)

    /** Encodes [m] and prefixes it with its big-endian 4-byte length. */
    fun frame(m: Message): ByteArray {
        val body = Proto().apply {
            // Fields are written in ascending number order, each as a tag varint followed by its
            // value. parse decodes exactly these varint and length-delimited forms.
            varintField(1, 0)
            stringField(2, m.source)
            stringField(3, m.destination)
            stringField(4, m.namespace)
            varintField(5, 0)
            stringField(6, m.payload)
        }.bytes()
        // The length counts only the protobuf body. For a 300-byte body the header is 00 00 01 2C.
        val len = body.size
        val header = byteArrayOf(
            (len ushr 24).toByte(), (len ushr 16).toByte(), (len ushr 8).toByte(), len.toByte()
        )
        return header + body
    }

    fun parse(body: ByteArray): Message {
        var source = ""; var destination = ""; var namespace = ""; var payload = ""
        var i = 0
        while (i < body.size) {
            // A key such as 0x12 (18) splits into field 2 (18 ushr 3) and wire type 2 (18 and 7).
            val (key, k) = varint(body, i); i = k
            val field = (key ushr 3).toInt()
            when ((key and 7).toInt()) {
                // Varint fields are read only to move past them. Any field that is absent keeps
                // its empty-string default.
                0 -> { val (_, n) = varint(body, i); i = n }
                2 -> {
                    val (len, n) = varint(body, i); i = n
                    // The string is decoded as UTF-8 for every length-delimited field, but only
                    // fields 2, 3, 4 and 6 are kept. A length that runs past the end of the array
                    // makes decodeToString throw.
                    val s = body.decodeToString(i, i + len.toInt()); i += len.toInt()
                    when (field) { 2 -> source = s; 3 -> destination = s; 4 -> namespace = s; 6 -> payload = s }
                }
                else -> error("Unexpected wire type")
            }
        }
        return Message(source, destination, namespace, payload)
    }

    private class Proto {
        private val out = Bytes()
        fun varint(v: Long) {
            var x = v
            val buf = ByteArray(10); var n = 0
            // Emits 7-bit groups, low group first, setting the high bit on every byte except the
            // last. For example, 300 becomes 0xAC 0x02. Because ushr shifts in zeros, even a
            // negative value ends within the 10-byte buffer.
            while (x and 0x7FL.inv() != 0L) { buf[n++] = ((x and 0x7F) or 0x80).toByte(); x = x ushr 7 }
            buf[n++] = x.toByte(); out.add(buf.copyOf(n))
        }
        /**
         * Shifting the field number left by 3 leaves the low bits zero, which is the varint wire
         * type.
         */
        fun varintField(field: Int, v: Long) { varint((field shl 3).toLong()); varint(v) }
        fun stringField(field: Int, s: String) {
            val b = s.encodeToByteArray()
            // The length prefix is the UTF-8 byte count, not the character count. It differs from
            // the character count for non-ASCII text.
            varint(((field shl 3) or 2).toLong()); varint(b.size.toLong()); out.add(b)
        }
        fun bytes() = out.toByteArray()
    }

    private fun varint(b: ByteArray, from: Int): Pair<Long, Int> {
        var result = 0L; var shift = 0; var i = from
        while (true) {
            val c = b[i++].toInt() and 0xFF
            // Each group is shifted by 7 more bits than the previous one, reversing the encoding.
            // For example, 0xAC 0x02 gives 44 + (2 shl 7) = 300.
            result = result or ((c and 0x7F).toLong() shl shift)
            if (c and 0x80 == 0) return result to i
            shift += 7
        }
    }

    // --- Messages ----------------------------------------------------------

    fun connect() = """{"type":"CONNECT"}"""
    fun close() = """{"type":"CLOSE"}"""
    fun ping() = """{"type":"PING"}"""
    fun pong() = """{"type":"PONG"}"""

    fun getStatus(requestId: Int) = """{"type":"GET_STATUS","requestId":$requestId}"""

    // By default, appId has the same value that runningApp searches for.
    fun launch(requestId: Int, appId: String = "CC1AD845"): String =
        buildJsonObject {
            put("type", "LAUNCH")
            put("appId", appId)
            put("requestId", requestId)
        }.toString()

    fun stopApp(requestId: Int, sessionId: String): String =
        buildJsonObject {
            put("type", "STOP")
            put("sessionId", sessionId)
            put("requestId", requestId)
        }.toString()

    fun setVolume(requestId: Int, level: Double): String =
        buildJsonObject {
            put("type", "SET_VOLUME")
            // The level is clamped to the range 0 to 1, so 1.5 becomes 1.0 and -0.2 becomes 0.0.
            putJsonObject("volume") { put("level", level.coerceIn(0.0, 1.0)) }
            put("requestId", requestId)
        }.toString()

    fun loadLiveHls(
        requestId: Int,
        url: String,
        title: String,
        subtitle: String?,
        image: String?,
    ): String = buildJsonObject {
        put("type", "LOAD")
        put("requestId", requestId)
        put("autoplay", true)
        putJsonObject("media") {
            // The same URL fills both contentId and contentUrl.
            put("contentId", url)
            put("contentUrl", url)
            put("streamType", "LIVE")
            put("contentType", "application/x-mpegurl")
            put("hlsSegmentFormat", "ts")
            put("hlsVideoSegmentFormat", "mpeg2_ts")
            putJsonObject("metadata") {
                put("metadataType", 0)
                put("title", title)
                // When subtitle or image is null, its key is left out entirely rather than written
                // as JSON null.
                subtitle?.let { put("subtitle", it) }
                image?.let {
                    put("images", buildJsonArray { add(buildJsonObject { put("url", it) }) })
                }
            }
        }
    }.toString()

    fun mediaCommand(type: String, requestId: Int, mediaSessionId: Int): String =
        buildJsonObject {
            put("type", type)
            put("requestId", requestId)
            put("mediaSessionId", mediaSessionId)
        }.toString()

    // --- Status extraction -------------------------------------------------

    private val json = Json { ignoreUnknownKeys = true }

    // Returns null both for malformed text and for valid JSON whose top level is not an object.
    fun json(payload: String): JsonObject? =
        runCatching { json.parseToJsonElement(payload).jsonObject }.getOrNull()

    fun type(o: JsonObject): String? = o["type"]?.jsonPrimitive?.contentOrNull

    /** transportId and sessionId of the given app, if it is running. */
    fun runningApp(o: JsonObject, appId: String = "CC1AD845"): Pair<String, String>? {
        // Returns null if any step of the path or either id is missing. The first application with
        // a matching appId wins.
        val status = o["status"]?.jsonObject ?: return null
        val apps = status["applications"]?.jsonArray ?: return null
        val app = apps.map { it.jsonObject }
            .firstOrNull { it["appId"]?.jsonPrimitive?.contentOrNull == appId } ?: return null
        val transport = app["transportId"]?.jsonPrimitive?.contentOrNull ?: return null
        val session = app["sessionId"]?.jsonPrimitive?.contentOrNull ?: return null
        return transport to session
    }

    fun volume(o: JsonObject): Double? =
        o["status"]?.jsonObject?.get("volume")?.jsonObject?.get("level")?.jsonPrimitive?.doubleOrNull

    data class MediaStatus(val mediaSessionId: Int, val playerState: String, val idleReason: String?)

    fun mediaStatus(o: JsonObject): MediaStatus? {
        // In media status messages, status is an array. Only its first entry is read, and
        // idleReason may be missing.
        val s = o["status"]?.jsonArray?.firstOrNull()?.jsonObject ?: return null
        val id = s["mediaSessionId"]?.jsonPrimitive?.intOrNull ?: return null
        val state = s["playerState"]?.jsonPrimitive?.contentOrNull ?: return null
        val idle = s["idleReason"]?.jsonPrimitive?.contentOrNull
        return MediaStatus(id, state, idle)
    }

    // A null type gives false.
    fun isFailure(type: String?): Boolean = type in setOf(
        "LOAD_FAILED", "LOAD_CANCELLED", "INVALID_REQUEST", "LAUNCH_ERROR", "INVALID_PLAYER_STATE"
    )
}
