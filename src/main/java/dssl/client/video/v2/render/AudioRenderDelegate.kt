package dssl.client.video.v2.render

interface AudioRenderDelegate {
    /**
     * The render has audio frames to play.
     */
    fun onAudioAvailable()
}
