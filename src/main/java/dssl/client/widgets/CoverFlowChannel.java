/*
 * A framed tile showing a channel's thumbnail and an overlay with the channel name, server name
 * and a source icon, all looked up in MainActivity.settings by channel_id on each refresh. The
 * overlay is only updated while the show_channel_name setting is on. cleanChannel hides the tile
 * and sets cleaned; the next setChannel shows and refreshes it again and clears the flag, while
 * resetChannel drops the id without hiding anything. View work requested off the main thread is
 * posted to it.
 */
package dssl.client.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.restful.Channel;
import dssl.client.restful.ChannelId;
import dssl.client.restful.CloudTrassir;
import dssl.client.restful.Server;

import timber.log.Timber;

public class CoverFlowChannel extends FrameLayout
{
	private ThumbnailView thumbnail_view = null;
	public ChannelId   channel_id = null;
	public LinearLayout      parent = null;
	public boolean enabled = true;
	
	private TextView channel_name_textview        = null;
	private TextView channel_server_textview 	  = null;
	private View     osdView;
	
	public boolean cleaned = false;
	private boolean keepAspectRatio = true;
	
	/**
	 * Neither layout constructor inflates channel_preview, so thumbnail_view, osdView and the text
	 * views stay null and the channel methods need the ChannelId constructor.
	 */
	public CoverFlowChannel(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public CoverFlowChannel(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public CoverFlowChannel(Context context, ChannelId channel_id, boolean multicast)
	{
		super(context);

		this.channel_id = channel_id;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.channel_preview, this);

		thumbnail_view = (ThumbnailView)findViewById(com.trassir.android.client.cn.R.id.channel_thumbnail);
		thumbnail_view.setKeepAspectRatio(keepAspectRatio);

		inflateChannelInfoLayout();

		if (channel_id != null) {
			thumbnail_view.setChannel(channel_id);
		}
		
		this.setBackgroundResource(R.drawable.video_background);
		
		// Two pixels on each side leave the video_background visible as a frame.
		int padding = 2;
		setPadding(padding, padding, padding, padding);
	}

	private void updateChannelInfo() {

		Channel channel = getChannel();
		Server server = getServer();

		// With the channel or server missing, text already shown is kept rather than overwritten
		// with partial data; an empty name view still gets filled.
		if (channel == null || server == null)
			if (channel_name_textview.getText().length() > 0)
				return;

		if (server != null) {
			if (channel_id != null) {
				channel_id.fromCloudTrassir = server instanceof CloudTrassir;
			}
		}

		int channelColor = Channel.getChannelColor(channel);
		String[] channelInfo = Channel.getChannelInfo(channel_id, channel);

		channel_name_textview.setTextColor(channelColor);
		channel_server_textview.setTextColor(channelColor);

		// Slot 2 moves into slot 0 when slot 0 is empty, so the name view shows slot 2's text
		// instead; an empty slot hides its view with GONE.
		if ( (channelInfo[0] == null || channelInfo[0].length() == 0)
				&& channelInfo[2] != null && channelInfo[2].length() > 0) {
			channelInfo[0] = channelInfo[2];
			channelInfo[2] = null;
		}

		channel_name_textview.setVisibility((channelInfo[0] != null && channelInfo[0].length() > 0) ? View.VISIBLE : View.GONE);
		if (channelInfo[0] != null) channel_name_textview.setText(channelInfo[0]);

		channel_server_textview.setVisibility((channelInfo[1] != null && channelInfo[1].length() > 0) ? View.VISIBLE : View.GONE);
		if (channelInfo[1] != null) channel_server_textview.setText(channelInfo[1]);

		ImageView icon = (ImageView) findViewById(com.trassir.android.client.cn.R.id.image_channel_icon);
		// Icon precedence: cloud-camera flags first (merged or single), then remote channels, then
		// channels with no server, then the server origin flag set just above.
		if (icon != null) {
			if (channel_id != null) {
				if (channel_id.fromCloudCamera) {
					if (channel_id.isMerged)
						icon.setImageResource(R.drawable.ic_merged);
					else
						icon.setImageResource(R.drawable.ic_cloud_channel);
				} else if (channel_id.isRemote())
					icon.setImageResource(R.drawable.ic_remote);
				else if (server == null)
					icon.setImageResource(R.drawable.video_channel_camera);
				else if (channel_id.fromCloudTrassir)
					icon.setImageResource(R.drawable.ic_cloud_registrator);
				else
					icon.setImageResource(R.drawable.ic_registrator);
			}
		}

		// New text can change the overlay's size, so layout is requested as well as a redraw.
		osdView.requestLayout();
		osdView.invalidate();
	}

	private void inflateChannelInfoLayout()
	{
		osdView = findViewById(R.id.osd_layout);
		
		channel_name_textview = (TextView)findViewById(com.trassir.android.client.cn.R.id.text_channel_name);
		channel_server_textview = (TextView)findViewById(com.trassir.android.client.cn.R.id.text_server_name);

		// Without the setting or a channel the overlay is INVISIBLE, which keeps its space in the
		// layout.
		if (MainActivity.settings.app.show_channel_name && channel_id != null)
            updateChannelInfo();
		else
			osdView.setVisibility(View.INVISIBLE);
	}
	
	public Channel getChannel() { return MainActivity.settings.getChannel(channel_id); }

	public void setChannel(ChannelId channelId)
	{
        // Changed covers a switch to a different channel and a switch from a channel to null. New
        // means going from no channel to one while not cleaned, for example after resetChannel.
        boolean isChannelChanged = channelId != null && !channelId.equals(channel_id) ||
                channelId == null && channel_id != null;
		boolean isChannelNew = channelId != null && !cleaned && channel_id == null;

		channel_id = channelId;
        updateChannelInfoThreadsafe();

        // A fresh channel needs the tile shown and clickable again; the overlay is hidden first
        // when names are off, since show never hides it.
        if (isChannelNew) {
			if (MainActivity.isMainThread()) {
				if (!MainActivity.settings.app.show_channel_name)
					osdView.setVisibility(INVISIBLE);
				show();
			} else {
				MainActivity.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						if (!MainActivity.settings.app.show_channel_name)
							osdView.setVisibility(INVISIBLE);
						show();
					}});
			}
            thumbnail_view.setChannel(channel_id);
        }

		if (isChannelChanged || cleaned) {
            updateChannelInfoThreadsafe();
            thumbnail_view.animateFromAnotherChannel = false;
            thumbnail_view.setChannel(channel_id);
        }

		// After a clean the tile was hidden and made unclickable, so it is shown again here, even
		// when the same channel id is set.
		if (cleaned) {
			if (MainActivity.isMainThread())
				show();
			else
				MainActivity.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						show();
					}});
			cleaned = false;
		}
	}

	public void resetChannel()
	{
		// The name is logged before channel_id is cleared; the tile stays visible and cleaned is
		// untouched.
		Timber.tag("CoverFlowAdapter").d("reset channel " + Channel.getChannelInfo(channel_id)[0]);
		channel_id = null;
		thumbnail_view.resetChannelId();
	}

	public void cleanChannel(boolean image_only)
	{
		// image_only hides just the thumbnail and keeps channel_id and the overlay; otherwise the
		// id is dropped, everything is hidden and clicks are disabled.
		if (image_only) {
			if (MainActivity.isMainThread())
				hideImage();
			else
				MainActivity.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						hideImage();
					}});
		} else {
			if ( channel_id != null )
				Timber.tag("CoverFlowAdapter").d("clean channel " + (channel_id == null ? "null" : Channel.getChannelInfo(channel_id)[0]));
			channel_id = null;
			if (MainActivity.isMainThread())
				hideAll();
			else
				MainActivity.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						hideAll();
					}});
		}
		
		cleaned = true;
	}
	
	private void show()
	{
		if (MainActivity.settings.app.show_channel_name)
			osdView.setVisibility(View.VISIBLE);
		thumbnail_view.show();
        updateChannelInfoThreadsafe();
		
		setEnabled(true);
		setClickable(true);
	}
	
	private void hideImage()
	{
		thumbnail_view.hide();
	}

	private void hideAll()
	{
		osdView.setVisibility(View.INVISIBLE);
		thumbnail_view.hide();
		
		setEnabled(false);
		setClickable(false);
	}

	public void updateChannelInfoThreadsafe()
	{
		// Overlay text is left untouched while channel names are turned off.
		if (!MainActivity.settings.app.show_channel_name)
			return;

		if (MainActivity.isMainThread())
			updateChannelInfo();
		else
			MainActivity.runOnMainThread(new Runnable() {
				@Override
			public void run() {
				updateChannelInfo(); }
			});
	}

	private Server getServer()
	{
		return MainActivity.settings.getStrongServer(channel_id);
	}

	public void setKeepAspectRatio(boolean keepAspectRatio) {
		this.keepAspectRatio = keepAspectRatio;
		thumbnail_view.setKeepAspectRatio(keepAspectRatio);
	}
}
