/*
 * Extensions that make any RxJava 2 source subscribe on a worker scheduler, by default io, and
 * deliver results on a second scheduler, by default the Android main thread. Each variant applies
 * subscribeOn and then observeOn, so upstream work runs on the worker while downstream operators
 * and subscribers run on mainThread. The Observable and Flowable variants also forward delayError,
 * which when true lets already queued items reach the observer before an error.
 */
package dssl.client.util

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

fun <T : Any> Maybe<T>.schedulers(
        worker: Scheduler = Schedulers.io(),
        mainThread: Scheduler = AndroidSchedulers.mainThread()
): Maybe<T> = this.subscribeOn(worker).observeOn(mainThread)

inline fun <T : Any> Observable<T>.schedulers(
        worker: Scheduler = Schedulers.io(),
        mainThread: Scheduler = AndroidSchedulers.mainThread(),
        delayError: Boolean = false
): Observable<T> = this.subscribeOn(worker).observeOn(mainThread, delayError)

inline fun <T : Any> Single<T>.schedulers(
        worker: Scheduler = Schedulers.io(),
        mainThread: Scheduler = AndroidSchedulers.mainThread()
): Single<T> = this.subscribeOn(worker).observeOn(mainThread)

inline fun Completable.schedulers(
        worker: Scheduler = Schedulers.io(),
        mainThread: Scheduler = AndroidSchedulers.mainThread()
): Completable = this.subscribeOn(worker).observeOn(mainThread)

inline fun <T : Any?> Flowable<T>.schedulers(
        worker: Scheduler = Schedulers.io(),
        mainThread: Scheduler = AndroidSchedulers.mainThread(),
        delayError: Boolean = false
): Flowable<T> = this.subscribeOn(worker).observeOn(mainThread, delayError)
