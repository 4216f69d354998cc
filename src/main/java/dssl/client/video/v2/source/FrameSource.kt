/*
 * Closeable source copying encoded frames into buffers; its error stream never emits unless
 * overridden.
 */
package dssl.client.video.v2.source

import io.reactivex.Observable
import java.io.Closeable
import java.nio.ByteBuffer

interface FrameSource : Closeable {

	val errorEvents: Observable<Throwable> get() = Observable.never()

	fun readFrame(buffer: ByteBuffer): Int

	fun clear()
}
