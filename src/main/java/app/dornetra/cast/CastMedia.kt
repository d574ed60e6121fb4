/*
 * Carries a source URL, display titles, and the user agent and headers for fetching it.
 */
package app.dornetra.cast

/** A cast-ready source. */
class CastMedia(
    val url: String,
    val title: String,
    val subtitle: String? = null,
    val userAgent: String = "Dornetra/0.1",
    val headers: Map<String, String> = emptyMap(),
) {
    override fun toString(): String = "CastMedia(title=$title)"
}
