/*
 * Accumulates appended byte arrays in one reusable buffer; toByteArray copies just the filled
 * prefix.
 */
package app.dornetra.cast

/** An amortised byte accumulator — `toByteArray` snapshots the live portion. */
internal class Bytes {
    private var data = ByteArray(64 * 1024)
    var size = 0
        private set

    fun add(b: ByteArray) {
        if (size + b.size > data.size) {
            // Doubles the capacity, or jumps straight to the needed size if one add needs more
            // than double.
            data = data.copyOf(maxOf(data.size * 2, size + b.size))
        }
        b.copyInto(data, size)
        size += b.size
    }

    fun clear() {
        size = 0
    }

    fun toByteArray(): ByteArray = data.copyOf(size)
}
