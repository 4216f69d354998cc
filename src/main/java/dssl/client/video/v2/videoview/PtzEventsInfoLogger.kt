/*
 * Logs a failure to get ptz events through Timber at info level, message only.
 */
package dssl.client.video.v2.videoview

import timber.log.Timber

internal object PtzEventsInfoLogger : (Throwable) -> Unit {
    override fun invoke(it: Throwable) = Timber.i("Ptz get events error: ${it.message}")
}
