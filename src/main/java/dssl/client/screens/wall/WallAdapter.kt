/*
 * Shows channel previews in a RecyclerView, each item an OSD overlay plus a thumbnail bound to one
 * Channel from channelList. The adapter never changes channelList itself, so callers fill it and
 * notify the adapter. Item heights are split evenly so that visibleRows items fill the parent.
 * Item clicks reach subscribers as adapter positions through channelClickEvents.
 */
package dssl.client.screens.wall

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.jakewharton.rxbinding2.internal.VoidToUnit
import com.jakewharton.rxbinding2.view.RxView
import dssl.client.R
import dssl.client.restful.Channel
import dssl.client.video.v2.videoview.OsdView
import dssl.client.widgets.ThumbnailView
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import kotlinx.android.extensions.LayoutContainer

class WallAdapter(var visibleRows: Int) : RecyclerView.Adapter<WallAdapter.ChannelPreviewViewHolder>() {


    /**
     * Every view holder feeds this one subject, so a single subscription to channelClickEvents
     * sees clicks from all items.
     */
    private val channelClickSubject = PublishSubject.create<Int>()
    val channelClickEvents: Observable<Int>
        get() = channelClickSubject

    val channelList = ArrayList<Channel>(DEFAULT_CHANNEL_LIST_CAPACITY)


    inner class ChannelPreviewViewHolder( override val containerView: View): RecyclerView.ViewHolder(containerView),LayoutContainer {
        fun bind(channel: Channel) {
            containerView.findViewById<OsdView>(R.id.osd).setChannel(channel)
            containerView.findViewById<ThumbnailView>(R.id.channel_thumbnail).setChannel(channel.id)
        }
        init {
            // Subscribed once per holder at creation; layoutPosition is read at click time, so a
            // recycled holder reports its current position.
            RxView.clicks(itemView).map(VoidToUnit)
                .map { layoutPosition }
                .subscribe(channelClickSubject)
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelPreviewViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_channel_osd, parent, false)
        val layoutParams = view.layoutParams
        // Integer division, so a 1000 px parent with visibleRows 3 gives 333 px items; a
        // visibleRows of 0 throws ArithmeticException.
        layoutParams.height = parent.measuredHeight/visibleRows
        view.layoutParams = layoutParams
        return ChannelPreviewViewHolder(view)
    }

    override fun getItemCount(): Int {
        return channelList.count()
    }


    override fun onBindViewHolder(holder: ChannelPreviewViewHolder, position: Int) {
        holder.bind(channelList[position])
    }


    companion object {
        private const val DEFAULT_CHANNEL_LIST_CAPACITY = 16
    }

}
