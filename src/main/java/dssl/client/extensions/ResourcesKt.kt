/*
 * Runs body, logging any Exception's message with Timber instead of rethrowing it.
 */
package dssl.client.extensions

import timber.log.Timber

fun quiet(body: () -> Unit) {
	try {
		body()
	} catch (exception: Exception) {
		Timber.e(exception.message)
	}
}
