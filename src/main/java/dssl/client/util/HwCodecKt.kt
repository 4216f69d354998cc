package dssl.client.util

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import timber.log.Timber

/**
 * True when this codec handles the MIME type of [format] with the format's size, profile and
 * rate.
 */
fun MediaCodec.isFormatSupported(format: MediaFormat): Boolean {
    val mime = format.getString(MediaFormat.KEY_MIME) ?: return false
    return codecInfo.supports(mime, format)
}

/**
 * Creates a hardware decoder for [format], or returns null when the device has none or the
 * texture it would draw on is already released. [beforeCreate] runs just before the decoder is
 * created, so a caller can free the decoder it holds first (devices have few hardware decoders).
 */
fun getHwCodec(format: MediaFormat, surfaceTexture: SurfaceTexture, beforeCreate: () -> Unit = {}): MediaCodec? {
    val mime = format.getString(MediaFormat.KEY_MIME) ?: return null
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && surfaceTexture.isReleased) return null
    val info = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.firstOrNull {
        !it.isEncoder && it.isHardware() && it.supports(mime, format)
    } ?: return null
    beforeCreate()
    return try {
        MediaCodec.createByCodecName(info.name)
    } catch (e: Exception) {
        Timber.w(e, "Can't create decoder ${info.name}")
        null
    }
}

private fun MediaCodecInfo.isHardware(): Boolean =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) isHardwareAccelerated
    else !name.startsWith("OMX.google.") && !name.startsWith("c2.android.")

private fun MediaCodecInfo.supports(mime: String, format: MediaFormat): Boolean = try {
    supportedTypes.any { it.equals(mime, ignoreCase = true) } &&
            getCapabilitiesForType(mime).isFormatSupported(format)
} catch (e: IllegalArgumentException) {
    false
}
