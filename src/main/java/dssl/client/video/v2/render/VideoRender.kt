/*
 * Video render contract that adds a delegate for frame callbacks, frame skipping and a size hook
 * that by default only logs.
 */
package dssl.client.video.v2.render

import dssl.client.video.v2.source.VideoFrameSource
import timber.log.Timber

interface VideoRender : Render<VideoFrameSource> {
    var delegate: VideoRenderDelegate?

    /**
     * Skip specific count of frames
     */
    fun skipFrames(count: Int)

    fun updateSize(width: Int, height: Int) {
        Timber.d("Render size changed to $width x $height")
    }
}
