/*
 * Helpers for building GLES 2.0 shader programs and picking an EGL configuration. createProgram
 * compiles the vertex source and then the fragment source through loadShader, attaches both, links
 * them and returns the program handle. A compile or link failure is logged under the "OpenGL" tag
 * and returned as 0 rather than thrown, while checkGlError throws after each attach. All GL calls
 * assume a GL context is current on the calling thread.
 */
package dssl.client.util

import android.opengl.GLES20
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLDisplay
import timber.log.Timber

fun checkGlError(op: String) {
    var error: Int
    // Throws on the first pending error, so any later queued errors stay unread and the loop body
    // never runs twice.
    while (GLES20.glGetError().also { error = it } != GLES20.GL_NO_ERROR) {
        Timber.tag("OpenGL").e(op + ": glError " + error)
        throw RuntimeException(op + ": glError " + error)
    }
}

fun loadShader(shaderType: Int, source: String): Int {
    var shader = GLES20.glCreateShader(shaderType)
    if (shader != 0) {
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        val compiled = IntArray(1)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0)
        // A status of 0 means the compile failed; the shader is deleted and 0 is returned, so
        // callers only test one sentinel.
        if (compiled[0] == 0) {
            Timber.tag("OpenGL").e("Could not compile shader " + shaderType + ":" + " %s", GLES20.glGetShaderInfoLog(shader))
            GLES20.glDeleteShader(shader)
            shader = 0
        }
    }
    return shader
}

fun createProgram(vertexSource: String, fragmentSource: String): Int {
    val vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource)
    if (vertexShader == 0) return 0
    val pixelShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource)
    if (pixelShader == 0) return 0
    var program = GLES20.glCreateProgram()
    if (program != 0) {
        GLES20.glAttachShader(program, vertexShader)
        checkGlError("glAttachShader")
        GLES20.glAttachShader(program, pixelShader)
        checkGlError("glAttachShader")
        GLES20.glLinkProgram(program)
        val linkStatus = IntArray(1)
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0)
        if (linkStatus[0] != GLES20.GL_TRUE) {
            Timber.tag("OpenGL").e("Could not link program: %s", GLES20.glGetProgramInfoLog(program))
            GLES20.glDeleteProgram(program)
            program = 0
        }
    }
    return program
}

fun chooseEglConfig(egl: EGL10, eglDisplay: EGLDisplay, config: IntArray): EGLConfig {
    val numConfigArray = intArrayOf(0)
    val configs = arrayOfNulls<EGLConfig>(1)
    egl.eglChooseConfig(eglDisplay, config, configs, configs.size, numConfigArray)
    // Only one config is requested; if none match, the slot stays null and !! throws
    // NullPointerException.
    return configs[0]!!
}
