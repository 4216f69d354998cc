/*
 * Logs a throwable with its stack trace through Timber at error level.
 */
package dssl.client.video.v2.videoview

import timber.log.Timber

internal object PtzOpenRetryErrorLogger : (Throwable) -> Unit {
    override fun invoke(it: Throwable) = Timber.e(it)
}
