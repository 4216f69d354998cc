/*
 * Holds screen state that outlives switching between screens: search filter and query, the last
 * server shown, the wall channel, per-key archive states, the review template and fullscreen
 * index, the wall pager state and the setup headers position. The fields are public and read and
 * written in place. resetAll and resetChannels clear fixed subsets of them.
 */
package dssl.client.screens;

import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.SparseArray;

import dssl.client.MainActivity;
import dssl.client.screens.archive.ScreenArchive;

import java.util.HashMap;

public class SwitchScreenHistory
{
	private enum ResetMode {ALL, CHANNELS}
	
	//search fragment state
	public ScreenWall.FilterAction filter_action = ScreenWall.FilterAction.NOT_SETTED;
	public String                  search_query  = null;

	public int    last_showing_server_id = -1;
	public String wall_current_channel_id = null;

	/**
	 * Never created here, so it stays null until something else assigns it.
	 */
	public HashMap<String, Long> archServerTime;
	
	public boolean show_application_settings = false;
	public final SparseArray<ScreenArchive.State> archiveStates = new SparseArray<>(2);
	/**
	 * Read once from default shared preferences when the object is built, giving -1 if the key is
	 * missing. MainActivity.context must be set by then.
	 */
	public int reviewTemplateId = PreferenceManager
			.getDefaultSharedPreferences(MainActivity.context)
			.getInt("preference_key_current_template_id", -1);
	public int                  reviewFullscreenIndex = -1;
	public ScreenVideoPager.State wallVideoPagerState = null;
	public int                  setupHeadersPosition  = 0;

	public boolean searchQueryIsEmpty(){
		return TextUtils.isEmpty(search_query);
	}
	
	public SwitchScreenHistory() {
	}
	
	private void reset(ResetMode mode) {
		// ALL has no break and falls through into CHANNELS, so resetAll clears everything
		// resetChannels clears plus the server id, the settings flag and the headers position.
		// Neither mode touches the search fields, wall_current_channel_id or archServerTime.
		switch (mode) {
		case ALL:
			last_showing_server_id = -1;
			show_application_settings = false;
			setupHeadersPosition = 0;
		case CHANNELS:
			archiveStates.clear();
			reviewTemplateId = -1;
			reviewFullscreenIndex = -1;
			wallVideoPagerState = null;
		}
	}
	
	public void resetAll(){
		reset(ResetMode.ALL);
	}
	
	public void resetChannels(){
		reset(ResetMode.CHANNELS);
	}
}
