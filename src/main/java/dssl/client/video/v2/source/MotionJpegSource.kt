package dssl.client.video.v2.source

import android.net.Uri
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.StringWriter

class MotionJpegSource(uri: Uri) : JpegSource(uri) {

    companion object {
        private const val SOI_START = 0xFF
        private const val EOF = -1
        private const val CR = 0x0D //CARRIAGE_RETURN
        private const val LF = 0x0A //LINE_FEED
        private const val CONTENT_LENGTH_HEADER = "Content-Length: "
        private const val READ_CHUNK_SIZE = 8192
    }

    private var frameEmitter: Disposable? = null
    @Volatile private var closed = false

    override var maxBufferSize: Int = 25

    override fun startDownload() {
        val stream = streamApi.getMjpegStream(token)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .retry(3)

        frameEmitter = stream.subscribeBy(
            onError = errorPublisher::onNext,
            onNext = { body -> try { body.byteStream().use(::drainStream) } catch (e: Exception) { if (!closed) errorPublisher.onNext(e) } }
        )
    }

    override fun close() {
        closed = true
        frameEmitter?.dispose()
        super.close()
    }

    private fun drainStream(stream: InputStream) {
        // Each MJPEG part has a Content-length: (clen:) header. We'll be parsing that.
        val clenBuffer = StringWriter() // holds the actual content length value.
        val clenTest = StringWriter() // holds letters as we compare with "Content-Length: "

        var isLenValue = false
        var clen = 0

        // This loop scans through the chunked stream while updating both our clenBuffer
        // and clenTest. When the clen value hits, b will be 0x0D or 0x0A
        while (!closed) {
            var b: Int
            while (true) {
                b = stream.read()
                if (b <= 0) break
                if (!isLenValue) {
                    clenTest.write(b)
                    // The header counts as found only at index above 0, so at least one byte must
                    // come before it in clenTest.
                    if (clenTest.toString().indexOf(CONTENT_LENGTH_HEADER) > 0)
                        isLenValue = true
                } else if (b == CR || b == LF) {
                    // A value with non-digit characters throws here; the exception reaches the
                    // handler in startDownload.
                    clen = clenBuffer.toString().toInt()
                    if (clen < 0 || clen == Int.MAX_VALUE)
                        throw IOException("Invalid Content-Length: $clen")
                    break
                } else {
                    clenBuffer.write(b)
                }
            }
            // Hitting EOF while looking for a header ends the stream, so a partial part is
            // dropped.
            if (closed || b == EOF) break // end of stream

            // skip ahead to the start of the JPEG frame
            do {
                b = stream.read()
            } while (b != EOF && b != SOI_START)

            if (closed || b == EOF) break // end of stream
            // start marker plus content length; grows only as data actually arrives
            val frame = ByteArrayOutputStream(minOf(clen + 1, READ_CHUNK_SIZE))
            // The 0xFF found by the skip loop is the first byte of the frame. The loop below reads
            // clen more bytes, so Content-Length 1000 gives a 1001-byte frame.
            frame.write(SOI_START)

            // read the rest of the Jpeg frame
            val chunk = ByteArray(READ_CHUNK_SIZE)
            var remaining = clen
            var count = 0
            while (remaining > 0) {
                count = stream.read(chunk, 0, minOf(chunk.size, remaining))
                if (count < 0) break
                frame.write(chunk, 0, count)
                remaining -= count
            }

            // A stream that ends partway through a frame discards that frame.
            if (closed || count == EOF) break // error, abort
            val bytes = frame.toByteArray()

            addFrame(bytes, clen + 1)
            // Reset the parser state so the next part starts a fresh header match.
            clenBuffer.buffer.setLength(0)
            clenTest.buffer.setLength(0)
            isLenValue = false
        }
    }

}
