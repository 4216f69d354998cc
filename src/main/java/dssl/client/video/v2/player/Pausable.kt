package dssl.client.video.v2.player

/**
 * Something that plays and can be held and continued where it stopped.
 */
interface Pausable {
    fun pause()

    fun resume()
}
