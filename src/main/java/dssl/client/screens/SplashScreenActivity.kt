/*
 * Shows a splash screen that fades in a logo while the settings cache loads on an IO thread, then
 * forwards the launch intent to MainActivity and finishes. The activity is its own main-thread
 * coroutine scope: onStart launches the load-and-animate job, onStop cancels that job, and
 * onDestroy cancels the whole scope. When settings are already loaded at creation, it goes
 * straight to MainActivity. The companion turns the callback-based cache load, the Glide image
 * load and the fade animation into cancellable suspend functions, so the job can await them in
 * order.
 */
package dssl.client.screens

import android.animation.Animator
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import dssl.client.MainActivity
import dssl.client.R
import dssl.client.TrassirApp
import dssl.client.common.listeners.SimpleAnimatorListener
import dssl.client.extensions.cancelAnimation
import dssl.client.network.Connection
import dssl.client.restful.Settings
import dssl.client.util.GlideApp
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class SplashScreenActivity : AppCompatActivity(), CoroutineScope by MainScope() {
    @Inject
    internal lateinit var connection: Connection
    @Inject
    internal lateinit var settings: Settings

    /**
     * Kept so onStop can cancel just this job; onStart replaces it on every start, so coming back
     * from the background runs the fade and the load again.
     */
    private var startActivityJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        TrassirApp.appComponent.inject(this)
        // Передаём подключение в статическое поле MainActivity
        MainActivity.connection = connection
        if (settings.isLoaded) {
            // Если мы запустили данную активити во второй раз (например процесс, в котором настройки уже были проинициализированы
            // был жив) то сразу переходим на стартовое активити, сплеш экран показываем только когда нам надо подгрузить
            // настройки
            goToMainActivity()
        }
    }

    override fun onStart() {
        super.onStart()
        startActivityJob = startActivityWithSettings()
    }

    override fun onStop() {
        startActivityJob?.cancel()
        super.onStop()
    }

    override fun onDestroy() {
        // Cancels the MainScope itself, stopping any child coroutine still running when the
        // activity goes away.
        cancel()
        super.onDestroy()
    }

    /**
     * Функция, которая стартует активити подождав, пока все необходимые настройки будут загружены.
     * После вызова этой функции анимация плавного появления логотипа начнётся даже если все настройки
     * будут подгружены из кеша сразу (их загрузка с последующим вызовом колбэка происходит на IO потоке)
     */
    private fun startActivityWithSettings() = launch {
        // Started before the image load and the fade so the cache load overlaps them; as a child
        // of this job it is cancelled with it.
        val loadSettingsJob = launch(Dispatchers.IO) {
            settings.loadCache()
        }
        val imageSplash = findViewById<ImageView>(R.id.image_splash)
        imageSplash.loadImage(R.drawable.logo_white)
        // The duration scales with the opacity still missing: from alpha 0 it is 350 ms, and from
        // alpha 0.6 left by an interrupted fade it is (1 - 0.6) * 350 = 140 ms.
        imageSplash.animateFadeIn(
                ((1f - imageSplash.alpha) * LOGO_FADE_IN_ANIMATION_DURATION).toLong()
        )
        // Holds the logo at least 400 ms after the fade, then also waits for the cache load, so
        // the hold lasts whichever of the two ends later.
        delay(AFTER_ANIMATION_MIN_DELAY_DURATION)
        loadSettingsJob.join()
        goToMainActivity()
    }

    private fun goToMainActivity() {
        // Copies the incoming intent so its action, data and extras reach MainActivity; only the
        // target class changes.
        val intent = Intent(intent)
        intent.setClass(this@SplashScreenActivity, MainActivity::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.fadein, R.anim.fadeout)
        finish()
    }

    companion object {
        private const val AFTER_ANIMATION_MIN_DELAY_DURATION = 400L
        private const val LOGO_FADE_IN_ANIMATION_DURATION = 350L

        /**
         * Resumes once when the settings callback runs; cancelling the coroutine does not stop the
         * load itself.
         */
        private suspend fun Settings.loadCache() = suspendCancellableCoroutine<Unit> { cont ->
            loadCache(Runnable { cont.resume(Unit) })
        }

        private suspend fun ImageView.loadImage(@DrawableRes resId: Int) = suspendCancellableCoroutine<Unit> { cont ->
            val listener = object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean {
                    // The exception is thrown from loadImage into the launching job, which then
                    // never reaches goToMainActivity.
                    cont.resumeWithException(IllegalStateException("Failed to load image", e))
                    // Returning false leaves Glide to finish the request in its usual way instead
                    // of treating it as handled here.
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    cont.resume(Unit)
                    return false
                }
            }

            val target = GlideApp.with(this)
                .load(resId)
                .listener(listener)
                .skipMemoryCache(true)
                .into(this)

            // Clears the Glide request into this view if the coroutine is cancelled before the
            // image is ready.
            cont.invokeOnCancellation { GlideApp.with(this).clear(target) }
        }

        private suspend fun View.animateFadeIn(animationDuration: Long) = suspendCancellableCoroutine<Unit> { cont ->
            animate().apply {
                alpha(1F)
                setDuration(animationDuration)
                setListener(object : SimpleAnimatorListener() {
                    override fun onAnimationEnd(animation: Animator) {
                        cont.resume(Unit)
                    }
                })
                start()
            }

            // On cancellation the fade is stopped through cancelAnimation; whatever alpha the view
            // has then is what the next fade-in scales its duration by.
            cont.invokeOnCancellation { cancelAnimation() }
        }
    }
}
