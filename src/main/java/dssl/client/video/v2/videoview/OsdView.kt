/*
 * A constraint-layout overlay that shows information over a video: a channel icon, the channel and
 * server names, the frame rate, and the container and frame-size text. A channel arrives either as
 * a full Channel, whose names are filled in at once, or as a ChannelId. For a ChannelId, the names
 * are fetched on an io thread and written on the main thread; the fetch runs again on each attach
 * and is disposed on detach. The fps and stream-info groups are visible only in the full style,
 * and only after their flags have been set by incoming values. Most visibility and text updates
 * are posted to the view's queue.
 */
package dssl.client.video.v2.videoview

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group

import dssl.client.R
import dssl.client.extensions.RunBehavior
import dssl.client.extensions.runOnUiThread
import dssl.client.restful.Channel
import dssl.client.restful.ChannelId

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import timber.log.Timber

class OsdView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
    : ConstraintLayout(context, attrs, defStyle) {

    /**
     * These are the only values the style setter accepts; any other value is stored and then
     * throws from changeStyle.
     */
    companion object Params {
        const val STYLE_FULL = 0
        const val STYLE_COMPACT = 1
    }

    private var channelId: ChannelId? = null

    /**
     * The field starts at 0, which is STYLE_FULL, so assigning STYLE_FULL before any other change
     * returns early and refreshes nothing.
     */
    var style = 0
        set(value) {
            if (value == field) return
            field = value
            changeStyle(value)
        }

    private var channelInfoSubscription: Disposable? = null
    /**
     * Set when a nonzero fps arrives in full style, and cleared when a new channel id loads.
     */
    private var showFpsGroup = false
    /**
     * Set by the first container or size text, and never cleared in this class.
     */
    private var showInfoGroup = false;

    init {
        inflate(context, R.layout.layout_video_osd, this)
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.OsdView, defStyle, 0)
        typedArray?.run {
            // With the default full style this is a no-op, because the field already holds that
            // value.
            style = getInt(R.styleable.OsdView_style, STYLE_FULL)
            recycle()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Fetches again only if an id was set, which replaces the subscription disposed on detach.
        channelId?.let {
            updateOsdInfo()
        }
    }

    override fun onDetachedFromWindow() {
        channelInfoSubscription?.dispose()
        super.onDetachedFromWindow()
    }

    /**
     * Names come straight from the channel with no fetch; the id is kept so that a later attach
     * fetches them again.
     */
    fun setChannel(channel: Channel) {
        channelId = channel.id
        updateIcon(channel.id)
        findViewById<TextView>(R.id.text_channel_name).text = channel.name
        findViewById<TextView>(R.id.text_server_name).text = channel.parentDeviceName

        val channelColor = Channel.getChannelColor(channel)
        // Only direct children that are TextViews get the channel color.
        for (index in 0 until childCount) {
            (getChildAt(index) as? TextView)?.setTextColor(channelColor)
        }
    }

    fun setChannel(channelId: ChannelId?) {
        this.channelId = channelId
        // A null id is stored but starts no fetch, so the current texts and icon stay as they are.
        channelId?.let {
            updateOsdInfo()
        }
    }

    fun updateFps(fps: Int) {
        // The group is revealed only by a nonzero fps in full style; a zero fps or compact style
        // leaves it unchanged, but the number is still written.
        if (findViewById<Group>(R.id.group_fps).visibility != View.VISIBLE && style == STYLE_FULL && fps != 0) {
            findViewById<Group>(R.id.group_fps).visibility = View.VISIBLE
            showFpsGroup = true
        }
        findViewById<TextView>(R.id.text_fps).text = fps.toString()
    }

    fun updateContainerText(container: String) {
        findViewById<TextView>(R.id.text_container)?.let { containerTextView ->
            containerTextView.post {
                containerTextView.text = container
                showInfoGroup = true
                updateStyleDependentUi()
            }
        }
    }

    fun startChannelNameMarquee() {
        // A TextView set to marquee ellipsizing scrolls only while it is selected.
        findViewById<TextView>(R.id.text_channel_name).isSelected = true
    }

    fun stopChannelNameMarquee() {
        findViewById<TextView>(R.id.text_channel_name).isSelected = false
    }

    fun updateSizeText(size: String) {
        findViewById<TextView>(R.id.text_frame_size)?.let { sizeTextView ->
            sizeTextView.post {
                sizeTextView.text = size
                showInfoGroup = true
                updateStyleDependentUi()
            }
        }
    }

    fun updateOsdInfo() {
        // Disposing first stops a slow result for the previous channel from overwriting the new
        // names.
        channelInfoSubscription?.dispose()

        channelId?.let { channelId ->
            updateIcon(channelId)

            // The pair's first value is the channel name and its second is the server name; a
            // failure is only logged and leaves the old text.
            channelInfoSubscription = Channel.getChannelInfoSubscription(channelId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(onSuccess = { names ->
                                findViewById<TextView>(R.id.text_channel_name).text = names.first
                                findViewById<TextView>(R.id.text_server_name).text = names.second
                            },
                            onError = {
                                Timber.i("Fetching channel info failed, reason: ${it.message}")
                            })

            post {
                // A new channel starts without a known frame rate
                if (this.channelId == channelId) {
                    showFpsGroup = false
                    updateStyleDependentUi()
                }
            }
        }
    }

    private fun updateIcon(channelId: ChannelId) {
        runOnUiThread(RunBehavior.SYNC_UI_ONLY) {
            if (findViewById<ImageView>(R.id.image_channel_icon).visibility != View.VISIBLE)
                findViewById<ImageView>(R.id.image_channel_icon).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.image_channel_icon)
                    .setImageResource(when {
                        channelId.fromCloudCamera -> when {
                            channelId.isMerged -> R.drawable.ic_merged
                            else -> R.drawable.ic_cloud_channel
                        }
                        channelId.isRemote -> R.drawable.ic_remote
                        channelId.fromCloudTrassir -> R.drawable.ic_cloud_registrator
                        else -> R.drawable.ic_registrator
                    })
        }

    }

    private fun changeStyle(newStyle: Int) {
        when (newStyle) {
            // The new value is passed explicitly because the refresh is posted and would otherwise
            // read the style at run time.
            STYLE_COMPACT,
            STYLE_FULL -> updateStyleDependentUi(newStyle)
            else -> throw IllegalArgumentException("Unknown style type")
        }
    }

    // Fps and stream info are only shown in the full style
    private fun updateStyleDependentUi(newStyle: Int = style) =
        post {
            // Each group shows only in full style with its flag set; for example, compact style
            // hides fps even after a frame rate arrived.
            findViewById<Group>(R.id.group_fps).visibility =
                if (newStyle != STYLE_FULL || !showFpsGroup) View.GONE
                else View.VISIBLE
            findViewById<Group>(R.id.group_stream_info).visibility =
                if (newStyle != STYLE_FULL || !showInfoGroup) View.GONE
                else View.VISIBLE
        }
}
