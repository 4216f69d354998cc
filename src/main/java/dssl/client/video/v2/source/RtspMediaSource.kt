/*
 * Client side of one RTSP session that feeds a video source and, on request, an audio source.
 * create runs start on an io thread: connect, DESCRIBE, parse the SDP, SETUP each chosen track on
 * an interleaved channel pair, then PLAY, after which a reader thread and a keep-alive timer take
 * over. readPacket strips RTP headers and hands payloads with their times to H264Source or
 * PcmuSource, which queue frames in FrameQueues for renders to peek and read. The video source
 * signals ready once an SPS and a PPS give it a format; close tears down the session and ends the
 * reader by closing the socket.
 */
package dssl.client.video.v2.source

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.Image
import android.net.Uri
import android.util.Base64

import dssl.client.video.v2.FrameSize

import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.CompletableSubject
import io.reactivex.subjects.PublishSubject

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.Timer
import kotlin.concurrent.thread
import kotlin.concurrent.timer

import timber.log.Timber

/**
 * Live media over RTSP: DESCRIBE, SETUP of the H.264 video track (and of the PCMU audio track when
 * audio is asked for), PLAY, with RTP interleaved on the RTSP TCP connection. H.264 payloads
 * (single NAL units, STAP-A and FU-A) are joined into Annex B access units, one frame each; each
 * PCMU payload is one audio frame.
 */
