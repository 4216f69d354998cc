package dssl.client.video.v2.render

import dssl.client.video.v2.source.AudioFrameSource

/**
 * Audio data consumer.
 */
public interface AudioRender : Render<AudioFrameSource> {
    /**
     * [AudioRenderDelegate] instance to notify about rendering progression
     */
    public var delegate: AudioRenderDelegate?

    /**
     * Set sound volume
     */
    public fun setVolume(gain: Float)
}
