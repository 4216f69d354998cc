/*
 * Frame source that also reports the next audio frame's size and timestamp.
 */
package dssl.client.video.v2.source

interface AudioFrameSource : FrameSource {

	data class Info(val sizeInBytes: Int, val presentationTime: Long)

	val frameInfo: Info?
}
