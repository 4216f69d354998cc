package dssl.client.video.v2.source

import android.net.Uri

import io.reactivex.Maybe
import io.reactivex.Observable

import java.io.Closeable

interface MediaSource : Closeable {
    val uri: Uri
    val container: String
    val video: Source<VideoFrameSource>

    /**
     * Empty when the source carries no audio track.
     */
    val audio: Maybe<out Source<AudioFrameSource>>
    /**
     * Error events are guaranteed to be invoked on <code>IO</code> thread.
     */
    val errorEvents: Observable<Throwable>
        get() = Observable.never()

    fun clear()
}
