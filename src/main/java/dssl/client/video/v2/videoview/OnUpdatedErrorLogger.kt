/*
 * Logs a throwable's message through Timber as a warning about opening gpio mode.
 */
package dssl.client.video.v2.videoview

import timber.log.Timber

internal object OnUpdatedErrorLogger : (Throwable) -> Unit {
    override fun invoke(it: Throwable) = Timber.w("Can't open gpio mode: ${it.message}")
}
