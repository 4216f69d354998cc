/*
 * Draws decoded video frames onto a SurfaceTexture with OpenGL ES 2.0 through an EGL window
 * surface, while subclasses supply the fragment shader, texture upload and per-size buffers. setup
 * builds the EGL display, context and surface, compiles the program and looks up attribute
 * locations. startActual then loops until stop: it polls the frame source, notifies the delegate,
 * calls frameSizeChanged, updateBufferSize and draw, and renders a full-screen quad before
 * swapping buffers. Surface size changes arrive through volatile fields and are applied by the
 * render loop. cleanup releases the program, surface, context and display.
 */
package dssl.client.video.v2.render

import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.GLES20
import dssl.client.util.checkGlError
import dssl.client.util.chooseEglConfig
import dssl.client.util.createProgram
import dssl.client.video.v2.FrameSize
import dssl.client.video.v2.source.Source
import dssl.client.video.v2.source.VideoFrameSource
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLContext
import javax.microedition.khronos.egl.EGLDisplay
import javax.microedition.khronos.egl.EGLSurface
import timber.log.Timber

abstract class GLShaderRender(
    source: Source<out VideoFrameSource>,
    surfaceTexture: SurfaceTexture
) : AbstractVideoRender(surfaceTexture) {

    companion object {
        /**
         * EGL config request: ES2-renderable, 8 bits per RGBA channel, no depth or stencil buffer,
         * closed by EGL_NONE.
         */
        private val GL_CONFIG = intArrayOf(
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_DEPTH_SIZE, 0,
            EGL14.EGL_STENCIL_SIZE, 0,
            EGL14.EGL_NONE
        )
        /**
         * Asks for a client version 2 context to match the ES2 shaders and GLES20 calls.
         */
        private val GL_CONTEXT_ATTRIBUTES = intArrayOf(
            EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
            EGL14.EGL_NONE
        )
        // Interleaved quad: x, y, z position followed by u, v texture coordinates
        protected val VERTICES = floatArrayOf(
            -1.0f, -1.0f, 0.0f, 0.0f, 1.0f,
            -1.0f, 1.0f, 0.0f, 0.0f, 0.0f,
            1.0f, -1.0f, 0.0f, 1.0f, 1.0f,
            1.0f, 1.0f, 0.0f, 1.0f, 0.0f
        )
        const val FLOAT_SIZE_BYTES = 4
        const val VERTICES_DATA_POS_OFFSET = 0
        const val VERTICES_DATA_UV_OFFSET = 3
        /**
         * Each vertex holds 5 floats, so the stride is 5 * 4 = 20 bytes, and UV starts at float 3
         * (byte 12).
         */
        const val VERTICES_DATA_STRIDE_BYTES = 5 * FLOAT_SIZE_BYTES
        const val VERTICES_DATA_POS_SIZE = 3
        const val VERTICES_DATA_UV_SIZE = 2
    }

    private lateinit var egl: EGL10
    private lateinit var eglDisplay: EGLDisplay
    private lateinit var eglContext: EGLContext
    private lateinit var eglSurface: EGLSurface

    /**
     * Direct, native-order copy of VERTICES, which glVertexAttribPointer needs for client-side
     * arrays.
     */
    private val vertices: FloatBuffer

    /**
     * Set by updateSize and cleared by the render loop once glViewport has been applied.
     */
    @Volatile
    private var updateViewport: Boolean = false
    @Volatile
    private var surfaceWidth: Int = 0
    @Volatile
    private var surfaceHeight: Int = 0

    /**
     * Stays 0 until setup creates the program.
     */
    protected var glProgram: Int = 0
    /**
     * Attribute locations filled by bindToShader and used by updateTexturePosition.
     */
    private var texturePosition: Int = 0
    private var textureHandle: Int = 0

    override val type = Render.Type.Software
    private val vertexShader = """
        attribute vec4 aPosition;
        attribute vec2 aTextureCoordinate;
        varying vec2 vTextureCoordinate;
        void main() {
           gl_Position = aPosition;
           vTextureCoordinate = aTextureCoordinate;
        }
        """.trimIndent()

    abstract fun getFragmentShader(): String

    /**
     * Both accessors forward to the superclass, and final stops subclasses from replacing them.
     */
    @Suppress("INAPPLICABLE_JVM_NAME")
    final override var source: Source<out VideoFrameSource>
        get() = super.source
        @JvmName("assignSource") set(value) {
            super.source = value
        }

    init {
        // 4 vertices * 5 floats = 20 floats = 80 bytes; flip then sets the limit to 20 and the
        // position to 0.
        val floatBuffer = ByteBuffer.allocateDirect(VERTICES.size * FLOAT_SIZE_BYTES)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
            .put(VERTICES)
        floatBuffer.flip()
        vertices = floatBuffer
        this.source = source
    }

    override fun startActual() {
        // Loops without sleeping while paused or when no frame is available.
        while (!stop) {
            if (pause) {
                continue
            }
            val frameInfo = frameSource.frameInfo
            if (frameInfo == null) {
                // With no frame, the delegate hears of it only once isNoFramesTimeout reports
                // true.
                if (isNoFramesTimeout()) {
                    delegate?.onNoFramesTimeout()
                }
                continue
            }
            delegate?.onFrameReceived()

            // Makes the context current on the loop thread before any GL call of this iteration.
            egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)
            GLES20.glUseProgram(glProgram)
            val frameSize = frameInfo.size
            // Zero-area frames are dropped before sizeUpdated, so subclasses never get a zero
            // size.
            if (frameSize.area == 0) {
                Timber.w("Zero frame size, ignoring")
                continue
            }
            // The delegate is told before the subclass resizes its own state.
            if (sizeUpdated(frameSize)) {
                delegate?.onFrameSizeChanged(frameSize)
                frameSizeChanged(frameSize)
            }

            updateBufferSize(frameInfo.sizeInBytes)
            // draw reports whether a frame was prepared; only then is the quad drawn and swapped.
            val available = draw()
            if (available && !pause) {
                // Stop is checked again after draw so nothing is presented once stop is set.
                if (stop) {
                    break
                }
                val status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER)
                if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
                    Timber.e("Not complete framebuffer status = %s".format(status))
                    continue
                }
                // Four vertices as a strip give two triangles covering clip space from -1 to 1.
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
                checkGlError("glDrawArrays")
                egl.eglSwapBuffers(eglDisplay, eglSurface)
                checkGlError("eglSwapBuffers")
                delegate?.onFrameDecoded()
                // The new viewport is set after the swap, so it takes effect from the next frame.
                if (updateViewport) {
                    GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight)
                    updateViewport = false
                }
            }
        }
    }

    protected abstract fun frameSizeChanged(size: FrameSize)

    protected abstract fun updateBufferSize(sizeInBytes: Int)

    protected abstract fun draw(): Boolean

    override fun setup() {
        super.setup()

        egl = EGLContext.getEGL() as EGL10
        eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY)
        // eglInitialize writes the EGL major and minor version into this array.
        egl.eglInitialize(eglDisplay, intArrayOf(0, 0))
        val config = chooseEglConfig(egl, eglDisplay, GL_CONFIG)
        eglContext = egl.eglCreateContext(
            eglDisplay,
            config,
            EGL10.EGL_NO_CONTEXT,
            GL_CONTEXT_ATTRIBUTES
        )
        checkGlError("Create context")
        // The window surface wraps the SurfaceTexture given to the base class.
        eglSurface = egl.eglCreateWindowSurface(eglDisplay, config, surfaceTexture, null)
        checkGlError("Create window surface")
        // createProgram needs a current context, so this must precede it.
        egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)
        glProgram = createProgram(vertexShader, getFragmentShader())
        checkGlError("createProgram")

        bindToShader()
    }

    override fun cleanup() {
        // The program is deleted while the context is still current, then EGL objects are released
        // in reverse order of creation.
        GLES20.glDeleteProgram(glProgram)
        egl.eglMakeCurrent(
            eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE,
            EGL10.EGL_NO_CONTEXT
        )
        egl.eglDestroySurface(eglDisplay, eglSurface)
        egl.eglDestroyContext(eglDisplay, eglContext)
        egl.eglTerminate(eglDisplay)
        super.cleanup()
    }

    @Synchronized
    override fun updateSize(width: Int, height: Int) {
        this.surfaceWidth = width
        this.surfaceHeight = height
        this.updateViewport = true
    }

    /**
     * Open so subclasses can look up further handles; the names must match attributes in
     * vertexShader.
     */
    protected open fun bindToShader() {
        texturePosition = GLES20.glGetAttribLocation(glProgram, "aPosition")
        checkGlError("glGetAttribLocation aPosition")

        textureHandle = GLES20.glGetAttribLocation(glProgram, "aTextureCoordinate")
        checkGlError("glGetAttribLocation aTextureCoordinate")
    }

    protected fun updateTexturePosition() {
        // vertices.position moves the shared buffer's position, so each pointer call sets it
        // explicitly: 0 for xyz, 3 for uv, with the same 20-byte stride.
        GLES20.glVertexAttribPointer(
            texturePosition, VERTICES_DATA_POS_SIZE,
            GLES20.GL_FLOAT, false, VERTICES_DATA_STRIDE_BYTES, vertices.position(VERTICES_DATA_POS_OFFSET)
        )
        checkGlError("glVertexAttribPointer positionHandle")

        GLES20.glVertexAttribPointer(
            textureHandle, VERTICES_DATA_UV_SIZE,
            GLES20.GL_FLOAT, false, VERTICES_DATA_STRIDE_BYTES, vertices.position(VERTICES_DATA_UV_OFFSET)
        )
        checkGlError("glVertexAttribPointer textureCoordinates")

        GLES20.glEnableVertexAttribArray(texturePosition)
        checkGlError("glEnableVertexAttribArray positionHandle")

        GLES20.glEnableVertexAttribArray(textureHandle)
        checkGlError("glEnableVertexAttribArray textureCoordinates")
    }
}
