package dssl.client.video.v2.source

import android.media.MediaFormat
import java.io.Closeable

/**
 * One track of a [MediaSource]: its codec name, the format a decoder is configured with and the
 * frames it delivers.
 */
interface Source<out F : FrameSource> : Closeable {
    val codec: String

    val format: MediaFormat

    val frameSource: F
}
