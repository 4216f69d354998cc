/*
 * Polls one JPEG frame per timer tick, with the period taken from the URI query; each fetch
 * retries up to three times and goes to addFrame, while close() sets the closed flag first so
 * results that finish afterwards are dropped.
 */
package dssl.client.video.v2.source

import android.net.Uri
import io.reactivex.rxkotlin.subscribeBy
import java.util.Timer
import java.util.TimerTask

class RapidFireJpegSource(uri: Uri) : JpegSource(uri) {

    companion object {
        const val JPEG_DEFAULT_MAX_BUFFER_SIZE = 5
        const val TIME_INTERVAL_25_FPS = 40L
    }

    private val timer = Timer()
    @Volatile private var closed = false
    /**
     * A query of zero falls back to 40 ms, about 25 frames per second.
     */
    private val interval = getInterval(uri).let { if(it==0L) TIME_INTERVAL_25_FPS else it }
    /**
     * The buffer holds about one second of frames: 40 ms gives 1000/40 = 25, and intervals over
     * 1000 ms use 5.
     */
    override var maxBufferSize: Int = if(interval <= 1000) (1000 / interval).toInt() else JPEG_DEFAULT_MAX_BUFFER_SIZE

    override fun startDownload() {
        val downloadTask = object : TimerTask() {
            override fun run() {
                val single = streamApi.getJpegFrame(token).retry(3)
                // The call adapter is synchronous, so a request running at close() still ends here.
                single.subscribeBy(
                    onError = { if (!closed) errorPublisher.onNext(it) },
                    onSuccess = { val bytes = it.bytes(); if (!closed) addFrame(bytes, it.contentLength().toInt()) }
                )
            }
        }
        timer.scheduleAtFixedRate(downloadTask, 0, interval)
    }

    override fun close() {
        closed = true
        timer.cancel()
        timer.purge()
        super.close()
    }

    // the interval is the number in the query, starting at its first digit
    private fun getInterval(uri: Uri): Long =
            uri.query.dropWhile { !it.isDigit() }.toLong()
}
