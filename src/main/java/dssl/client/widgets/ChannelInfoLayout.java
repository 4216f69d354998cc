/*
 * A LinearLayout subclass whose constructors only pass their arguments to the superclass; show,
 * hide and updateChannelInfo have empty bodies, so calling them has no effect.
 */
package dssl.client.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import dssl.client.restful.ChannelId;

public class ChannelInfoLayout extends LinearLayout {
	private String[] channel_info_text 			  = null;
	private TextView channel_name_textview        = null;
	private TextView channel_server_textview 	  = null;
	private TextView channel_osd_textview 		  = null;
	private int      channel_info_text_color ;
	
	public ChannelInfoLayout(Context context) {
		super(context);
	}

	public ChannelInfoLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * TargetApi marks this constructor for API 11 and above, matching the superclass
	 * three-argument constructor.
	 */
	@TargetApi(11)
	public ChannelInfoLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * The four-argument LinearLayout constructor exists only from API 21, so callers must check
	 * the platform level first.
	 */
	@TargetApi(21)
	public ChannelInfoLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public void show()
	{
	}

	public void hide()
	{
	}

	public void updateChannelInfo(ChannelId channel_id)
	{
	}
}
