/*
 * Provides a Maybe operator that drops the upstream's value or error and then subscribes to a
 * second Maybe. Op and InnerObserver share one AtomicReference that holds whichever Disposable is
 * active, so downstream disposal cancels the stage that is running.
 */
package dssl.client.operators

import io.reactivex.MaybeObserver
import io.reactivex.MaybeOperator
import io.reactivex.MaybeSource
import io.reactivex.disposables.Disposable
import io.reactivex.internal.disposables.DisposableHelper

import java.util.concurrent.atomic.AtomicReference

/**
 * Once the upstream terminates in any way, subscribes to [source] and forwards its signals downstream.
 */
class ChainWithOperator<D, U>(val source: MaybeSource<out D>) : MaybeOperator<D, U> {

    override fun apply(observer: MaybeObserver<in D>): MaybeObserver<in U> = Op(source, observer)

    private class Op<D, U>(
        val source: MaybeSource<out D>,
        val child: MaybeObserver<in D>
    ) : AtomicReference<Disposable>(), MaybeObserver<U>, Disposable {

        override fun onSubscribe(d: Disposable) {
            // setOnce ignores a second upstream subscription. The child gets Op itself as its
            // Disposable, so disposal later reaches the inner source.
            if (DisposableHelper.setOnce(this, d)) child.onSubscribe(this)
        }

        override fun onSuccess(u: U) {
            onFinally()
        }

        override fun onError(e: Throwable) {
            onFinally()
        }

        override fun onComplete() {
            onFinally()
        }

        override fun dispose() {
            DisposableHelper.dispose(this)
        }

        override fun isDisposed(): Boolean {
            return DisposableHelper.isDisposed(get())
        }

        // The upstream's value or error is dropped here.
        private fun onFinally() {
            source.subscribe(InnerObserver(this, child))
        }
    }

    private class InnerObserver<D>(
        val parent: AtomicReference<Disposable>,
        private val delegate: MaybeObserver<in D>
    ) : MaybeObserver<D> {

        override fun onSubscribe(d: Disposable) {
            // replace puts the inner Disposable in place of the finished upstream one without
            // disposing it; if Op was already disposed, the new one is disposed at once.
            DisposableHelper.replace(parent, d)
        }

        override fun onComplete() {
            delegate.onComplete()
        }

        override fun onError(e: Throwable) {
            delegate.onError(e)
        }

        override fun onSuccess(t: D) {
            delegate.onSuccess(t)
        }
    }
}
