package app.dornetra.cast

/** A cast failure with a routable [CastFailure]. */
class CastException(
    val failure: CastFailure,
    message: String,
) : Exception(message)
