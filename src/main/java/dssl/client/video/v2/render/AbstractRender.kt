package dssl.client.video.v2.render

import androidx.annotation.CallSuper
import dssl.client.video.v2.player.MediaPlayer
import dssl.client.video.v2.source.FrameSource
import dssl.client.video.v2.source.Source
import kotlin.concurrent.thread
import timber.log.Timber

/**
 * Base [Render] implementation
 */
public abstract class AbstractRender<S : FrameSource> : Render<S> {

    protected lateinit var frameSource: S

    private lateinit var installedSource: Source<out S>

    /**
     * The source frames are read from. Assigning it goes through [setSource]; its setter is
     * renamed on the JVM, where setSource is the function.
     */
    @Suppress("INAPPLICABLE_JVM_NAME")
    open var source: Source<out S>
        get() = installedSource
        @JvmName("assignSource") set(value) = setSource(value)

    private var loopThread: Thread? = null
    private var isClosed: Boolean = false

    @Volatile protected var stop: Boolean = true
    @Volatile protected var pause: Boolean = false
    @Volatile protected var flushRequested: Boolean = false
    override var playbackMode: MediaPlayer.PlaybackMode = MediaPlayer.PlaybackMode.STREAM

    /**
     * Render thread priority
     */
    protected abstract val priority: Int

    @Synchronized final override fun start(paused: Boolean) {
        check(!isClosed) { "start() called on closed Render" }
        if (loopThread != null) return

        stop = false
        pause = paused

        // cleanup() runs in finally, so it follows every setup()/startActual() run, even one that
        // throws.
        val loopThread = thread(priority = priority) {
            try {
                setup()
                startActual()
            } finally {
                cleanup()
            }
        }

        // Stored only after the thread starts; a second start() returns early while this is set.
        this.loopThread = loopThread
    }

    @Synchronized final override fun stop() {
        stop = true
        try {
            // Blocks until startActual() sees stop and returns and cleanup() has finished, so
            // startActual() must poll stop.
            loopThread?.join()
        } catch (ex: InterruptedException) {
            Timber.e(ex)
        } finally {
            // Cleared even when join is interrupted, so a later start() can launch a new thread.
            loopThread = null
        }
    }

    @Synchronized final override fun pause() {
        if (pause || loopThread == null) return
        pause = true
        pauseActual()
    }

    @Synchronized final override fun resume() {
        if (!pause || loopThread == null) return
        // Runs before pause is cleared, so any reset it does is in place before the render loop
        // continues.
        resumeActual()
        pause = false
    }

    @Synchronized final override fun close() {
        if (isClosed) return
        // The thread is joined first, so closeActual() never overlaps the render loop.
        stop()
        isClosed = true
        closeActual()
    }

    final override fun flush() {
        // Only raises a flag; the render thread is expected to act on it and clear it.
        flushRequested = true
    }

    /**
     *  Called from render thread before [startActual].
     */
    protected open fun setup() {}

    /**
     *  Called from render thread.
     */
    protected abstract fun startActual()

    /**
     *  Called from [pause]
     */
    protected open fun pauseActual() {}

    /**
     *  Called from [resume]
     */
    protected open fun resumeActual() {}

    /**
     *  Called from render thread after rendering job finished.
     */
    protected open fun cleanup() {}

    /**
     *  Called from [close]
     */
    protected open fun closeActual() {}

    @CallSuper override fun isSourceSupported(source: Source<S>): Boolean = !isClosed

    /**
     * Override for additional validation logic
     */
    protected open fun validateSource(source: Source<S>) {}

    /**
     * Not thread-safe! Should be called only when render not working
     */
    @CallSuper override fun setSource(source: Source<S>) {
        check(!isClosed) { "setSource() called on closed Render" }
        // Frame source may only be replaced while stopped or paused.
        check(stop || pause) { "setSource() called on working Render" }
        validateSource(source)
        installedSource = source
        frameSource = source.frameSource
    }
}
