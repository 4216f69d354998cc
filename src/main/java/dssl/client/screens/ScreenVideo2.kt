/*
 * Shows live video for one channel in a VideoView2 and adds a favourite toggle, cloud channel
 * settings, screenshots and drag-to-dismiss around it. onCreate reads the ChannelId from the
 * arguments. onCreateView binds the channel if settings already know it; otherwise findChannel
 * picks a branch from server and cloud state and usually ends in waitForChannel, which binds the
 * channel once the async lookup succeeds. Rx work goes into a CompositeDisposable made in onStart
 * and disposed in onStop, so lookups must not start before onStart. Button events and playback run
 * only while the page is visible or selected.
 */
package dssl.client.screens

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import dssl.client.MainActivity
import dssl.client.R
import dssl.client.TrassirApp
import dssl.client.common.interfaces.DragDismissChild
import dssl.client.common.interfaces.DragDismissDelegate
import dssl.client.extensions.launchAtMain
import dssl.client.restful.Channel
import dssl.client.restful.ChannelId
import dssl.client.restful.Cloud
import dssl.client.restful.Registrator
import dssl.client.screens.cloudchannel.ScreenChannelSetup
import dssl.client.util.CloudConnectionManager
import dssl.client.video.ReceiveScreenshotHandler
import dssl.client.video.v2.videoview.VideoView2
import dssl.client.video.v2.videoview.VideoViewContract
import dssl.client.widgets.DragDismissContainer

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import javax.inject.Inject

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import timber.log.Timber

class ScreenVideo2 : Screen(), DragDismissDelegate, DragDismissChild, InteractivePage {

    /**
     * Injected only in onViewCreated for channels not from a cloud camera; reading it for a
     * cloud-camera channel throws UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var ccm: CloudConnectionManager

    /**
     * Root view when it is a DragDismissContainer, else null; kept so onDestroyView can detach the
     * delegate and child it set.
     */
    private var dismissRoot: DragDismissContainer? = null

    private lateinit var channelId: ChannelId

    /**
     * Recreated in every onStart, because a disposed CompositeDisposable disposes anything added
     * to it afterwards.
     */
    private lateinit var subscriptions: CompositeDisposable
    /**
     * Background search started by findChannel; cancelled when the page is disabled or the screen
     * stops.
     */
    private var findChannelJob: Job? = null

    /**
     * Non-null once button events were subscribed; disposed on stop or when the page is
     * deselected.
     */
    private var buttonObserver: DisposableObserver<VideoViewContract.VideoButtons.Name>? = null

    /**
     * Title source, filled from whichever channel gets bound; null falls back to the generic
     * fullscreen title.
     */
    private var channelName: String? = null

