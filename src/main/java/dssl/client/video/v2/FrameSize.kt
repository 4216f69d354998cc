package dssl.client.video.v2

/**
 * Pixel size of a video frame. The default, 0x0, stands for a size that is not known yet.
 */
data class FrameSize(val width: Int = 0, val height: Int = 0) {

    val area: Int
        get() = width * height

    /**
     * A frame wider than twice its height carries one field of an interlaced picture (704x288 of
     * a 704x576 picture), so it is shown at double height.
     */
    val isHalf: Boolean
        get() = height > 0 && width > 2 * height

    override fun toString() = "${width}x$height"
}
