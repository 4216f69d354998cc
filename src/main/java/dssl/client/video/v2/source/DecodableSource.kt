package dssl.client.video.v2.source

/**
 * A video source whose compressed frames can also be read decoded, as planar YUV 4:2:0, for a
 * render that draws them itself.
 */
interface DecodableSource {
    /**
     * When true the source's frameSource delivers decoded frames instead of compressed ones.
     */
    fun setUseDecodedFrameSource(use: Boolean)
}
