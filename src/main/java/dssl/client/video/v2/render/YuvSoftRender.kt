/*
 * Draws decoded planar YUV frames through an OpenGL ES 2.0 shader. It accepts only a
 * DecodableSource and switches that source to its decoded frames. Each draw reads one frame into a
 * direct buffer, uploads the Y, U and V planes into three luminance textures, and binds them to
 * texture units 0 to 2 so the fragment shader can turn them into RGB. A frame size change resizes
 * the planes and recreates the textures, and updateBufferSize grows the frame buffer as needed.
 */
package dssl.client.video.v2.render

import android.graphics.SurfaceTexture
import android.opengl.GLES20
import dssl.client.util.checkGlError
import dssl.client.video.v2.FrameSize
import dssl.client.video.v2.source.DecodableSource
import dssl.client.video.v2.source.Source
import dssl.client.video.v2.source.VideoFrameSource
import timber.log.Timber
import java.nio.ByteBuffer
import java.nio.IntBuffer

class YuvSoftRender(source: Source<out VideoFrameSource>, surfaceTexture: SurfaceTexture) : GLShaderRender(source, surfaceTexture) {
    /**
     * Samples the same coordinate from all three plane textures and reads each one's red channel.
     * It then rescales Y, centers U and V around 0.5 and mixes them into an opaque RGB color.
     */
    override fun getFragmentShader() =
        """
        precision mediump float;
        varying vec2 vTextureCoordinate;
        uniform sampler2D Y_texture;
        uniform sampler2D U_texture;
        uniform sampler2D V_texture;
        void draw_texture(sampler2D Y, sampler2D U, sampler2D V, vec2 coord);
        void main() {
           gl_FragColor = vec4(0.0, 0.0, 0.0, 1.0);
           draw_texture(Y_texture, U_texture, V_texture, vTextureCoordinate);
        }
        void draw_texture(sampler2D Y, sampler2D U, sampler2D V, vec2 coord)
        {
           float r,g,b,y,u,v;
           vec4 Y_sample, U_sample, V_sample;
           Y_sample = texture2D(Y, coord);
           U_sample = texture2D(U, coord);
           V_sample = texture2D(V, coord);
           y=Y_sample.r;
           u=U_sample.r;
           v=V_sample.r;
           y=1.1643*(y-0.0625);
           u=u-0.5;
           v=v-0.5;
           r=y+1.5958*v;
           g=y-0.39173*u-0.81290*v;
           b=y+2.017*u;
           gl_FragColor = vec4(r, g, b, 1.0);
        }
    """.trimIndent()

    /**
     * Names of the Y, U and V textures, in that order.
     */
    private val textures: IntBuffer = IntBuffer.allocate(3)

    /**
     * Uniform locations of the three samplers, looked up in bindToShader.
     */
    private var yTexture: Int = 0
    private var uTexture: Int = 0
    private var vTexture: Int = 0

    /**
     * Direct buffer that holds one whole frame; its capacity may be larger than the current frame
     * needs.
     */
    private lateinit var frameBuffer: ByteBuffer
    /**
     * Width and height per plane: index 0 is Y, and indexes 1 and 2 are the half-size U and V
     * planes.
     */
    private val paneWidth = intArrayOf(0, 0, 0)
    private val paneHeight = intArrayOf(0, 0, 0)

    override fun isSourceSupported(source: Source<out VideoFrameSource>): Boolean =
            super.isSourceSupported(source) && source is DecodableSource

    /**
     * Throws for any other source type; otherwise the source is switched to decoded frames, which
     * this render uploads as raw planes.
     */
    override fun validateSource(source: Source<out VideoFrameSource>) {
        if (source !is DecodableSource)
            throw IllegalArgumentException("Unsupported video source $source")
        (source as DecodableSource).setUseDecodedFrameSource(true)
    }

    override fun cleanup() {
        GLES20.glDeleteTextures(3, textures)
        super.cleanup()
    }