class RtspMediaSource private constructor(override val uri: Uri,
                                          private val withAudio: Boolean) : MediaSource {
    override val container: String = "RTSP"

    /** The URI without the user and password, which go into an Authorization header instead. */
    private val url = uri.buildUpon()
            .encodedAuthority(uri.host + if (uri.port > 0) ":${uri.port}" else "").build().toString()
    /**
     * Set after the first 401 that carries a challenge; turns a method and URL into the
     * Authorization value sent with each later request.
     */
    private var authorization: ((method: String, url: String) -> String)? = null

    private val socket = Socket()
    private lateinit var input: DataInputStream
    private lateinit var output: OutputStream
    /**
     * send increments this before each request, so the first request carries CSeq 1.
     */
    private var cseq = 0
    /**
     * The session id from SETUP, sent with every later request and needed for TEARDOWN.
     */
    private var session: String? = null
    private var keepAlive: Timer? = null
    /**
     * Volatile because close runs on another thread than readLoop, which checks it to tell a
     * deliberate close from a broken stream.
     */
    @Volatile private var closed = false

    /** Interleaved RTP channel -> the track its packets belong to. */
    private val channels = HashMap<Int, RtpTrack>()

    /**
     * Reports a broken stream; observers receive it on an io thread.
     */
    private val errorPublisher: PublishSubject<Throwable> = PublishSubject.create()

    private val videoSource = H264Source()
    override val video: Source<VideoFrameSource> = videoSource

    private var audioSource: PcmuSource? = null
    /**
     * Read it after create's Single succeeds: start sets audioSource before returning, and the
     * Single only waits for ready after start returns.
     */
    override val audio: Maybe<out Source<AudioFrameSource>>
        get() = audioSource?.let { Maybe.just(it) } ?: Maybe.empty()

    override val errorEvents: Observable<Throwable>
        get() = errorPublisher.observeOn(Schedulers.io())

    /**
     * Drops the frames queued for both tracks; the session itself keeps streaming.
     */
    override fun clear() {
        videoSource.frameSource.clear()
        audioSource?.frameSource?.clear()
    }

    override fun close() {
        // Only the first call acts; the flag also tells readLoop and create that failures from
        // here on are expected.
        if (closed) return
        closed = true
        keepAlive?.cancel()
        try {
            // TEARDOWN is sent only when SETUP gave a session; send only writes, so no reply is
            // awaited, and a failed write is ignored.
            if (session != null) send("TEARDOWN", url)
        } catch (e: Exception) {
            Timber.d(e)
        }
        try {
            // Closing the socket unblocks readLoop's read, which then exits quietly because closed
            // is set.
            socket.close()
        } catch (e: IOException) {
            Timber.d(e)
        }
        // Closing video errors its ready signal if it is still pending, so a waiting create ends.
        videoSource.close()
        audioSource?.close()
    }

    private fun start() {
        // Port 554 when the URI names none; the connect and each set-up read time out after 10 s.
        socket.connect(InetSocketAddress(uri.host, if (uri.port > 0) uri.port else DEFAULT_PORT), TIMEOUT_MS)
        socket.soTimeout = TIMEOUT_MS
        input = DataInputStream(BufferedInputStream(socket.getInputStream()))
        output = socket.getOutputStream()

        val describe = request("DESCRIBE", url, "Accept: application/sdp")
        // Relative track controls resolve against Content-Base, then Content-Location, then the
        // request URL.
        val base = describe.headers["content-base"] ?: describe.headers["content-location"] ?: url
        val tracks = parseSdp(describe.body)
        // Only the first H.264 video track is played; without one start fails.
        val videoTrack = tracks.firstOrNull { it.media == "video" && it.encoding == "H264" }
                ?: throw IOException("No H.264 video in $url")
        // Video takes channels 0 and 1 (RTP and RTCP), audio takes 2 and 3.
        setup(videoTrack, base, 0)
        // Parameter sets in the SDP can complete ready here, before any packet arrives; otherwise
        // it waits for in-band SPS and PPS.
        videoSource.configure(videoTrack)
        if (withAudio) {
            tracks.firstOrNull { it.media == "audio" && it.encoding == "PCMU" }?.let {
                // audioSource must exist before setup, which binds the track's packets to its
                // onRtp.
                audioSource = PcmuSource(it.clockRate)
                setup(it, base, 2)
            }
        }
        // From npt 0 onwards, with no end.
        val play = request("PLAY", base, "Range: npt=0.000-")
        // No read timeout while streaming: close() ends the blocked read.
        socket.soTimeout = 0
        // From here on only readLoop reads the socket, so keep-alive replies are skipped there
        // rather than parsed by readResponse.
        thread(name = "RTSP $url") { readLoop() }
        // A Session header "abc;timeout=30" gives 30; a missing or unreadable timeout falls back
        // to 60.
        val timeout = play.headers["session"]?.substringAfter("timeout=", "")?.toIntOrNull() ?: DEFAULT_SESSION_TIMEOUT
        // Half the timeout, at least 1 s: a timeout of 30 sends OPTIONS every 15 000 ms.
        val period = maxOf(timeout, 2) * 1000L / 2
        keepAlive = timer(daemon = true, initialDelay = period, period = period) {
            try {
                // send is synchronized, so this write cannot interleave with the TEARDOWN of
                // close.
                send("OPTIONS", base)
            } catch (e: IOException) {
                Timber.d(e)
            }
        }
    }

    private fun setup(track: RtpTrack, base: String, channel: Int) {
        val url = when {
            track.control.startsWith("rtsp://", ignoreCase = true) -> track.control
            track.control.isEmpty() || track.control == "*" -> base
            else -> base.trimEnd('/') + "/" + track.control
        }
        val reply = request("SETUP", url, "Transport: RTP/AVP/TCP;unicast;interleaved=$channel-${channel + 1}")
        // The Session value may carry ";timeout=...", which is cut off; a reply without a session
        // keeps the earlier id.
        session = reply.headers["session"]?.substringBefore(';')?.trim() ?: session
        // The server may choose other channels than asked for.
        val given = reply.headers["transport"]?.substringAfter("interleaved=", "")
                ?.substringBefore('-')?.trim()?.toIntOrNull() ?: channel
        // setup runs for audio only after audioSource is set in start, so the !! holds.
        track.onPacket = if (track.media == "video") videoSource::onRtp else audioSource!!::onRtp
        // Keyed by the channel the server confirmed, so readPacket finds the track; the RTCP
        // channel above it gets no entry.
        channels[given] = track
    }

    private class Response(val status: Int, val headers: Map<String, String>, val body: String)

    @Synchronized
    private fun send(method: String, url: String, vararg headers: String) {
        /**
         * Each header line ends in CRLF, and the blank line appended below ends the request.
         */
        val request = StringBuilder("$method $url RTSP/1.0\r\nCSeq: ${++cseq}\r\nUser-Agent: $USER_AGENT\r\n")
        session?.let { request.append("Session: $it\r\n") }
        authorization?.let { request.append("Authorization: ${it(method, url)}\r\n") }
        headers.forEach { request.append(it).append("\r\n") }
        /**
         * ISO-8859-1 writes each character as a single byte.
         */
        output.write(request.append("\r\n").toString().toByteArray(Charsets.ISO_8859_1))
        output.flush()
    }

    private fun request(method: String, url: String, vararg headers: String): Response {
        send(method, url, *headers)
        var response = readResponse()
        val challenge = response.headers["www-authenticate"]
        // One retry only, and only when the URI has credentials and none were tried yet; a second
        // 401 fails below.
        if (response.status == 401 && authorization == null && challenge != null && uri.encodedUserInfo != null) {
            authorization = authorizer(challenge)
            send(method, url, *headers)
            response = readResponse()
        }
        // Any status other than 200, including other 2xx codes, aborts start.
        if (response.status != 200) throw IOException("RTSP $method $url: ${response.status}")
        return response
    }

    /** Reads the next RTSP response; interleaved packets that come first are handled on the way. */
    private fun readResponse(): Response {
        while (true) {
            // A '$' byte opens an interleaved packet, which can come ahead of the reply once media
            // flows.
            val first = input.readUnsignedByte()
            if (first == '$'.code) {
                readPacket()
                continue
            }
            // The status line "RTSP/1.0 200 OK" yields its second word, 200.
            val status = (first.toChar() + readLine()).split(' ').getOrNull(1)?.toIntOrNull()
                    ?: throw IOException("Bad RTSP response")
            val headers = HashMap<String, String>()
            while (true) {
                val line = readLine()
                if (line.isEmpty()) break
                // Names are lower-cased, so look-ups such as "content-base" match whatever case
                // the server uses.
                val name = line.substringBefore(':').trim().lowercase()
                // Of several challenges the Digest one is kept.
                if (name != "www-authenticate" || headers[name]?.startsWith("Digest") != true) {
                    headers[name] = line.substringAfter(':').trim()
                }
            }
            // Without Content-Length the body is empty; with it exactly that many bytes are read,
            // e.g. the SDP of DESCRIBE.
            val body = ByteArray(headers["content-length"]?.toIntOrNull() ?: 0)
            input.readFully(body)
            return Response(status, headers, String(body, Charsets.UTF_8))
        }
    }

    /** Answers the server's Basic or Digest challenge with the user and password of the URI. */
    private fun authorizer(challenge: String): (String, String) -> String {
        val userInfo = uri.encodedUserInfo ?: ""
        // The split comes before decoding, so an encoded ':' stays in the password: "a:b%3Ac"
        // gives user "a" and password "b:c".
        val user = Uri.decode(userInfo.substringBefore(':'))
        val password = Uri.decode(userInfo.substringAfter(':', ""))
        // Any challenge that is not Digest gets Basic, whose value is the same for every request.
        if (!challenge.startsWith("Digest", ignoreCase = true)) {
            val basic = "Basic " + Base64.encodeToString("$user:$password".toByteArray(), Base64.NO_WRAP)
            return { _, _ -> basic }
        }
        // Collects key=value pairs, quoted or not: realm="cam" gives realm -> cam.
        val params = Regex("(\\w+)=\"?([^\",]*)\"?").findAll(challenge)
                .associate { it.groupValues[1].lowercase() to it.groupValues[2] }
        val realm = params["realm"] ?: ""
        val nonce = params["nonce"] ?: ""
        // The user, realm and password hash is computed once; each request then hashes its own
        // method and URL together with the nonce.
        val secret = md5("$user:$realm:$password")
        return { method, url ->
            val response = md5("$secret:$nonce:${md5("$method:$url")}")
            "Digest username=\"$user\", realm=\"$realm\", nonce=\"$nonce\", uri=\"$url\", response=\"$response\""
        }
    }

    /**
     * The MD5 digest in lower-case hex, the form digest authentication compares.
     */
    private fun md5(text: String) = MessageDigest.getInstance("MD5").digest(text.toByteArray())
            .joinToString("") { "%02x".format(it) }

    private fun readLine(): String {
        val line = StringBuilder()
        while (true) {
            val c = input.readUnsignedByte()
            // A line ends at LF, and a CR before it is trimmed, so both CRLF and bare LF work;
            // each byte becomes one character.
            if (c == '\n'.code) return line.toString().trimEnd('\r')
            line.append(c.toChar())
        }
    }

    /** Reads one interleaved packet after its '$': channel, 16-bit length, RTP packet. */
    private fun readPacket() {
        val channel = input.readUnsignedByte()
        // A 2-byte big-endian length follows; the packet is read in full even for unknown
        // channels, so the stream stays in step.
        val packet = ByteArray(input.readUnsignedShort())
        input.readFully(packet)
        val track = channels[channel] ?: return // RTCP and tracks not set up
        // Fewer than 12 bytes, or an RTP version other than 2 (top two bits 10), drops the packet.
        if (packet.size < 12 || packet[0].toInt() and 0xC0 != 0x80) return
        val csrcCount = packet[0].toInt() and 0x0F
        // A fixed 12-byte header plus 4 bytes per CSRC: a CSRC count of 2 puts the payload at 20.
        var offset = 12 + 4 * csrcCount
        if (packet[0].toInt() and 0x10 != 0 && packet.size >= offset + 4) {
            // With the X bit, the extension adds 4 bytes plus its length in 32-bit words, so a
            // length of 1 adds 8.
            offset += 4 + 4 * ((packet[offset + 2].toInt() and 0xFF shl 8) or (packet[offset + 3].toInt() and 0xFF))
        }
        var end = packet.size
        // With the P bit, the last byte gives the number of padding bytes to cut from the end.
        if (packet[0].toInt() and 0x20 != 0) end -= packet[end - 1].toInt() and 0xFF
        // A packet whose headers and padding leave no payload is dropped.
        if (offset >= end) return
        // The marker bit closes a video access unit.
        val marker = packet[1].toInt() and 0x80 != 0
        // The RTP timestamp read as an unsigned 32-bit value.
        val timestamp = ByteBuffer.wrap(packet, 4, 4).int.toLong() and 0xFFFFFFFFL
        track.onPacket?.invoke(packet.copyOfRange(offset, end), track.micros(timestamp), marker)
    }

    private fun readLoop() {
        try {
            while (!closed) {
                // Any byte other than '$' is taken as the start of an RTSP reply.
                if (input.readUnsignedByte() == '$'.code) {
                    readPacket()
                } else {
                    // A reply to a keep-alive: its lines and body are skipped.
                    val headers = generateSequence { readLine().takeIf { it.isNotEmpty() } }.toList()
                    val length = headers.firstOrNull { it.startsWith("content-length", ignoreCase = true) }
                            ?.substringAfter(':')?.trim()?.toIntOrNull() ?: 0
                    input.skipBytes(length)
                }
            }
        } catch (e: Exception) {
            // An exception after close is the expected end of the blocked read and is not
            // reported.
            if (!closed) {
                Timber.w(e, "RTSP stream $url broke")
                errorPublisher.onNext(e)
                // When the stream breaks before the format is known, ready errors and create's
                // Single fails.
                videoSource.fail(e)
            }
        }
    }

    /** One media section of the session description. */
    private class RtpTrack(val media: String) {
        /**
         * -1 until the m= line gives one; only rtpmap and fmtp lines for this type are taken.
         */
        var payloadType = -1
        var encoding = ""
        /**
         * 90 kHz is the video RTP clock; rtpmap overrides it.
         */
        var clockRate = 90000
        var control = ""
        var fmtp = mapOf<String, String>()
        var onPacket: ((ByteArray, Long, Boolean) -> Unit)? = null
        private var firstTimestamp = -1L

        /** Microseconds since the track's first packet. */
        fun micros(timestamp: Long): Long {
            if (firstTimestamp < 0) firstTimestamp = timestamp
            // The mask keeps the difference right across a 32-bit wrap: going from 4294967000 to
            // 200 is 496 ticks, which at 90 kHz is 5511 us.
            return ((timestamp - firstTimestamp) and 0xFFFFFFFFL) * 1_000_000 / clockRate
        }
    }

    private fun parseSdp(sdp: String): List<RtpTrack> {
        val tracks = mutableListOf<RtpTrack>()
        // Lines are trimmed, so SDP with CRLF line ends parses too.
        for (line in sdp.lineSequence().map { it.trim() }) {
            val track = tracks.lastOrNull()
            when {
                // "m=video 0 RTP/AVP 96" starts a video track with payload type 96, its fourth
                // field; only the first listed format is kept.
                line.startsWith("m=") -> tracks += RtpTrack(line.substring(2).substringBefore(' ')).apply {
                    payloadType = line.split(' ').getOrNull(3)?.toIntOrNull() ?: -1
                    // Static payload type 0 needs no rtpmap.
                    if (payloadType == 0) encoding = "PCMU".also { clockRate = 8000 }
                }
                // Lines before the first m=, including a session-level a=control, are ignored.
                track == null -> Unit
                // "a=rtpmap:96 H264/90000" gives encoding H264 and clock rate 90000.
                line.startsWith("a=rtpmap:${track.payloadType} ") -> {
                    val map = line.substringAfter(' ').split('/')
                    track.encoding = map[0].uppercase()
                    track.clockRate = map.getOrNull(1)?.toIntOrNull() ?: track.clockRate
                }
                // "a=fmtp:96 packetization-mode=1" becomes a map with lower-cased keys; entries
                // without '=' are dropped.
                line.startsWith("a=fmtp:${track.payloadType} ") -> track.fmtp = line.substringAfter(' ')
                        .split(';').map { it.trim() }.filter { '=' in it }
                        .associate { it.substringBefore('=').lowercase() to it.substringAfter('=') }
                line.startsWith("a=control:") -> track.control = line.substringAfter(':').trim()
            }
        }
        return tracks
    }

    /**
     * Frames queued between the network and a render. On overflow the queue is emptied and frames
     * are dropped up to the next key frame, which decodes without those before it.
     */
    private class FrameQueue<I>(private val capacity: Int, private val isKey: (I) -> Boolean) {
        private class Frame<I>(val data: ByteArray, val info: I)

        /**
         * Guarded by the queue's own lock: the reader thread adds while a render thread peeks and
         * reads.
         */
        private val frames = ArrayDeque<Frame<I>>()
        private var current: Frame<I>? = null
        private var waitKey = false

        @Synchronized fun add(data: ByteArray, info: I) {
            // A full queue is emptied whole: with capacity 100, the 101st frame clears the 100
            // queued ones.
            if (frames.size >= capacity) {
                frames.clear()
                waitKey = true
            }
            // Audio and decoded queues pass { true }, so they resume with the very next frame.
            if (waitKey && !isKey(info)) return
            waitKey = false
            frames.addLast(Frame(data, info))
        }

        /** The next frame's info; it stays the next until [read] takes it. */
        @Synchronized fun peek(): I? {
            if (current == null) current = frames.removeFirstOrNull()
            return current?.info
        }

        @Synchronized fun read(buffer: ByteBuffer): Int {
            // Returns 0 when peek was not called first or found nothing; the buffer needs room for
            // the whole frame, or put throws.
            val frame = current ?: return 0
            current = null
            buffer.put(frame.data)
            return frame.data.size
        }

        @Synchronized fun clear() {
            frames.clear()
            current = null
        }
    }

    private inner class H264Source : Source<VideoFrameSource>, DecodableSource {
        override val codec = "H264"

        /**
         * Null until both SPS and PPS are seen; finishUnit queues no frames before that.
         */
        private var currentFormat: MediaFormat? = null
        override val format: MediaFormat
            get() = currentFormat ?: throw IllegalStateException("Video format is not known yet")

        /**
         * Completes once, on the first format, or errors once, on failure or close; later formats
         * only replace currentFormat.
         */
        private val readyState = CompletableSubject.create()
        val ready: Completable
            get() = readyState.hide()

        private var sps: ByteArray? = null
        private var pps: ByteArray? = null
        /**
         * The size from the latest SPS, stamped on every queued frame.
         */
        private var size = FrameSize()

        /**
         * Collects the NAL units of one access unit, each after a 4-byte start code.
         */
        private val accessUnit = ByteArrayOutputStream()
        private var unitTime = -1L
        private var unitIsKey = false
        private var fragmenting = false

        /**
         * After an overflow, frames are dropped until one holding an IDR unit.
         */
        private val queue = FrameQueue<VideoFrameSource.Info>(VIDEO_QUEUE_SIZE) { it.isKey() }

        private val compressed = object : VideoFrameSource {
            override val frameInfo: VideoFrameSource.Info? get() = queue.peek()
            override fun readFrame(buffer: ByteBuffer) = queue.read(buffer)
            override fun clear() = queue.clear()
            override fun close() = queue.clear()
        }
        /**
         * Non-null while a render asks for decoded frames; frameSource then returns it instead of
         * the compressed one.
         */
        private var decoded: DecodedFrameSource? = null

        override val frameSource: VideoFrameSource
            get() = decoded ?: compressed

        override fun setUseDecodedFrameSource(use: Boolean) {
            decoded?.close()
            // Switching closes any earlier decoder; the lambda reads the current format when
            // DecodedFrameSource creates its decoder.
            decoded = if (use) DecodedFrameSource(compressed) { format } else null
        }

        /** Takes the parameter sets the session description carries, if any. */
        fun configure(track: RtpTrack) {
            // Comma-separated base64 NAL units; each goes through onNalUnit like a parameter set
            // that arrives in-band.
            track.fmtp["sprop-parameter-sets"]?.split(',')?.forEach {
                if (it.isNotBlank()) onNalUnit(Base64.decode(it, Base64.DEFAULT))
            }
        }

        fun onRtp(payload: ByteArray, time: Long, marker: Boolean) {
            // A new RTP timestamp ends the previous unit even when its marker was lost.
            if (time != unitTime && accessUnit.size() > 0) finishUnit()
            unitTime = time
            // The low 5 bits of the first byte: 1..23 is a single NAL unit, 24 is STAP-A and 28 is
            // FU-A.
            when (val type = payload[0].toInt() and 0x1F) {
                in 1..23 -> addNalUnit(payload, 0, payload.size)
                STAP_A -> {
                    var offset = 1
                    // Each aggregated unit has a 2-byte big-endian size; a size past the payload's
                    // end stops the walk.
                    while (offset + 2 <= payload.size) {
                        val length = (payload[offset].toInt() and 0xFF shl 8) or (payload[offset + 1].toInt() and 0xFF)
                        offset += 2
                        if (offset + length > payload.size) break
                        addNalUnit(payload, offset, length)
                        offset += length
                    }
                }
                FU_A -> if (payload.size > 2) {
                    val header = payload[1].toInt()
                    // Start bit: writes a start code and rebuilds the NAL header from the
                    // indicator's F and NRI bits and the type in the FU header.
                    if (header and 0x80 != 0) {
                        fragmenting = true
                        accessUnit.write(START_CODE)
                        accessUnit.write((payload[0].toInt() and 0xE0) or (header and 0x1F))
                    }
                    // A fragment whose start was lost is dropped.
                    if (fragmenting) accessUnit.write(payload, 2, payload.size - 2)
                    // End bit: only a fragmented unit that arrived whole can mark the access unit
                    // as key.
                    if (header and 0x40 != 0 && fragmenting) {
                        fragmenting = false
                        noteNalUnitType(header and 0x1F)
                    }
                }
                else -> Timber.d("RTP H.264 payload type $type skipped")
            }
            // The marker bit completes the unit now instead of at the next timestamp.
            if (marker) finishUnit()
        }

        private fun addNalUnit(data: ByteArray, offset: Int, length: Int) {
            if (length <= 0) return
            accessUnit.write(START_CODE)
            accessUnit.write(data, offset, length)
            val type = data[offset].toInt() and 0x1F
            noteNalUnitType(type)
            // Parameter sets also feed the format, and they stay in the unit as well.
            if (type == NAL_SPS || type == NAL_PPS) onNalUnit(data.copyOfRange(offset, offset + length))
        }

        private fun noteNalUnitType(type: Int) {
            if (type == NAL_IDR) unitIsKey = true
        }

        private fun finishUnit() {
            // Resetting fragmenting drops the rest of a fragmented unit cut off by a new timestamp
            // or a marker.
            fragmenting = false
            // Units that arrive before the format is known are dropped.
            if (currentFormat != null && accessUnit.size() > 0) {
                val data = accessUnit.toByteArray()
                // Info carries the unit's size, RTP time in microseconds, picture size and whether
                // an IDR was seen.
                queue.add(data, VideoFrameSource.Info(data.size, unitTime, size, unitIsKey))
            }
            accessUnit.reset()
            unitIsKey = false
        }

        /** Keeps a parameter set; the format is (re)built when both are known. */
        private fun onNalUnit(nal: ByteArray) {
            when (nal[0].toInt() and 0x1F) {
                // A repeated SPS or PPS returns early and leaves the format alone; a changed one
                // rebuilds it.
                NAL_SPS -> if (!nal.contentEquals(sps)) {
                    sps = nal
                    size = parseSpsSize(nal)
                } else return
                NAL_PPS -> if (!nal.contentEquals(pps)) pps = nal else return
                else -> return
            }
            val sps = sps ?: return
            val pps = pps ?: return
            currentFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, size.width, size.height).apply {
                // csd-0 and csd-1 are the MediaCodec keys for the AVC SPS and PPS, each stored
                // with its start code.
                setByteBuffer("csd-0", ByteBuffer.wrap(START_CODE + sps))
                setByteBuffer("csd-1", ByteBuffer.wrap(START_CODE + pps))
            }
            // Completing an already completed subject has no effect, so only the first format
            // completes ready.
            readyState.onComplete()
        }

        fun fail(e: Throwable) {
            // Only a pending signal errors; a ready that has completed stays completed.
            if (!readyState.hasComplete() && !readyState.hasThrowable()) readyState.onError(e)
        }

        override fun close() {
            queue.clear()
            decoded?.close()
            // A close before the format is known makes ready error, which ends create's wait.
            fail(IOException("Closed"))
        }
    }

    private inner class PcmuSource(private val clockRate: Int) : Source<AudioFrameSource> {
        override val codec = "PCMU"
        /**
         * One channel of G.711 mu-law at the track's clock rate, 8000 for payload type 0.
         */
        override val format: MediaFormat =
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_G711_MLAW, clockRate, 1)

        private val queue = FrameQueue<AudioFrameSource.Info>(AUDIO_QUEUE_SIZE) { true }

        override val frameSource: AudioFrameSource = object : AudioFrameSource {
            override val frameInfo: AudioFrameSource.Info? get() = queue.peek()
            override fun readFrame(buffer: ByteBuffer) = queue.read(buffer)
            override fun clear() = queue.clear()
            override fun close() = queue.clear()
        }

        fun onRtp(payload: ByteArray, time: Long, marker: Boolean) {
            // Each RTP payload is queued as one frame; the marker plays no part for audio.
            queue.add(payload, AudioFrameSource.Info(payload.size, time))
        }

        override fun close() = queue.clear()
    }

    /**
     * Decodes the compressed frames with a MediaCodec decoder into planar YUV 4:2:0 frames (Y, then
     * U, then V) for renders that draw them themselves.
     */
    private class DecodedFrameSource(private val compressed: VideoFrameSource,
                                     private val format: () -> MediaFormat) : VideoFrameSource {
        private var decoder: MediaCodec? = null
        private val bufferInfo = MediaCodec.BufferInfo()
        /**
         * Holds at most five decoded frames; a full queue starts over with the next frame.
         */
        private val queue = FrameQueue<VideoFrameSource.Info>(DECODED_QUEUE_SIZE) { true }

        override val frameInfo: VideoFrameSource.Info?
            get() {
                // Each query of frameInfo runs one decode step, so decoding happens on the
                // render's thread as it polls.
                decode()
                return queue.peek()
            }

        override fun readFrame(buffer: ByteBuffer) = queue.read(buffer)

        @Synchronized override fun clear() {
            compressed.clear()
            queue.clear()
            // Flushing the codec too keeps frames already inside it from coming out after the
            // clear.
            decoder?.flush()
        }

        @Synchronized override fun close() {
            decoder?.release()
            decoder = null
        }

        @Synchronized private fun decode() {
            // Created on the first query; the flexible YUV format lets getOutputImage expose the
            // planes, and with no surface the output stays in buffers.
            val codec = decoder ?: MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC).also {
                val format = format()
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
                it.configure(format, null, null, 0)
                it.start()
                decoder = it
            }
            // At most one compressed frame is fed per step, and only when an input buffer is free
            // at once (timeout 0).
            compressed.frameInfo?.let { info ->
                val index = codec.dequeueInputBuffer(0)
                if (index >= 0) {
                    val size = compressed.readFrame(codec.getInputBuffer(index)!!.apply { clear() })
                    // The frame's time in microseconds becomes the presentation time that comes
                    // back in bufferInfo.
                    codec.queueInputBuffer(index, 0, size, info.presentationTime, 0)
                }
            }
            // Waits up to 10 ms for output; a negative index, such as a format or buffer change,
            // ends this step.
            val index = codec.dequeueOutputBuffer(bufferInfo, DECODE_WAIT_US)
            if (index < 0) return
            // use closes the image before its buffer is released below.
            codec.getOutputImage(index)?.use { image ->
                val data = toI420(image)
                val size = FrameSize(image.cropRect.width(), image.cropRect.height())
                queue.add(data, VideoFrameSource.Info(data.size, bufferInfo.presentationTimeUs, size))
            }
            // Released without rendering, since the decoder has no surface.
            codec.releaseOutputBuffer(index, false)
        }

        private fun toI420(image: Image): ByteArray {
            val crop = image.cropRect
            // A full-size Y plane plus two chroma planes at half width and half height: 640x480
            // gives 307200 + 2 * 76800 = 460800 bytes.
            val out = ByteArray(crop.width() * crop.height() * 3 / 2)
            var position = 0
            image.planes.forEachIndexed { i, plane ->
                val shift = if (i == 0) 0 else 1
                val width = crop.width() shr shift
                val height = crop.height() shr shift
                val buffer = plane.buffer
                for (row in 0 until height) {
                    // Row and pixel strides let the copy read semi-planar layouts too: with a
                    // pixelStride of 2, every other byte of a chroma plane is taken.
                    val start = ((crop.top shr shift) + row) * plane.rowStride + (crop.left shr shift) * plane.pixelStride
                    for (column in 0 until width) {
                        out[position++] = buffer.get(start + column * plane.pixelStride)
                    }
                }
            }
            return out
        }
    }

    companion object Factory {
        private const val DEFAULT_PORT = 554
        /**
         * Used for the connect and as the read timeout until PLAY succeeds.
         */
        private const val TIMEOUT_MS = 10_000
        private const val DEFAULT_SESSION_TIMEOUT = 60
        private const val USER_AGENT = "Android TRASSIR Client"
        private const val VIDEO_QUEUE_SIZE = 100
        private const val AUDIO_QUEUE_SIZE = 50
        private const val DECODED_QUEUE_SIZE = 5
        private const val DECODE_WAIT_US = 10_000L
        private const val NAL_IDR = 5
        private const val NAL_SPS = 7
        private const val NAL_PPS = 8
        private const val STAP_A = 24
        private const val FU_A = 28
        private val START_CODE = byteArrayOf(0, 0, 0, 1)

        /**
         * Connects, sets the session up and starts playing. The Single succeeds once the video
         * format is known; a failure or disposal before that closes the session.
         */
        @JvmOverloads
        @JvmStatic
        fun create(uri: Uri, withAudio: Boolean = false): Single<RtspMediaSource> {
            val source = RtspMediaSource(uri, withAudio)
            // The session is set up on an io thread; the Single then waits for the video format.
            return Completable.fromAction {
                try {
                    source.start()
                } catch (e: Exception) {
                    // Once closed, nobody waits for the outcome.
                    if (!source.closed) throw e
                }
            }
                    .subscribeOn(Schedulers.io())
                    .andThen(source.videoSource.ready)
                    .doOnError { source.close() }
                    .doOnDispose { source.close() }
                    .toSingleDefault(source)
        }

        /** Reads the picture size from a sequence parameter set (H.264 7.3.2.1.1). */
        internal fun parseSpsSize(nal: ByteArray): FrameSize {
            // Walks the SPS up to the size fields; reading past its end throws IOException from
            // BitReader.
            val bits = BitReader(nal)
            bits.skip(8) // NAL header
            val profile = bits.bits(8)
            bits.skip(16) // constraint flags, level
            bits.ue() // seq_parameter_set_id
            var chromaFormat = 1
            var separateColourPlanes = false
            // Only these profiles carry the chroma format, bit depth and scaling matrix fields.
            if (profile in intArrayOf(100, 110, 122, 244, 44, 83, 86, 118, 128, 138, 139, 134, 135)) {
                chromaFormat = bits.ue()
                if (chromaFormat == 3) separateColourPlanes = bits.bits(1) == 1
                bits.ue() // bit_depth_luma_minus8
                bits.ue() // bit_depth_chroma_minus8
                bits.skip(1) // qpprime_y_zero_transform_bypass_flag
                if (bits.bits(1) == 1) { // seq_scaling_matrix_present_flag
                    // 12 lists for chroma format 3, otherwise 8; the first 6 are 4x4 lists with 16
                    // entries, the rest 8x8 lists with 64.
                    for (i in 0 until if (chromaFormat == 3) 12 else 8) {
                        if (bits.bits(1) == 1) skipScalingList(bits, if (i < 6) 16 else 64)
                    }
                }
            }
            bits.ue() // log2_max_frame_num_minus4
            // Type 0 carries one more field; type 1 carries a flag, two offsets and a counted list
            // of further offsets; type 2 carries nothing.
            when (bits.ue()) { // pic_order_cnt_type
                0 -> bits.ue()
                1 -> {
                    bits.skip(1)
                    bits.se()
                    bits.se()
                    repeat(bits.ue()) { bits.se() }
                }
            }
            bits.ue() // max_num_ref_frames
            bits.skip(1) // gaps_in_frame_num_value_allowed_flag
            val widthInMbs = bits.ue() + 1
            // With frame_mbs_only at 0 each map unit spans two fields, which doubles the height
            // below.
            val heightInMapUnits = bits.ue() + 1
            val frameMbsOnly = bits.bits(1)
            if (frameMbsOnly == 0) bits.skip(1) // mb_adaptive_frame_field_flag
            bits.skip(1) // direct_8x8_inference_flag
            var width = widthInMbs * 16
            var height = (2 - frameMbsOnly) * heightInMapUnits * 16
            if (bits.bits(1) == 1) { // frame_cropping_flag
                // Crop offsets count in chroma samples: 2 luma pixels wide for 4:2:0 and 4:2:2,
                // and doubled in height for 4:2:0 and for field coding.
                val chromaArrayType = if (separateColourPlanes) 0 else chromaFormat
                val cropX = if (chromaArrayType == 0 || chromaArrayType == 3) 1 else 2
                val cropY = (if (chromaArrayType == 1) 2 else 1) * (2 - frameMbsOnly)
                width -= cropX * (bits.ue() + bits.ue())
                // For 1080p, 120 by 68 macroblocks give 1920x1088, and a bottom crop of 4 in 4:2:0
                // frame mode removes 2 * 4 = 8 rows, leaving 1080.
                height -= cropY * (bits.ue() + bits.ue())
            }
            return FrameSize(width, height)
        }

        private fun skipScalingList(bits: BitReader, size: Int) {
            var last = 8
            var next = 8
            for (j in 0 until size) {
                // Each delta is added modulo 256; once next reaches 0, the rest of the list
                // repeats the last value and no more bits are read.
                if (next != 0) next = (last + bits.se() + 256) % 256
                if (next != 0) last = next
            }
        }
    }

    /** Reads bits of a NAL unit, dropping its emulation prevention bytes (00 00 03). */
    private class BitReader(nal: ByteArray) {
        private val data: ByteArray = ByteArrayOutputStream(nal.size).apply {
            var zeros = 0
            for (b in nal) {
                // Two zeros followed by 03 mark an inserted byte: 00 00 03 01 reads as 00 00 01.
                if (zeros >= 2 && b.toInt() == 3) {
                    zeros = 0
                    continue
                }
                zeros = if (b.toInt() == 0) zeros + 1 else 0
                write(b.toInt())
            }
        }.toByteArray()
        private var position = 0

        fun bits(count: Int): Int {
            var value = 0
            repeat(count) {
                if (position >= data.size * 8) throw IOException("Truncated parameter set")
                // Most significant bit first: position 0 is the top bit of byte 0.
                value = value shl 1 or (data[position / 8].toInt() shr (7 - position % 8) and 1)
                position++
            }
            return value
        }

        fun skip(count: Int) {
            // skip checks no bounds; the next read does.
            position += count
        }

        fun ue(): Int {
            var zeros = 0
            // Exp-Golomb: n leading zeros, a 1, then n bits, so 00111 reads as 2^2 - 1 + 3 = 6.
            while (bits(1) == 0) zeros++
            return (1 shl zeros) - 1 + bits(zeros)
        }

        fun se(): Int {
            val code = ue()
            // Codes 1, 2, 3, 4 map to 1, -1, 2, -2.
            return if (code % 2 == 1) (code + 1) / 2 else -(code / 2)
        }
    }
}
