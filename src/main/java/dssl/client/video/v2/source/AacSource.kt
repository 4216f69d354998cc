/*
 * Downloads a live AAC stream, splits it into ADTS frames and hands them one at a time to a
 * reader. startDownload reads the stream on an I/O thread, where drainStream parses each header,
 * publishes its AudioSpecificConfig and appends the payload to a bounded buffer. The reader calls
 * frameInfo to take the oldest frame, then readFrame to copy it. Download errors go to
 * errorEvents, and the first one also fails configUpdates.
 */
package dssl.client.video.v2.source

import android.net.Uri
import dssl.client.extensions.readCompletely
import dssl.client.network.AudioStreamService
import dssl.client.network.TrassirApi
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.util.Collections
import java.util.LinkedList
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class AacSource(uri: Uri) : AudioFrameSource {

	private class Frame(val data: ByteArray, presentationTime: Long) {
		val info = AudioFrameSource.Info(data.size, presentationTime)
	}

	private val url = "${uri.scheme}://${uri.authority}/"
	private var token = uri.path!!.substring(1, uri.path!!.length)
	private val streamApi: AudioStreamService = TrassirApi.getAudioStreamApi(url)

	private val errorPublisher = PublishSubject.create<Throwable>()
	override val errorEvents get() = errorPublisher.observeOn(Schedulers.io())

	/**
	 * AAC stream parameters; values outside the standard tables throw IllegalArgumentException.
	 * Equality covers only the constructor fields, which configUpdates relies on.
	 */
	data class AudioSpecificConfig(
			private val objectType: Int,
			private val samplingFrequencyIndex: Int,
			private val channelConfig: Int,
			val isAdts: Boolean = false
	) {
		val profile: Int
		val sampleRate: Int
		val channelCount: Int
		val description: ByteArray

		init {
			profile = when (objectType) {
				1 -> 1  //MediaCodecInfo.CodecProfileLevel.AACObjectMain
				2 -> 2  //MediaCodecInfo.CodecProfileLevel.AACObjectLC
				3 -> 3  //MediaCodecInfo.CodecProfileLevel.AACObjectSSR
				4 -> 4  //MediaCodecInfo.CodecProfileLevel.AACObjectLTP
				else -> throw IllegalArgumentException(
						"Illegal object type $objectType")
			}
			sampleRate = when (samplingFrequencyIndex) {
				0 -> 96000
				1 -> 88200
				2 -> 64000
				3 -> 48000
				4 -> 44100
				5 -> 32000
				6 -> 24000
				7 -> 22050
				8 -> 16000
				9 -> 12000
				10 -> 11025
				11 -> 8000
				12 -> 7350
				else -> throw IllegalArgumentException(
						"Illegal sampling frequency index $samplingFrequencyIndex")
			}
			channelCount = when (channelConfig) {
				in 1..6 -> channelConfig
				7 -> 8
				else -> throw IllegalArgumentException(
						"Illegal channel config $channelConfig")
			}
			// Packs two bytes: 5 bits object type, 4 bits frequency index, 4 bits channel config,
			// 3 zero bits. Type 2, index 4, config 1 gives 0x12 0x08.
			ByteArrayOutputStream(2).let {
				it.write((objectType.and(0x1f) shl 3) or samplingFrequencyIndex.and(0xe).shr(1))
				it.write(samplingFrequencyIndex.and(1).shl(7).or(channelConfig.and(0xf).shl(3)))
				description = it.toByteArray()
			}
		}
	}

	private val configSource = BehaviorSubject.create<AudioSpecificConfig>()
	/**
	 * Repeated identical headers produce a single emission.
	 */
	val configUpdates get() = configSource.distinctUntilChanged()

	private var frameEmitter: Disposable? = null

	private val frameBuffer = Collections.synchronizedList(LinkedList<Frame>())

	init {
		// The first error fails the config stream, checked under the lock close uses, so a subject
		// close already completed is not signalled again.
		errorEvents.firstElement().subscribeBy { e ->
			synchronized(configSource) {
				if (!configSource.hasComplete()) {
					configSource.onError(e)
				}
			}
		}
	}

	private var currentFrame: Frame? = null
	private val frameLock = ReentrantLock()

	/**
	 * Peeks at the frame readFrame will return, taking the oldest buffered one if none is held;
	 * null when the buffer is empty.
	 */
	override val frameInfo: AudioFrameSource.Info?
		get() = frameLock.withLock {
			var frame = currentFrame
			if (frame == null) {
				synchronized(frameBuffer) {
					currentFrame = if (frameBuffer.isNotEmpty()) frameBuffer.removeAt(0) else null
				}
				frame = currentFrame
			}
			frame?.info
		}

	/**
	 * Copies the frame taken by frameInfo and releases it, truncated to the remaining space;
	 * returns 0 if no frame is held.
	 */
	override fun readFrame(buffer: ByteBuffer): Int {
		frameLock.withLock {
			currentFrame?.let {
				currentFrame = null
				val size = minOf(it.data.size, buffer.remaining())
				buffer.put(it.data, 0, size)
				return size
			}
			return 0
		}
	}

	override fun clear() {
		frameBuffer.clear()
	}

	@Volatile
	private var closed = false
	override fun close() {
		closed = true
		frameEmitter?.dispose()
		synchronized(configSource) {
			configSource.onComplete()
		}
		frameBuffer.clear()
	}

	fun startDownload() {
		val rawAudio = streamApi.getAacStream(token, CHANNEL_COUNT, SAMPLE_RATE, BITRATE).subscribeOn(
				Schedulers.io()).retry(3)
		frameEmitter = rawAudio.subscribeBy(errorPublisher::onNext) { body ->
			try {
				body.byteStream().use {
					drainStream(it)
				}
			} catch (e: Exception) {
				// Exceptions raised after close are not reported.
				if (!closed) {
					errorPublisher.onNext(e)
				}
			}
		}
	}

	private fun drainStream(stream: InputStream) {
		val header = ByteArray(ADTS_HEADER_MAX_SIZE)
		while (!closed) {
			//read syncword
			var next = stream.read()
			// Scans for the 12-bit ADTS syncword: 0xFF followed by a byte whose top four bits are
			// set.
			while (next >= 0) {
				if (next == 255) {
					header[0] = next.toByte()
					next = stream.read()
					if (next > 0 && next and 0xf0 == 0xf0) {
						header[1] = next.toByte()
						break
					}
				}
				next = stream.read()
			}
			// Bytes 2 to 6 complete the fixed header; end of stream or close stops draining.
			if (closed || next < 0 || stream.readCompletely(header, 2, 5) < 5) {
				return
			}
			// A zero protection-absent bit means a 2-byte CRC follows, making the header 9 bytes
			// instead of 7.
			val hasCrc = header[1].toInt() and 0x01 == 0
			val skipBytes = if (hasCrc) ADTS_HEADER_MAX_SIZE else ADTS_HEADER_MIN_SIZE
			val audioObjectType = (header[2].toInt() and 0xc0).shr(6) + 1
			val samplingFrequencyIndex = (header[2].toInt() and 0x3c).shr(2)
			val channelConfig = (header[2].toInt() and 1).shl(2) or (
					header[3].toInt() and 0xc0).shr(6)
			// The 13-bit length includes the header; length 256 with no CRC leaves a 249-byte
			// payload.
			val frameLength = (header[5].toInt().and(0xe0).shr(5) or
					header[4].toInt().and(0xff).shl(3) or
					header[3].toInt().and(3).shl(11)) - skipBytes
			if (frameLength < 0) {
				continue
			}
			if (hasCrc) {
				stream.readCompletely(header, ADTS_HEADER_MIN_SIZE, ADTS_HEADER_CRC_BLOCK_SIZE)
			}
			configSource.onNext(AudioSpecificConfig(
					audioObjectType,
					samplingFrequencyIndex,
					channelConfig
			))
			val data = ByteArray(frameLength)
			if (closed) {
				return
			}
			if (stream.readCompletely(data) < data.size) {
				return
			}
			synchronized(frameBuffer) {
				// Drops the oldest frame when full, so a slow reader loses old audio instead of
				// growing memory.
				if (frameBuffer.size == MAX_BUFFER_SIZE) {
					frameBuffer.removeAt(0)
				}
				// Arrival wall-clock time in microseconds.
				frameBuffer.add(Frame(data, System.currentTimeMillis() * 1000))
			}
		}
	}

	companion object {
		private const val ADTS_HEADER_CRC_BLOCK_SIZE = 2
		private const val ADTS_HEADER_MAX_SIZE = 9
		private const val ADTS_HEADER_MIN_SIZE = 7
		private const val ADTS_RAW_FRAME_LENGTH = 1024
		private const val BITRATE = 64000
		private const val CHANNEL_COUNT = 1
		private const val MAX_BUFFER_SIZE = 44
		private const val SAMPLE_RATE = 44100
	}
}
