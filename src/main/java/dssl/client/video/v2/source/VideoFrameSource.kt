package dssl.client.video.v2.source

import dssl.client.video.v2.FrameSize

interface VideoFrameSource : FrameSource {

	/**
	 * A key frame decodes on its own; the frames after it up to the next key frame need it.
	 */
	data class Info(val sizeInBytes: Int, val presentationTime: Long, val size: FrameSize,
	                private val key: Boolean = true) {
		fun isKey() = key
	}

	/**
	 * Null when no frame is buffered.
	 */
	val frameInfo: Info?
}
