package dssl.client.screens.archive

internal object Constants {
    /** The archive timeline of a day holds one bit per second. */
    const val SECONDS_IN_DAY = 24 * 3600
}
