/*
 * Static wrappers that pass a message to Timber at each log level; @JvmStatic lets Java callers
 * invoke them as plain static methods.
 */
package dssl.client

import kotlin.jvm.JvmStatic

import timber.log.Timber

class NativeLogger {

    companion object {
        @JvmStatic
        fun error(message : String) = Timber.e(message)

        @JvmStatic
        fun warn(message: String) = Timber.w(message)

        @JvmStatic
        fun info(message: String) = Timber.i(message)

        @JvmStatic
        fun verbose(message: String) = Timber.v(message)

        @JvmStatic
        fun debug(message: String) = Timber.d(message)
    }
}
