/*
 * Handles a failed ptz open by logging the error, showing a short toast and closing ptz control.
 */
package dssl.client.video.v2.videoview

import android.widget.Toast
import dssl.client.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import timber.log.Timber

internal class PtzOpenFailureHandler(private val presenter: VideoViewModulePresenter) :
    (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        Timber.e(it, "Failed to open ptz")
        // The toast is launched on the main dispatcher so it works from any calling thread;
        // closePtzControl runs without waiting for it.
        GlobalScope.launch(Dispatchers.Main) {
            Toast.makeText(
                presenter.context,
                presenter.context.resources.getString(R.string.error_ptz_open),
                Toast.LENGTH_SHORT
            ).show()
        }
        presenter.closePtzControl()
    }
}