    init {
        setSectionId(R.layout.layout_screen_video)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if the screen was created without newInstance, since arguments would be null.
        channelId =
                arguments!!.getParcelable<ChannelId>(ARG_CHANNEL_ID) as ChannelId

        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clears existing items first so inflating doesn't stack this screen's items onto them.
        menu.clear()
        inflater.inflate(R.menu.screen_video_menu, menu)

        menu.findItem(R.id.fav_btn).setIcon(
                if (Channel.isFavourite(channelId)) {
                    R.drawable.favourite_filled
                } else {
                    R.drawable.favorite
                }
        )

        // The settings item is visible only for cloud-camera channels on a non-partner cloud
        // account; the safe call skips menus lacking the item.
        menu.findItem(R.id.cloud_channel_settings_menu_btn)?.isVisible =
                !Cloud.getInstance().isPartner &&
                        channelId.fromCloudCamera

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.cloud_channel_settings_menu_btn -> {
                navigateToChannelSettings()
                return true
            }

            R.id.fav_btn -> {
                // New state is the inverse of the stored one; the icon changes only if settings
                // hold the channel, but the click counts as handled either way.
                val favourite: Boolean = channelId.let { !Channel.isFavourite(it) }
                MainActivity.settings.getChannel(channelId)?.apply {
                    setFavourite(favourite)
                    item.setIcon(
                            if (favourite) {
                                R.drawable.favourite_filled
                            } else {
                                R.drawable.favorite
                            }
                    )
                }
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // If no channel is found the view stays unbound, and onStart or onPageEnabled later calls
        // findChannel.
        MainActivity.settings.getLiveOrLostChannel(channelId)?.run {
            view.findViewById<VideoView2?>(R.id.video_view)?.setChannel(this)
            channelName = this.name
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<VideoView2>(R.id.video_view).apply {
            container = dsslScreenLayout
            this.isSelected = userVisibleHint
        }
        // If the root is not a DragDismissContainer both safe calls are skipped, and the final
        // plain also stores null in dismissRoot.
        view.let { it as? DragDismissContainer }
                ?.also { it.dragDismissDelegate = this }
                ?.also { it.dragDismissChild = requireView().findViewById<VideoView2>(R.id.video_view) }
                .also { dismissRoot = it }

        // Local channels register their server with the connection manager by its guid;
        // cloud-camera channels skip this.
        if (!channelId.fromCloudCamera) {
            TrassirApp.appComponent.inject(this)
            ccm.forcePutByGuid(channelId.server)
        }
    }

    override fun onStart() {
        super.onStart()
        subscriptions = CompositeDisposable()

        // Searches only when visible and still unbound; hidden pages search later in
        // onPageEnabled.
        if (userVisibleHint && requireView().findViewById<VideoView2>(R.id.video_view).channelId == null) {
            findChannel()
        }

        // "always" hides buttons at once, "never" leaves them shown, and any other value starts
        // the hide timer.
        when (MainActivity.settings.app.hide_buttons_timeout) {
            "always"
            -> requireView().findViewById<VideoView2>(R.id.video_view).hideButtons(false)

            "never"
            -> {
            }

            else -> startHideButtonsTimer()
        }

        setKeepScreenOnIfEnabled(true)

        // Hidden pages neither play nor listen to buttons here; onPageEnabled and onPageSelected
        // start those later.
        if (userVisibleHint) {
            buttonObserver = subscribeToButtonEvents()
            requireView().findViewById<VideoView2>(R.id.video_view).play()
        }
    }

    override fun onResume() {
        super.onResume()
        requireView().findViewById<VideoView2>(R.id.video_view).startUpdates()
    }

    override fun hideButtons() {
        super.hideButtons()
        requireView().findViewById<VideoView2>(R.id.video_view).hideButtons()
    }

    override fun showButtons() {
        super.showButtons()
        requireView().findViewById<VideoView2>(R.id.video_view).showButtons()
    }

    override fun onPause() {
        super.onPause()
        requireView().findViewById<VideoView2>(R.id.video_view).stopUpdates()
    }

    override fun onStop() {
        super.onStop()

        // Stops pending lookups, the search job and button handling before the video stops, so no
        // callback rebinds it afterwards.
        subscriptions.dispose()
        findChannelJob?.cancel()
        buttonObserver?.dispose()

        requireView().findViewById<VideoView2>(R.id.video_view).stop()
    }

    override fun onDestroyView() {
        // Detaches the container's references to this screen and its video view before the view is
        // destroyed.
        dismissRoot?.apply {
            dragDismissDelegate = null
            dragDismissChild = null
        }

        super.onDestroyView()
    }

    override fun getScreenTitle(): String =
            channelName ?: getString(R.string.title_section_fullscreenvideo)

    override fun performInnerBackPressed(): Boolean {
        return !requireView().findViewById<VideoView2>(R.id.video_view).backPressed()
    }

    override fun isFullscreen(): Boolean {
        return isLandscapeOrientation()
    }

    /**
     * Same search as onStart, but without the visibility check, since enabling means the page is
     * now shown.
     */
    override fun onPageEnabled() {
        if (requireView().findViewById<VideoView2>(R.id.video_view).channelId == null) {
            findChannel()
        }
        requireView().findViewById<VideoView2>(R.id.video_view).play()
    }

    /**
     * Besides stopping playback, resets zoom so a page returns unzoomed.
     */
    override fun onPageDisabled() {
        findChannelJob?.cancel()
        requireView().findViewById<VideoView2>(R.id.video_view).apply {
            stop()
            zoomOut(false)
        }
    }

    override fun onPageSelected(selected: Boolean) {
        if (selected) {
            buttonObserver = subscribeToButtonEvents()
        } else {
            buttonObserver?.dispose()
        }
        requireView().findViewById<VideoView2>(R.id.video_view).isSelected = selected
    }

    fun setOnControlModeChangeListener(listener: VideoView2.OnControlModeChangeListener?) {
        requireView().findViewById<VideoView2>(R.id.video_view).onControlModeChangeListener = listener
    }

    /**
     * Delivered on an io thread, so onNext and the screenshot request run off the main thread.
     */
    private fun subscribeToButtonEvents(): ButtonEventObserver =
            requireView().findViewById<VideoView2>(R.id.video_view).getButtonEvents()
                    .observeOn(Schedulers.io())
                    .subscribeWith(ButtonEventObserver())


    /**
     * Runs on GlobalScope, so view calls in the first three branches go through launchAtMain.
     * Branches in order: a disabled Registrator added to the cloud shows "connection disabled";
     * any other known server goes straight to waitForChannel; a disabled cloud connection shows
     * "device not found"; otherwise cloud session updates are watched.
     */
    private fun findChannel() {

        findChannelJob = GlobalScope.launch {
            val cloud = Cloud.getInstance()
            val server = MainActivity.settings.getStrongServer(channelId)
            when {
                server is Registrator && !server.enable &&
                        MainActivity.settings.isCloudTrassirAdded(server.id) -> {
                    launchAtMain {
                        requireView().findViewById<VideoView2>(R.id.video_view).showTitle(getString(R.string.connection_disabled))
                    }
                }
                server != null -> launchAtMain {
                    waitForChannel()
                }
                cloud.isDisabledConnection -> {
                    launchAtMain {
                        requireView().findViewById<VideoView2>(R.id.video_view).showTitle(getString(R.string.availability_state_device_not_found))
                    }
                }
                else -> {
                    // Each session update rereads the server: a disabled Registrator shows a
                    // title, a found server starts waitForChannel, no server checks the cloud
                    // model list.
                    subscriptions += cloud.sessionUpdates
                            .doOnSubscribe {
                                requireView().findViewById<VideoView2>(R.id.video_view).showLoading(getString(R.string.connecting))
                            }
                            .subscribeBy(
                                    onNext = {
                                        val strongServer = MainActivity.settings.getStrongServer(channelId)
                                        when {
                                            strongServer is Registrator && !strongServer.enable -> {
                                                requireView().findViewById<VideoView2>(R.id.video_view).showTitle(getString(R.string.connection_disabled))
                                            }
                                            strongServer != null -> waitForChannel()
                                            else -> checkModelExistence()

                                        }

                                    }
                            )
                    // Covers a session already online with devices updated, which would otherwise
                    // wait for the next update.
                    if (cloud.isOnline && cloud.areUpdatedDevices) {
                        checkModelExistence()
                    }
                }
            }
        }

    }

    /**
     * The channel's server counts as existing when some cloud model has its guid; otherwise
     * "device not found" is shown.
     */
    fun checkModelExistence() {
        run {
            val trassirModels = Cloud.getInstance().trassirModels
            if (trassirModels.any { it.guid == channelId.server }) {
                waitForChannel()
            } else {
                requireView().findViewById<VideoView2>(R.id.video_view).showTitle(getString(R.string.availability_state_device_not_found))
            }
        }
    }

    fun waitForChannel() {

        // Disposes earlier subscriptions, including the sessionUpdates one from findChannel, so
        // later session updates start no further lookups.
        subscriptions.clear()

        // Results arrive on the main thread; a failed lookup shows "no channel", success binds the
        // channel and its name.
        subscriptions += MainActivity.settings
                .getChannelAsync(channelId)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    requireView().findViewById<VideoView2>(R.id.video_view).showLoading(getString(R.string.connecting))
                }
                .subscribeBy(
                        onError = {
                            requireView().findViewById<VideoView2>(R.id.video_view).showTitle(getString(R.string.no_channel))
                        },

                        onSuccess = { channel ->

                            requireView().findViewById<VideoView2>(R.id.video_view).apply {
                                setChannel(channel)
                                this@ScreenVideo2.channelName = channel.name
                            }

                            if (userVisibleHint) {
                                // Posted so the title refresh runs after the current main-thread
                                // work; skipped while hidden.
                                requireView().findViewById<VideoView2>(R.id.video_view).post {
                                    updateScreenTitle()
                                }
                            }
                        }
                )

    }

    /**
     * Dismiss starts only when zoomed out in LIVE mode, so drags while zoomed or in other modes go
     * to the video.
     */
    override fun shouldStartDismiss(): Boolean {
        return requireView().findViewById<VideoView2>(R.id.video_view).isZoomedOut() && requireView().findViewById<VideoView2>(R.id.video_view).uiMode == VideoViewContract.VideoMode.LIVE
    }

    override fun onDismissProgress(progress: Float) {
        // Navigation progress follows the drag only while the search query is empty.
        if (MainActivity.screen_history.searchQueryIsEmpty()) {
            setNavigationProgress(progress)
        }
    }

    override fun onDismissCanceled() {
        setNavigationButtonAsUp()
    }

    override fun onDismissCompleted() {
        navigateBack()
    }

    override val draggableView: View
        get() = requireView().findViewById<VideoView2>(R.id.video_view).draggableView

    override val staticViewGroup: List<View>
        get() = requireView().findViewById<VideoView2>(R.id.video_view).staticViewGroup

    override fun onDismissProgressChanged(progress: Float) {
        requireView().findViewById<VideoView2>(R.id.video_view).onDismissProgressChanged(progress)
    }

    /**
     * Assumes MainActivity.context is a MainActivity; the cast throws otherwise.
     */
    private fun navigateToChannelSettings() {
        val screenChannelSetup = ScreenChannelSetup.newInstance(channelId)
        (MainActivity.context as MainActivity).setCurrentScreen(screenChannelSetup, false)
    }


    /**
     * Does nothing if either the channel or its strong connection is missing; the result goes to a
     * handler built on the hosting activity.
     */
    private fun makeScreenshot() {
        MainActivity.settings.getLiveOrLostChannel(channelId)?.apply {
            MainActivity.settings.getStrongConnection(this.id)?.screenshot(this.id, ReceiveScreenshotHandler(activity as Activity, this))
        }
    }

    /**
     * Only SCREENSHOT is acted on; an error is logged and ends the subscription, so no further
     * buttons are handled until resubscribed.
     */
    private inner class ButtonEventObserver
        : DisposableObserver<VideoViewContract.VideoButtons.Name>() {

        override fun onError(e: Throwable) {
            Timber.w("Button events failed: " + e.message)
        }

        override fun onNext(t: VideoViewContract.VideoButtons.Name) {
            when (t) {
                VideoViewContract.VideoButtons.Name.SCREENSHOT -> this@ScreenVideo2.makeScreenshot()
                else -> Timber.d("Not used")
            }
        }

        override fun onComplete() {
            //empty
        }
    }

    /**
     * Allows rotation; isFullscreen reports fullscreen exactly when in landscape.
     */
    override fun isSupportOrientationChanges() = true

    companion object {
        private const val ARG_CHANNEL_ID = "channel_id"

        /**
         * Reuses any existing arguments bundle, so onCreate finds the ChannelId under
         * ARG_CHANNEL_ID.
         */
        @JvmStatic
        fun newInstance(channelId: ChannelId): ScreenVideo2 =
                ScreenVideo2().apply {
                    arguments = (this.arguments ?: Bundle()).apply {
                        putParcelable(ARG_CHANNEL_ID, channelId)
                    }
                }
    }
}
