/*
 * Shows a horizontal pager of video screens, one ScreenVideo2 per ChannelId, opened at a given
 * start index inside a container that can be dragged to dismiss. newInstance stores the arguments,
 * onCreate reads them back, and onViewCreated wires up the adapter, the page listener and a
 * child-fragment callback that subscribes each page to control-mode changes, which switch paging
 * on or off. The page listener tracks which neighbouring pages have been exposed, so it can call
 * onPageEnabled and onPageDisabled on pages that implement InteractivePage. Drag-dismiss decisions
 * go to the current page. Pager position is saved into a State object kept on
 * MainActivity.screen_history.
 */
package dssl.client.screens

import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager

import dssl.client.MainActivity
import dssl.client.R
import dssl.client.common.interfaces.DragDismissDelegate
import dssl.client.extensions.setVisibility
import dssl.client.extensions.pageRange
import dssl.client.restful.ChannelId
import dssl.client.video.v2.videoview.VideoView2
import dssl.client.video.v2.videoview.VideoViewContract
import dssl.client.widgets.DragDismissContainer
import dssl.client.widgets.UpdatableFragmentPagerAdapter

import kotlinx.android.synthetic.main.layout_video_pager.*

class ScreenVideoPager : Screen(), DragDismissDelegate, VideoView2.OnControlModeChangeListener {

    init {
        setSectionId(R.layout.layout_video_pager)
    }

    private lateinit var channelIds: Array<ChannelId>
    private var startIndex: Int = 0
    private lateinit var videoAdapter: VideoAdapter
    private var dismissRoot: DragDismissContainer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing arguments bundle or array throws, and any element that is not a ChannelId
        // fails the cast.
        channelIds = arguments!!.getParcelableArray(ARG_CHANNEL_IDS)?.map { it as ChannelId }?.toTypedArray() ?: throw IllegalArgumentException("Required value was null.")
        // getInt yields 0 when the key is absent, so the pager then opens on the first channel.
        startIndex = arguments!!.getInt(ARG_START_INDEX)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Drag-dismiss is wired only when the root view is a DragDismissContainer; otherwise
        // dismissRoot stays null and the dismiss callbacks are never driven by it.
        val dismissRoot = view as? DragDismissContainer
        dismissRoot?.dragDismissDelegate = this
        this.dismissRoot = dismissRoot

        // Registered before the adapter is attached so that every page created afterwards gets the
        // control-mode listener; false limits it to direct children, and onDestroyView unregisters
        // it.
        childFragmentManager.registerFragmentLifecycleCallbacks(fragmentLifecycleCallback, false)

        videoAdapter = VideoAdapter(childFragmentManager, channelIds)

