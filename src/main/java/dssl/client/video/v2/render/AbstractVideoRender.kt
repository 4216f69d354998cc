/*
 * Adds video state to the render base: a no-frames timer restarted on thread setup and on resume,
 * a requested count of frames to skip, and the last frame size, which is reset when the render
 * thread ends.
 */
package dssl.client.video.v2.render

import android.graphics.SurfaceTexture
import dssl.client.video.v2.FrameSize
import dssl.client.video.v2.source.VideoFrameSource

abstract class AbstractVideoRender(protected val surfaceTexture: SurfaceTexture) :
    AbstractRender<VideoFrameSource>(), VideoRender {

    companion object {
        private const val NO_FRAMES_TIMEOUT_MSEC = 5_000L
    }

    final override val priority: Int = 3

    final override var delegate: VideoRenderDelegate? = null

    private var lastFrameTime: Long = 0

    @Volatile protected var skipFramesCount: Int = 0

    protected var frameSize: FrameSize = FrameSize()

    override fun setup() {
        resetNoFramesTimeout()
    }

    override fun cleanup() {
        frameSize = FrameSize()
    }

    final override fun resumeActual() {
        resetNoFramesTimeout()
    }

    final override fun skipFrames(count: Int) {
        skipFramesCount = count
    }

    /**
     * Reports a change when the size differs or the stored size has zero area, so the first frame
     * of any size counts as a change.
     */
    protected fun sizeUpdated(size: FrameSize): Boolean {
        if (frameSize.area != 0 && frameSize == size) return false
        frameSize = size
        return true
    }

    protected fun isNoFramesTimeout(): Boolean {
        // The timer restarts only through resetNoFramesTimeout.
        return System.currentTimeMillis() - lastFrameTime > NO_FRAMES_TIMEOUT_MSEC
    }

    protected fun resetNoFramesTimeout() {
        lastFrameTime = System.currentTimeMillis()
    }
}