    /**
     * Returns true only when a frame was uploaded. It returns false when readFrame yields nothing,
     * and also for each frame consumed while skipFramesCount is positive, which counts down by one
     * per frame.
     */
    override fun draw(): Boolean {
        // Rewinding lets readFrame write from the start of the buffer every time.
        frameBuffer.rewind()
        if (frameSource.readFrame(frameBuffer) <= 0) {
            Timber.d("No input, waiting")
            return false
        }
        // Any received frame, even one that is then skipped, resets the no-frames timeout.
        resetNoFramesTimeout()
        if (skipFramesCount != 0) {
            skipFramesCount--
            return false
        }
        sendFrameToTexture(frameBuffer, frameSize)
        updateTextures()
        return true
    }

    override fun frameSizeChanged(size: FrameSize) {
        updatePaneSizes(size)
        createTextures()
    }

    override fun updateBufferSize(sizeInBytes: Int) {
        // The buffer only grows: a smaller size keeps the existing allocation, and a larger one
        // replaces it.
        if (!this::frameBuffer.isInitialized || sizeInBytes > frameBuffer.capacity())
            frameBuffer = ByteBuffer.allocateDirect(sizeInBytes)
    }

    override fun bindToShader() {
        super.bindToShader()

        // Locations are read after the base class has set up glProgram; the names must match the
        // shader's samplers.
        yTexture = GLES20.glGetUniformLocation(glProgram, "Y_texture")
        checkGlError("glGetUniformLocation Y_texture")
        uTexture = GLES20.glGetUniformLocation(glProgram, "U_texture")
        checkGlError("glGetUniformLocation U_texture")
        vTexture = GLES20.glGetUniformLocation(glProgram, "V_texture")
        checkGlError("glGetUniformLocation V_texture")

    }

    private fun updatePaneSizes(size: FrameSize) {
        paneWidth[0] = size.width
        paneHeight[0] = size.height

        // Chroma planes are half size in both directions, and odd sizes truncate: width 641 gives
        // 320.
        paneWidth[1] = size.width / 2
        paneWidth[2] = size.width / 2

        paneHeight[1] = size.height / 2
        paneHeight[2] = size.height / 2
    }

    /**
     * Expects planes in Y, U, V order. For 640x480 the area is 307200, so Y is read from 0, U from
     * 307200 (320x240 = 76800 bytes) and V from 384000, 460800 bytes in total.
     */
    private fun sendFrameToTexture(buffer: ByteBuffer, size: FrameSize) {
        buffer.position(0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0])
        checkGlError("glBindTexture Y")
        // glTexSubImage2D updates storage allocated in createTextures without reallocating it, so
        // the frame must fit the pane sizes.
        GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, size.width, size.height, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, buffer)
        checkGlError("glTexSubImage2D Y")

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[1])
        checkGlError("glBindTexture U")
        buffer.position(size.area)
        GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, size.width / 2, size.height / 2, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, buffer)
        checkGlError("glTexSubImage2D U")

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[2])
        checkGlError("glBindTexture V")
        buffer.position(size.area * 5 / 4)
        GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, size.width / 2, size.height / 2, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, buffer)
        checkGlError("glTexSubImage2D V")
    }

    private fun createTextures() {
        // Deleting first frees the textures of the previous size; GL ignores the zero names left
        // in a freshly allocated buffer.
        GLES20.glDeleteTextures(3, textures)
        GLES20.glGenTextures(3, textures)

        for (i in 0..2) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i])
            checkGlError("glBindTexture $i")
            // Allocates storage without data; frame contents arrive later through glTexSubImage2D.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, paneWidth[i], paneHeight[i], 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, null)
            checkGlError("glTexImage2D $i")
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
            checkGlError("glTexParameteri MIN $i")
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
            checkGlError("glTexParameteri MAG $i")
        }
    }

    private fun updateTextures() {
        updateTexturePosition()

        // Unit i receives plane i and the matching sampler uniform is set to i, so the shader
        // reads Y, U and V from units 0, 1 and 2.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0])
        checkGlError("glBindTexture Y")
        GLES20.glUniform1i(yTexture, 0)

        GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[1])
        checkGlError("glBindTexture U")
        GLES20.glUniform1i(uTexture, 1)

        GLES20.glActiveTexture(GLES20.GL_TEXTURE2)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[2])
        checkGlError("glBindTexture V")
        GLES20.glUniform1i(vTexture, 2)
    }
}
