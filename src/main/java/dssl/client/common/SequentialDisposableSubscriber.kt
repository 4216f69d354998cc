/*
 * Consumes a reactive stream one item at a time. onStart requests a single item, and the caller
 * must call setReadyForNextEvent after handling each onNext before another item is delivered.
 */
package dssl.client.common

import io.reactivex.subscribers.DisposableSubscriber
import timber.log.Timber

class SequentialDisposableSubscriber<T>(
    private val onNextBody: (T) -> Unit = {},
    private val onCompleteBody: () -> Unit = {},
    private val onErrorBody: (Throwable) -> Unit = {
        Timber.w(it, "SequentialDisposableSubscriber received error")
    }
) : DisposableSubscriber<T>() {

    override fun onStart() {
        request(1)
    }

    override fun onComplete() {
        onCompleteBody()
    }

    override fun onNext(t: T) {
        onNextBody(t)
    }

    override fun onError(t: Throwable) {
        onErrorBody(t)
    }

    fun setReadyForNextEvent() {
        request(1)
    }

}
