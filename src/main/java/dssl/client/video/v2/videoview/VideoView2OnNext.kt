/*
 * A function object that forwards each value it receives to its PublishSubject.
 */
package dssl.client.video.v2.videoview

import io.reactivex.subjects.PublishSubject

internal class VideoView2OnNext(val subject: PublishSubject<Any>) : (Any) -> Unit {
    override fun invoke(value: Any) {
        subject.onNext(value)
    }
}
