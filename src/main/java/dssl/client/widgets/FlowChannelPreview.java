/*
 * Card for one channel that shows a thumbnail, the channel name, an optional tariff line and an
 * icon for the channel's kind. The constructor finds the channel's server, marks the id as coming
 * from CloudTrassir or not, and chooses the icon. The name and tariff come from
 * MainActivity.settings through getChannel. setChannel swaps the id, refreshes the name on the
 * main thread through updateName and retargets the thumbnail. A click opens the wall screen on
 * this channel.
 */
package dssl.client.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.restful.Channel;
import dssl.client.restful.ChannelId;
import dssl.client.restful.Cloud;
import dssl.client.restful.CloudTrassir;
import dssl.client.restful.Server;
import dssl.client.screens.ScreenVideoPager;
import dssl.client.screens.SwitchScreenHistory;

public class FlowChannelPreview extends RelativeLayout implements View.OnClickListener {
	
	private ThumbnailView thumbnail_view = null;
	public ChannelId channel_id = null;
	
	private TextView channel_info_textview = null;
	private TextView channel_info_tariff = null;

	public FlowChannelPreview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
	}

	public FlowChannelPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Cloud camera ids resolve to the Cloud singleton, and others are looked up in the settings.
	 * The result sets fromCloudTrassir on the passed id.
	 */
	public FlowChannelPreview(Context context, ChannelId id) {
		super(context);
		channel_id = id;

		Server server;
		if(channel_id != null && channel_id.fromCloudCamera == true) {
			server = Cloud.getInstance();
		} else {
			server = MainActivity.settings.getStrongServer(channel_id);
		}
		if(server != null && channel_id != null) {
			channel_id.fromCloudTrassir = server instanceof CloudTrassir;
		}

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.video_channel_preview, this);
		
		thumbnail_view = (ThumbnailView) findViewById(com.trassir.android.client.cn.R.id.channel_thumbnail);
		thumbnail_view.setChannel(channel_id);
		channel_info_textview = (TextView)findViewById(com.trassir.android.client.cn.R.id.text_channel_name);
		channel_info_tariff = (TextView)findViewById(com.trassir.android.client.cn.R.id.text_server_name);
		updateChannelName();

		ImageView icon = (ImageView)findViewById(com.trassir.android.client.cn.R.id.image_channel_icon);
		// Icon order: cloud camera (merged or single), then remote, then no server found (plain
		// camera), then a CloudTrassir or ordinary server.
		if((icon != null) && (channel_id != null)) {
			if(channel_id.fromCloudCamera == true) {
				if(channel_id.isMerged == true) {
					icon.setImageResource(R.drawable.ic_merged);
				} else {
					icon.setImageResource(R.drawable.ic_cloud_channel);
				}
			} else if(channel_id.isRemote()) {
				icon.setImageResource(R.drawable.ic_remote);
			} else if(server == null) {
				icon.setImageResource(R.drawable.video_channel_camera);
			} else {
				if(channel_id.fromCloudTrassir == true) {
					icon.setImageResource(R.drawable.ic_cloud_registrator);
				} else {
					icon.setImageResource(R.drawable.ic_registrator);
				}
			}
		}
		
		setBackgroundResource(R.drawable.video_preview_background);
		setOnClickListener(this);
	}
	
	/**
	 * With no channel found, the name and tariff views keep their current content.
	 */
	private void updateChannelName() {
		Channel channel = getChannel();
		if(channel != null) {
			channel_info_textview.setText(channel.name);

            // The tariff line is shown only for a non-empty tariff, formatted into the
            // cloud_camera_tariff string, and is hidden otherwise.
            if((channel.tariff != null) && (channel.tariff.length() > 0)) {
                channel_info_tariff.setVisibility(View.VISIBLE);
                channel_info_tariff.setText(String.format((MainActivity.context.getString(R.string.cloud_camera_tariff)), channel.tariff));
            } else {
                channel_info_tariff.setVisibility(View.GONE);
            }
		}
	}
	
	public Channel getChannel() {
		return MainActivity.settings.getChannel(channel_id);
	}




	/**
	 * The flags compare against the old id, so they must be computed before channel_id is
	 * overwritten. Going from null to an id sets both was_set and id_changed, so updateName runs
	 * twice in that case.
	 */
	public void setChannel(ChannelId id) {
        boolean was_reset = (id == null) && (this.channel_id != null);
        boolean was_set = (id != null) && (this.channel_id == null);
        boolean id_changed = (id != null) && (!id.equals(this.channel_id));
		
		if(was_set)
			updateName();
		
		channel_id = id;

        if (was_reset)  // При сбросе канала обновляем отображаемое имя
            updateName();

        if (id_changed)
			updateName();
		
		thumbnail_view.setChannel(id);
	}

	/**
	 * Does nothing while show_channel_name is off. Otherwise the views are touched only on the
	 * main thread, posting there when called from another thread.
	 */
	public void updateName() {
		if (!MainActivity.settings.app.show_channel_name) return;
		
		if(MainActivity.isMainThread())
			updateChannelName();
		else
			MainActivity.runOnMainThread(new Runnable() {
				
				@Override
				public void run() {
					updateChannelName();
				}
			});
	}

	/**
	 * Points the wall pager state at this channel and removes the entry at 0 in archiveStates
	 * before the wall screen is shown.
	 */
	@Override
	public void onClick(View v) {
        SwitchScreenHistory history = MainActivity.screen_history;
        history.wallVideoPagerState = new ScreenVideoPager.State(channel_id);
        history.archiveStates.delete(0);
        ((MainActivity) MainActivity.context).showWallScreen();
	}
}