        pager_video.pageMargin = pager_video.resources.getDimensionPixelSize(R.dimen.video_pager_page_margin)
        pager_video.adapter = videoAdapter
        // The current item is set before the listener is added, so this initial selection fires no
        // onPageSelected; the listener is seeded with startIndex instead.
        pager_video.currentItem = startIndex
        pager_video.addOnPageChangeListener(OnPageChangeListener(startIndex))
        // Each new view gets a fresh State; saveState only fills it while it is non-null, so after
        // resetState nothing is saved.
        MainActivity.screen_history.wallVideoPagerState = State()
    }

    override fun onDestroyView() {
        childFragmentManager.unregisterFragmentLifecycleCallbacks(fragmentLifecycleCallback)
        dismissRoot?.let {
            it.dragDismissDelegate = null
            it.dragDismissChild = null
        }
        super.onDestroyView()
    }

    override fun anyKey() {
        // Positions whose fragment does not exist yet return null from getScreen and are skipped.
        pager_video.pageRange.forEach { position ->
            getScreen(position)?.anyKey()
        }
    }

    override fun getScreenTitle(): String {
        val screen = getScreen(pager_video.currentItem)
        return screen?.getScreenTitle() ?: super.getScreenTitle()
    }

    override fun saveState() {
        MainActivity.screen_history.wallVideoPagerState?.let {
            it.channelIds = channelIds
            it.index = pager_video.currentItem
        }
    }

    override fun resetState() {
        MainActivity.screen_history.wallVideoPagerState = null
    }

    override fun performInnerBackPressed(): Boolean {
        getScreen(pager_video.currentItem)?.let {
            if (it.performInnerBackPressed()) {
                return true
            }
        }
        return false
    }

    override fun isFullscreen(): Boolean {
        return isLandscapeOrientation
    }

    override fun leave() {
        pager_video.pageRange.forEach { position ->
            getScreen(position)?.leave()
        }
    }

    private fun getScreen(position: Int): ScreenVideo2? {
        return videoAdapter.getScreen(position)
    }

    override fun isSupportOrientationChanges(): Boolean {
        return true
    }

    // With no current page there is nothing to ask, so dismissal does not start.
    override fun shouldStartDismiss(): Boolean {
        return getScreen(pager_video.currentItem)?.shouldStartDismiss() ?: false
    }

    override fun onDismissProgress(progress: Float) {
        if (MainActivity.screen_history.searchQueryIsEmpty()) {
            setNavigationProgress(progress)
        }
        pager_video.background?.mutate()?.also {
            // The background fades four times faster than the drag: progress 0 gives alpha 255,
            // 0.1 gives 153, and 0.25 or more gives 0. mutate keeps the change from affecting
            // other users of the same drawable.
            it.alpha = (255 * (1 - 4 * progress).coerceIn(0f, 1f)).toInt()
        }
    }

    override fun onDismissCompleted() {
        navigateBack()
    }

    override fun onDismissCanceled() {
        setNavigationButtonAsUp()
    }

    /*** View Pager ***/

    private inner class VideoAdapter(fragmentManager: FragmentManager, private val channelIds: Array<ChannelId>) : UpdatableFragmentPagerAdapter(fragmentManager) {

        override fun getItem(position: Int): ScreenVideo2 {
            return ScreenVideo2.newInstance(channelIds[position])
        }

        override fun getCount(): Int {
            return channelIds.size
        }

        override fun onPrimaryFragmentChanged(fragment: Fragment) {
            // The page that becomes primary takes over as the drag-dismiss child; every item comes
            // from getItem, so the cast holds.
            dismissRoot?.dragDismissChild = fragment as ScreenVideo2
        }

        fun getScreen(position: Int): ScreenVideo2? {
            // A null fragment passes through the nullable cast, so callers must expect null.
            return getFragment(position) as ScreenVideo2?
        }
    }

    private inner class OnPageChangeListener(
            private var currentPosition: Int
    ) : ViewPager.OnPageChangeListener {

        /**
         * Positions already enabled during the current gesture or settle; emptied by
         * disableVisitedPages.
         */
        private val visitedPositions: MutableSet<Int> = LinkedHashSet()

        private var isUserScrolling: Boolean = false
        private var lastState: Int = 0

        override fun onPageSelected(position: Int) {
            val prevPosition = currentPosition
            currentPosition = position

            val prevPage = getScreen(prevPosition)?.also {
                it.setVisibility(false)
            } as? InteractivePage

            val currentPage = getScreen(position)?.also {
                it.setVisibility(true)
            }?.apply {
                updateScreenTitle()
            } as? InteractivePage

            prevPage?.onPageSelected(false)

            // When the previous position is outside pageRange, the new page is neither enabled nor
            // told it is selected, and nothing is recorded.
            if (pager_video.pageRange.contains(prevPosition)) {
                // Settling without a drag means the page changed programmatically; onPageScrolled
                // ignores non-user scrolling, so the page must be enabled here.
                if (lastState == ViewPager.SCROLL_STATE_SETTLING && !isUserScrolling) {
                    // страница выбрана неинтерактивно
                    currentPage?.onPageEnabled()
                }

                currentPage?.onPageSelected(true)

                visitedPositions.add(prevPosition)

                // A selection made while idle is not followed by an IDLE transition, so visited
                // pages are disabled right away.
                if (lastState == ViewPager.SCROLL_STATE_IDLE) {
                    disableVisitedPages()
                }
            }
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            if (!isUserScrolling) {
                return
            }

            // Offsets below the page margin (at least 1) or above the content width are ignored,
            // so a neighbour is enabled only once it really shows; with margin 16 and width 1080,
            // offset 10 does nothing.
            val minimumOffset = pager_video.pageMargin.coerceAtLeast(1)
            val maximumOffset = pager_video.width - pager_video.paddingStart - pager_video.paddingEnd
            val offsetRange = minimumOffset..maximumOffset
            if (!offsetRange.contains(positionOffsetPixels)) {
                return
            }

            // The reported position is the left-hand page. With current 3, a leftward drag reports
            // 3 and exposes page 4, while a rightward drag reports 2, which is the exposed page
            // itself.
            var visitedPosition = position

            if (visitedPosition >= currentPosition) {
                visitedPosition++
            }

            if (pager_video.pageRange.contains(visitedPosition) && !visitedPositions.contains(visitedPosition)) {
                // страница выбрана интерактивно
                val visitedPage = getScreen(visitedPosition) as? InteractivePage
                visitedPage?.onPageEnabled()

                visitedPositions.add(visitedPosition)
            }
        }

        override fun onPageScrollStateChanged(state: Int) {
            when (state) {
                ViewPager.SCROLL_STATE_IDLE -> {
                    // Only a settle that finishes disables pages here; an idle after a drag that
                    // snapped back leaves that job to the next selection or settle.
                    if (lastState == ViewPager.SCROLL_STATE_SETTLING) {
                        disableVisitedPages()
                    }

                    isUserScrolling = false
                }
                ViewPager.SCROLL_STATE_DRAGGING -> {
                    isUserScrolling = true
                }
            }
            lastState = state
        }

        private fun disableVisitedPages() {
            // The current page is never disabled, and visited positions outside pageRange are
            // dropped without a call.
            val disablingPositions = visitedPositions.intersect(pager_video.pageRange.minus(currentPosition))
            for (disablingPosition in disablingPositions) {
                val disablingPage = getScreen(disablingPosition) as? InteractivePage
                disablingPage?.onPageDisabled()
            }
            visitedPositions.clear()
        }
    }

    // Every page reports its mode here, not only the current one, so a non-LIVE mode from any page
    // locks paging.
    override fun onControlModeChanged(mode: VideoViewContract.VideoMode) {
        // листание страниц доступно только в режиме live
        pager_video.isPagingEnabled = mode == VideoViewContract.VideoMode.LIVE
    }

    private val fragmentLifecycleCallback = object : FragmentManager.FragmentLifecycleCallbacks() {
        // Runs again whenever the adapter recreates a page's view, so recreated pages keep the
        // listener.
        override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?) {
            (f as? ScreenVideo2)?.setOnControlModeChangeListener(this@ScreenVideoPager)
        }
    }

    // Mutable holder that saveState writes into; the single-channel constructor leaves index at 0.
    class State() {
        var index: Int = 0
        var channelIds: Array<ChannelId> = arrayOf()

        constructor(singleChannelId: ChannelId) : this() {
            this.channelIds = arrayOf(singleChannelId)
        }
    }

    companion object {

        private const val ARG_CHANNEL_IDS = "channel_ids"
        private const val ARG_START_INDEX = "start_index"

        @JvmStatic
        fun newInstance(channelIds: Array<ChannelId>, startIndex: Int): ScreenVideoPager {
            return ScreenVideoPager().apply {
                // A new instance has no arguments yet, so a fresh Bundle is created, but an
                // existing one would be reused.
                arguments = (arguments ?: Bundle()).apply {
                    putParcelableArray(ARG_CHANNEL_IDS, channelIds)
                    putInt(ARG_START_INDEX, startIndex)
                }
            }
        }
    }
}
