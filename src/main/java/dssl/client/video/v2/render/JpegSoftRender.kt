/*
 * Runs on the render thread: startActual loops until stop is set, honours flush requests, polls
 * the frame source while not paused and reports stretches without frames. Each frame is read into
 * a reusable buffer, decoded and drawn. The delegate hears of received frames, size changes and
 * drawn frames. closeActual releases the surface and the last bitmap.
 */
package dssl.client.video.v2.render

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.media.MediaFormat
import android.view.Surface
import dssl.client.video.v2.FrameSize
import dssl.client.video.v2.player.MediaPlayer
import dssl.client.video.v2.source.Source
import dssl.client.video.v2.source.VideoFrameSource
import java.nio.ByteBuffer
import timber.log.Timber

/**
 * Software render of MJPEG video: every JPEG frame of the source is decoded to a bitmap and drawn,
 * stretched over the whole surface, onto the SurfaceTexture's Surface. The view scales the texture
 * to the frame's aspect ratio, as it does for the other renders.
 */
class JpegSoftRender(
    source: Source<out VideoFrameSource>,
    surfaceTexture: SurfaceTexture
) : AbstractVideoRender(surfaceTexture) {

    override val type: Render.Type = Render.Type.Software

    private val surface = Surface(surfaceTexture)
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val destination = Rect()
    /**
     * Grows to the largest frame seen so far and is never shrunk; its backing array goes straight
     * to BitmapFactory.
     */
    private var buffer: ByteBuffer = ByteBuffer.allocate(INITIAL_BUFFER_SIZE)
    private var bitmap: Bitmap? = null

    init {
        setSource(source)
    }

    /**
     * A format that cannot be read counts as unsupported instead of throwing.
     */
    override fun isSourceSupported(source: Source<out VideoFrameSource>): Boolean = try {
        super.isSourceSupported(source) &&
                source.format.getString(MediaFormat.KEY_MIME) == MediaPlayer.Config.MIME_TYPE_MJPEG
    } catch (e: Exception) {
        Timber.w(e)
        false
    }

    override fun startActual() {
        while (!stop) {
            // Clearing happens on this thread between reads, so a flush never cuts into a frame
            // being read.
            if (flushRequested) {
                frameSource.clear()
                flushRequested = false
            }
            // While paused no frame is taken, so frames stay queued in the source.
            val info = if (pause) null else frameSource.frameInfo
            if (info == null) {
                if (!pause && isNoFramesTimeout()) {
                    delegate?.onNoFramesTimeout()
                    // Told once for every timeout period without frames.
                    resetNoFramesTimeout()
                }
                // A short sleep keeps an empty source from spinning the thread.
                Thread.sleep(IDLE_WAIT_MS)
                continue
            }
            delegate?.onFrameReceived()
            resetNoFramesTimeout()

            // clear resets position and limit, so readFrame writes from the start of the buffer.
            if (buffer.capacity() < info.sizeInBytes) buffer = ByteBuffer.allocate(info.sizeInBytes)
            buffer.clear()
            val count = frameSource.readFrame(buffer)
            if (count <= 0) continue
            // Frames dropped through skipFramesCount still count as received above, so they keep
            // the no-frames timeout reset.
            if (skipFramesCount != 0) {
                skipFramesCount--
                continue
            }
            // Only the first count bytes are decoded, so leftovers of a larger earlier frame in
            // the array are ignored.
            val frame = BitmapFactory.decodeByteArray(buffer.array(), 0, count)
            if (frame == null) {
                Timber.w("Can't decode a JPEG frame of $count bytes")
                continue
            }
            // Only the latest decoded bitmap is held; the previous one is freed once a new decode
            // succeeds.
            bitmap?.recycle()
            bitmap = frame
            val size = FrameSize(frame.width, frame.height)
            if (sizeUpdated(size)) {
                delegate?.onFrameSizeChanged(size)
            }
            if (draw(frame)) {
                delegate?.onFrameDecoded()
                // An impulse shows one frame and holds.
                if (playbackMode == MediaPlayer.PlaybackMode.IMPULSE) pause()
            }
        }
    }

    override fun closeActual() {
        surface.release()
        bitmap?.recycle()
        bitmap = null
    }

    /**
     * Returns false when the canvas cannot be locked, e.g. after the surface is released; no
     * decoded-frame report follows then.
     */
    private fun draw(frame: Bitmap): Boolean {
        val canvas = try {
            surface.lockCanvas(null)
        } catch (e: Exception) {
            Timber.w(e, "Can't lock the video surface")
            return false
        }
        try {
            canvas.drawColor(Color.BLACK)
            destination.set(0, 0, canvas.width, canvas.height)
            // A null source rectangle takes the whole bitmap, stretched to the canvas size.
            canvas.drawBitmap(frame, null, destination, paint)
        } finally {
            // In finally, so the canvas is posted and the surface unlocked even when drawing
            // throws; a surface left locked cannot be locked again.
            surface.unlockCanvasAndPost(canvas)
        }
        return true
    }

    companion object {
        private const val INITIAL_BUFFER_SIZE = 256 * 1024
        private const val IDLE_WAIT_MS = 5L
    }
}
