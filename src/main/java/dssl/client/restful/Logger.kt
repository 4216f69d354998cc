package dssl.client.restful

import timber.log.Timber

/** Logs the errors of the cloud server's Rx subscriptions. */
object Logger {
    @JvmStatic
    fun error(throwable: Throwable) = Timber.e(throwable)
}
