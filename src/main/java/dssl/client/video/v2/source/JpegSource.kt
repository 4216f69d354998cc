/*
 * Base class for video sources that turn downloaded JPEG images into frames for a reader.
 * Subclasses download and pass each image to addFrame. addFrame decodes only the image bounds,
 * drops undecodable images and appends the rest to a bounded FIFO, evicting the oldest frame when
 * full. The reader calls frameInfo to move the head frame into currentFrame, then calls readFrame
 * to copy its bytes out and release it. Frame sizes go out through sizeUpdates, and the first
 * error fails that stream unless close has already completed it.
 */
package dssl.client.video.v2.source

import android.graphics.BitmapFactory
import android.net.Uri

import dssl.client.network.TrassirApi
import dssl.client.network.VideoStreamService
import dssl.client.video.v2.FrameSize

import io.reactivex.Observable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

import java.nio.ByteBuffer
import java.util.Collections
import java.util.LinkedList
import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock

abstract class JpegSource(uri: Uri): VideoFrameSource {
    protected val url = uri.scheme + "://" + uri.authority + "/"
    protected var token = uri.path!!.substring(1 until uri.path!!.length)

    final override val errorEvents: Observable<Throwable>
        get() = errorPublisher.observeOn(Schedulers.io())

    final val sizeUpdates: Observable<FrameSize>
        get() = frameSizeSource.distinctUntilChanged()

    /**
     * Maximum number of frames kept in the buffer.
     */
    protected abstract var maxBufferSize: Int

    protected val streamApi: VideoStreamService = TrassirApi.getVideoStreamApi(url)

    protected val errorPublisher = PublishSubject.create<Throwable>()
    private val frameSizeSource = BehaviorSubject.create<FrameSize>()

    private val frameBuffer = Collections.synchronizedList(LinkedList<Frame>())
    private val frameLock = ReentrantLock()
    private var currentFrame: Frame? = null

    private val getOnlySizeOptions = BitmapFactory.Options().apply {
        inJustDecodeBounds = true
    }

    init {
        // Only the first error is routed into sizeUpdates, because a BehaviorSubject cannot take a
        // second terminal event.
        errorEvents.firstElement().subscribeBy(onSuccess = ::handleStartupError)
    }

    override val frameInfo: VideoFrameSource.Info?
        get() {
            frameLock.withLock {
                // A frame already held in currentFrame is returned again, so repeated calls before
                // readFrame do not skip buffered frames.
                val frame = currentFrame ?: synchronized(frameBuffer) {
                    if (!frameBuffer.isEmpty()) {
                        frameBuffer.removeAt(0)
                    } else {
                        null
                    }
                }
                currentFrame = frame
                return frame?.info
            }
        }

    override fun readFrame(buffer: ByteBuffer): Int {
        frameLock.withLock {
            // Returns 0 unless frameInfo has staged a frame. The staged frame is released before
            // the copy, so each frame is read at most once.
            return when (currentFrame) {
                null -> 0
                else -> {
                    val bytes = currentFrame!!.data
                    // Disposing the frame
                    currentFrame = null
                    buffer.put(bytes)
                    bytes.size
                }
            }
        }
    }

    override fun clear() {
        frameBuffer.clear()
    }

    override fun close() {
        // The lock is shared with handleStartupError, so completion and error cannot race on the
        // subject.
        synchronized(frameSizeSource) { frameSizeSource.onComplete() }
        frameBuffer.clear()
    }

    abstract fun startDownload()

    protected fun addFrame(frameBytes: ByteArray, size: Int) {
        BitmapFactory.decodeByteArray(frameBytes, 0, size, getOnlySizeOptions)
        // When decoding fails, BitmapFactory leaves a non-positive width or height, so the image
        // is dropped silently.
        if (getOnlySizeOptions.outWidth <= 0 || getOnlySizeOptions.outHeight <= 0) return
        val frameSize = FrameSize(getOnlySizeOptions.outWidth, getOnlySizeOptions.outHeight)
        synchronized(frameBuffer) {
            // With maxBufferSize 3 and three frames queued, the oldest frame is removed before the
            // new one is appended.
            if (frameBuffer.size == maxBufferSize) {
                frameBuffer.removeAt(0)
            }
            frameBuffer.add(Frame(frameBytes,
                    presentationTime = System.currentTimeMillis() * 1000, // In microseconds
                    size = frameSize))
        }
        // Emitted after the buffer lock is released; sizeUpdates filters out repeats, so listeners
        // see only size changes.
        frameSizeSource.onNext(frameSize)
    }

    private fun handleStartupError(e: Throwable) {
        synchronized(frameSizeSource) {
            // Avoid internal RxException Cannot send onError if onComplete is already sent
            if (!frameSizeSource.hasComplete())
                frameSizeSource.onError(e)
        }
    }

    private class Frame(val data: ByteArray,
                        presentationTime: Long,
                        size: FrameSize) {
        val info = VideoFrameSource.Info(data.size, presentationTime, size)
    }
}
