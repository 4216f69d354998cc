package dssl.client.video.v2.render

import dssl.client.video.v2.FrameSize

interface VideoRenderDelegate {
    /**
     * Renderer received next frame
     */
    fun onFrameReceived()

    fun onFrameSizeChanged(size: FrameSize)

    /**
     * Renderer decoded next frame
     */
    fun onFrameDecoded()

    /**
     * Called when no frame has reached the render within its timeout.
     */
    fun onNoFramesTimeout()
}
