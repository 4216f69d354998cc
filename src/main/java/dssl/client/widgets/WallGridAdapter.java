/*
 * Turns an in-memory list of channel ids into rows of a MatrixCursor that this CursorAdapter binds
 * to CoverFlowChannel views. Event-bus handlers add or drop ids as channels are created, updated,
 * deleted or a server session fails, and the finish events of enumeration and scanning call
 * updateWithAllFilters. That call filters the sorted list by preset and search query off the main
 * thread, then swaps the new cursor in on the main thread and notifies the ChannelPreviewListener.
 * resume subscribes and prunes ids no longer in settings; suspend shuts the listener down and
 * unsubscribes. channel_ids and channels_sorted are shared across threads and guarded by
 * channel_ids_lock.
 */
package dssl.client.widgets;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.cursoradapter.widget.CursorAdapter;

import dssl.client.MainActivity;
import dssl.client.eventbus.EventFilter;
import dssl.client.eventbus.Subscribe;
import dssl.client.events.CloudShutdownEvent;
import dssl.client.events.EnumerateChannels;
import dssl.client.events.EnumerateCloudCameras;
import dssl.client.events.ScanningChannelsEvent;
import dssl.client.events.SessionAvailableEvent;
import dssl.client.events.SubscriptionWindow;
import dssl.client.events.UpdateChannelsEvent;
import dssl.client.restful.Channel;
import dssl.client.restful.ChannelId;
import dssl.client.restful.LostChannel;
import dssl.client.restful.Server;
import dssl.client.screens.ScreenWall;
import dssl.client.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

import timber.log.Timber;

public class WallGridAdapter extends CursorAdapter {
	/**
	 * Position of the "search_suggest_shortcut" column, which holds the channel id string in each
	 * row built by convertChannelInfosToCursor.
	 */
	private static final int COLUMN_CHANNEL_ID_INDEX = 1;

	/**
	 * Row layout: "_id" gets the channel's position in the preset-filtered list, the second column
	 * the channel id, the third the two-line display name.
	 */
	private static final String COLUMNS[] = { "_id", "search_suggest_shortcut",
		"suggest_intent_query" };
	/**
	 * Read by copyOfChannelWithinPreset on every refresh; ALL lets every non-null id through.
	 */
	private ScreenWall.FilterAction filter_action = ScreenWall.FilterAction.ALL;
	private boolean subscribed = false;
	
	private static final StringUtils.NumberAwareComparator comparator = new StringUtils.NumberAwareComparator();
	/**
	 * Once true, addChannelThumbnailToWall inserts new ids at their sorted place instead of
	 * appending, so the list stays ordered without re-sorting; clearChannels resets it.
	 */
	private boolean channels_sorted = false;
	private final Object channel_ids_lock = new Object();
	private LinkedList<ChannelId> channel_ids;
	
	private ChannelPreviewListener preview_listener;
	/**
	 * Starts true so the first resume call subscribes.
	 */
	private boolean suspended = true;
	/**
	 * Set to 0 by onSelectChannel when the chosen id is in the list; nothing else here writes it.
	 */
	public int ensure_visible_position;

	public void setPreviewListener(ChannelPreviewListener preview_listener) {
        this.preview_listener = preview_listener;
    }

    public void notifyCursorChanged() {
		if (preview_listener != null) {
			preview_listener.onCursorChanged();
		}
	}

    public interface ChannelPreviewListener {
		void onAddedChannel();
		void onLoadingStarted();
		void onLoadingCompleted();
		void onBindPreview(CoverFlowChannel preview);
		void onCursorChanged();
		void shutdown();
	}

	private static class StrMatrixCursor extends MatrixCursor {
		public StrMatrixCursor() {
			super(COLUMNS);
		}
	}

	/**
	 * Starts with an empty cursor; NOT_SETTED keeps the default ALL and skips the refresh that
	 * setFilterAction would trigger.
	 */
	public static WallGridAdapter makeAdapter(ScreenWall.FilterAction filter) {
		StrMatrixCursor cursor = new StrMatrixCursor();
		WallGridAdapter adapter = new WallGridAdapter(MainActivity.context, cursor);
		if (filter != ScreenWall.FilterAction.NOT_SETTED) {
			adapter.setFilterAction(filter);
		}
		return adapter;
	}

	public void setFilterAction(ScreenWall.FilterAction filter) {
		filter_action = filter;
		updateWithAllFilters();
    }
	
	public ScreenWall.FilterAction getFilterAction() {
		return filter_action;
	}

	public WallGridAdapter(Context context, Cursor cursor) {
		this(context, cursor, true);
	}

	public WallGridAdapter(Context context, Cursor cursor, boolean autoRequery) {
		super(context, cursor, autoRequery);
		channel_ids = new LinkedList<ChannelId>();
	}

	/**
	 * index is the channel's position in the preset-filtered list, not in the search results.
	 */
	private static final class ChannelInfo {
		public final int index;
		public final ChannelId channelId;
		public final String name;
		
		public ChannelInfo(int index, ChannelId channelId, String name) {
			this.index = index;
			this.channelId = channelId;
			this.name = name;
		}
	}
	
	/**
	 * Orders nulls first, then cloud-camera ids before the rest, then by server name with digits
	 * removed, then by a channel key. Ids whose server is missing from settings sort before those
	 * with one.
	 */
	private int channelsCompare(ChannelId channel_id1, ChannelId channel_id2) {
		if (channel_id1 == null || (channel_id1.fromCloudCamera && !channel_id2.fromCloudCamera)) {
			return -1;
		}
		else if (channel_id2 == null || (channel_id2.fromCloudCamera && !channel_id1.fromCloudCamera)) {
			return 1;
		}
		else {
			Server group_server1 = MainActivity.settings.getStrongServer(channel_id1);
			Server group_server2 = MainActivity.settings.getStrongServer(channel_id2);
			if (group_server1 == null) {
				return group_server2 == null ? 0 : -1;
			}
			if (group_server2 == null) {
				return 1;
			}
			// Stripping digits makes servers such as "Office1" and "Office2" compare equal as
			// "Office", so their channels are ordered together by the channel key below.
			String group_name1 = group_server1.name.replaceAll("[0-9]", "");
			String group_name2 = group_server2.name.replaceAll("[0-9]", "");
			int group_compare = comparator.compare(group_name1, group_name2);
			if (group_compare != 0) {
				return group_compare;
			}

			String[] channel_info1 = Channel.getChannelInfo(channel_id1);
			String[] channel_info2 = Channel.getChannelInfo(channel_id2);
			// Key is field 3 without digits, then fields 0 and 1, joined by newlines, compared by
			// the number-aware comparator.
			String channel_name1 = channel_info1[3].replaceAll("[0-9]", "") + "\n" + channel_info1[0] + "\n" + channel_info1[1];
			String channel_name2 = channel_info2[3].replaceAll("[0-9]", "") + "\n" + channel_info2[0] + "\n" + channel_info2[1];
			
			int channel_compare = comparator.compare(channel_name1, channel_name2);
			if (channel_compare != 0)
				return channel_compare;
		}
		return 0;
	}
	
	/**
	 * Sorts only once per clear; later additions keep the order by insertion in
	 * addChannelThumbnailToWall.
	 */
	private void channelsSort() {
		synchronized (channel_ids_lock) {
			if (channels_sorted) {
				return;
			}
			Collections.sort(channel_ids, new Comparator<ChannelId>() {
				@Override
				public int compare(ChannelId channel_id1, ChannelId channel_id2) {
					return channelsCompare(channel_id1, channel_id2);
				}
			});
			channels_sorted = true;
		}
	}	

	private StrMatrixCursor convertChannelInfosToCursor(List<ChannelInfo> channelInfos) {
		StrMatrixCursor cursor = new StrMatrixCursor();
		for (ChannelInfo info : channelInfos) {
			cursor.addRow(new String[] {
				String.valueOf(info.index),
				info.channelId.getId(),
				info.name });
		}
		return cursor;
	}
	
	/**
	 * Case-insensitive substring match on "field0\nfield1" in the default locale; a null or empty
	 * filter keeps every id. With preset ids A, B, C where only B matches, the single row gets
	 * index 1.
	 */
	private List<ChannelInfo> getFilteredChannelInfos(String filter) {
		List<ChannelInfo> channelInfos = new ArrayList<ChannelInfo>();
		
		channelsSort();
		
		int channel_index = -1;
		// Works on a copy so the lock is not held while channel info is looked up.
		LinkedList<ChannelId> channel_ids = copyOfChannelWithinPreset();
		for (ChannelId channel_id : channel_ids) {
			++channel_index;
			if (channel_id == null) {
				continue;
			}
			String[] channel_info = Channel.getChannelInfo(channel_id);
			String channel_name = String.format("%s\n%s", channel_info[0], channel_info[1]);
			Locale locale = Locale.getDefault();
			if (TextUtils.isEmpty(filter) || channel_name.toLowerCase(locale).contains(filter.toLowerCase(locale))) {
				channelInfos.add(new ChannelInfo(channel_index, channel_id, channel_name));
			}
		}
		return channelInfos;
	}
	
	/**
	 * Applies the preset filter under the lock: REGISTRATORS drops cloud-camera ids, CLOUD keeps
	 * only them, FAVOURITES keeps only ids Channel.isFavourite accepts.
	 */
	private LinkedList<ChannelId> copyOfChannelWithinPreset() {
		LinkedList<ChannelId> channel_ids_copy = new LinkedList<ChannelId>();
		synchronized (channel_ids_lock) {
			for (ChannelId channel_id : channel_ids) {
				if (channel_id == null) {
					continue;
				}
				if (	this.filter_action == ScreenWall.FilterAction.REGISTRATORS &&
					channel_id.fromCloudCamera) {
					continue;
				}
				if (this.filter_action == ScreenWall.FilterAction.CLOUD &&
					!channel_id.fromCloudCamera) {
					continue;
				}
				if (this.filter_action == ScreenWall.FilterAction.FAVOURITES &&
					!Channel.isFavourite(channel_id)) {
					continue;
				}
				channel_ids_copy.add(channel_id);
			}
		}
		return channel_ids_copy;
	}
	
	/**
	 * Exposes CursorAdapter's mDataValid flag.
	 */
	public boolean isValid() {
		return this.mDataValid;
	}
	
	public boolean hasChannels() {
		synchronized (channel_ids_lock) {
			return channel_ids.size() > 0;
		}
	}
	
	/**
	 * Reads channelInfos from the last refresh, so it is empty until the first update pass has
	 * run.
	 */
	public List<ChannelId> getFilteredChannelIds() {
		List<ChannelId> channel_ids = new ArrayList<ChannelId>();
		for (ChannelInfo channelInfo : channelInfos) {
			channel_ids.add(channelInfo.channelId);
		}
		return channel_ids;
	}
	
	/**
	 * Linear scan of the current cursor comparing the id column; returns the row position, or -1
	 * for a null id, an empty cursor or no match. Leaves the cursor moved.
	 */
	public int cursorIndexByChannelId(String channel_id) {
		if (channel_id == null) {
			return -1;
		}
		
		int index = 0;
		StrMatrixCursor cursor = (StrMatrixCursor) this.getCursor();
		if (cursor.getCount() == 0) {
			return -1;
		}
		
		cursor.moveToFirst();
		do {
			String other_channel_id = cursor.getString(COLUMN_CHANNEL_ID_INDEX);
			if (other_channel_id != null && other_channel_id.contentEquals(channel_id)) {
				return index;
			}
			++index;
		}
		while (cursor.moveToNext());
		return -1;
	}

	public void onSelectChannel(CoverFlowChannel selected_channel_preview) {
        onSelectChannel(selected_channel_preview.channel_id);
    }

    /**
     * Relies on ChannelId equality in contains; ids outside the list leave ensure_visible_position
     * unchanged.
     */
    public void onSelectChannel(ChannelId channel_id) {
		synchronized (channel_ids_lock) {
			if (channel_ids.contains(channel_id)) {
				ensure_visible_position = 0;
			}
		}
	}

	/**
	 * Repeated calls do nothing until suspend. Stale ids are pruned on a background thread after
	 * subscribing, and the wall is refreshed then.
	 */
	public void resume() {
		if (!suspended) {
			return;
		}
		suspended = false;
		subscribeToChannels();

		MainActivity.runOnBackgroundThread(new Runnable() {
			@Override
			public void run() {
				ensureDeletedChannels();
				updateWithAllFilters();
			}
		});
	}

	/**
	 * Snapshots under the lock and compares outside it, so the lock is not held while settings are
	 * read. Only channel_ids changes here; resume refreshes the cursor afterwards.
	 */
	private void ensureDeletedChannels() {
		List<Channel> settings_all_channels = MainActivity.settings.getAllChannels();
		List<ChannelId> actual_channel_ids = new ArrayList<ChannelId>();
		for (Channel channel : settings_all_channels) {
			actual_channel_ids.add(channel.id);
		}

		List<ChannelId> delete_channel_ids;
		synchronized (channel_ids_lock) {
			delete_channel_ids = new ArrayList<ChannelId>(channel_ids);
		}
		// Whatever remains after removing ids still in settings is stale; removeAll relies on
		// ChannelId equality.
		delete_channel_ids.removeAll(actual_channel_ids);

		for (ChannelId channel_id : delete_channel_ids) {
			removeChannelThumbnailFromWall(channel_id);
		}
	}

	/**
	 * Listener shutdown comes before unsubscribing. channel_ids is kept, which is why resume
	 * prunes stale ids.
	 */
	public void suspend() {
		if (preview_listener != null) {
			preview_listener.shutdown();
		}
		unsubscribeFromChannels();
		suspended = true;
	}
	
	/**
	 * Only empties the list; the cursor keeps its rows until the next updateWithAllFilters.
	 */
	public void clearChannels() {
		synchronized (channel_ids_lock) {
			channel_ids.clear();
			channels_sorted = false;
		}
	}
	
	@Override
	public int getViewTypeCount() {
		return 1;
	}
	
	@Override
	public int getItemViewType(int i) {
		return 0;
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// The "-1" tag marks a view not yet bound; bindView replaces it with the cursor position.
		CoverFlowChannel channel_view = new CoverFlowChannel(context, null, false);
		channel_view.setTag("-1");

        Timber.d(getClass().getSimpleName(), "new CoverFlowChannel");

		return channel_view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		if (!(view instanceof CoverFlowChannel)) {
			Log.e(getClass().getSimpleName(), "Bind view " + view.getClass().getSimpleName() + " instead of CoverFlowChannel.");
			return;
		}
		CoverFlowChannel channel_view = (CoverFlowChannel)view;
		channel_view.setKeepAspectRatio(true);

		cursor.getColumnIndex("_id");
		int channel_enabled_cursor_index = cursor.getColumnIndex("search_suggest_shortcut");
		if (channel_enabled_cursor_index >= 0) {
			channel_view.setChannel(new ChannelId(cursor.getString(channel_enabled_cursor_index)));
			preview_listener.onBindPreview(channel_view);

            Timber.d(getClass().getSimpleName(), "bind " + channel_view.getTag() + " to " + cursor.getPosition());
            channel_view.setTag(cursor.getPosition());
		}
	}

	@Subscribe(tagged = Subscribe.Tags.Failed)
	public void onDisconnectFromServer(SessionAvailableEvent connect_event) {
		Server.Channels server_channels = MainActivity.settings.getServerChannels(connect_event.server.id);
		if (server_channels != null) {
			for (Map.Entry<String, Channel> channel_entry : server_channels.entrySet()) {
				Channel channel = channel_entry.getValue();
				removeChannelThumbnailFromWall(channel.id);
			}
		}
		updateWithAllFilters();
	}

	@Subscribe(tagged = Subscribe.Tags.Delete)
	public void onCloudCameraDelete(CloudShutdownEvent event) {
		Server.Channels server_channels = event.channels;
		if (server_channels != null) {
			for (Map.Entry<String, Channel> channel_entry : server_channels.entrySet()) {
				Channel channel = channel_entry.getValue();
				removeChannelThumbnailFromWall(channel.id);
			}
		}
	}

	@Subscribe(tagged = Subscribe.Tags.Finish)
	public void onCloudShutdown(CloudShutdownEvent event) {
		updateWithAllFilters();
	}

	@Subscribe( tagged = { Subscribe.Tags.Restarting, Subscribe.Tags.Finish } )
	public void onFinishUpdateChannels(ScanningChannelsEvent event) {
		updateWithAllFilters();
	}

	@Subscribe( tagged = { Subscribe.Tags.Finish, Subscribe.Tags.Complete } )
	public void onFinishEnumerateCloudCameras(EnumerateCloudCameras event) {
		updateWithAllFilters();
	}

	@Subscribe( tagged = { Subscribe.Tags.Finish } )
	public void onFinishEnumerateChannels(EnumerateChannels event) {
		updateWithAllFilters();
	}

	@Subscribe(tagged = { Subscribe.Tags.Complete } )
	public void onFinishUpdateRegistratorChannels(UpdateChannelsEvent event) {
		updateWithAllFilters();
	}

	@EventFilter
	public boolean onlyLiveChannels(Channel channel) {
	    return channel.isMainStreamAvailable() || channel.isSubStreamAvailable();
    }
	
	@Subscribe( tagged = { Subscribe.Tags.Produced, Subscribe.Tags.Create } )
	public void onCreateChannel(Channel channel) {
		addChannelThumbnailToWall(channel);
	}
	
	@Subscribe( tagged = { Subscribe.Tags.Update } )
	public void onUpdateChannel(Channel channel) {
		if (onlyLiveChannels(channel)) {
			addChannelThumbnailToWall(channel);
		}
	}
	
	@Subscribe( tagged = { Subscribe.Tags.Delete } )
	public void onRemoveChannel(Channel channel) {
		removeChannelThumbnailFromWall(channel.id);
	}

	/**
	 * Only tells the listener that loading started; needs preview_listener set.
	 */
	public void tryToUpdateWall() {
		preview_listener.onLoadingStarted();
	}
	
	/**
	 * The subscribed flag makes repeated calls no-ops. Channel enumeration excludes disabled,
	 * offline and CCM servers. preview_listener must be set, since onLoadingStarted is called
	 * first.
	 */
	private void subscribeToChannels() {
		if (!subscribed) {
			subscribed = true;
			EnumerateChannels.Params channels_params = new EnumerateChannels.Params();
			channels_params.allowFromDisabledServers = false;
			channels_params.allowFromOfflineServers = false;
			channels_params.allowFromCcmServers = false;
			preview_listener.onLoadingStarted();
			SubscriptionWindow.getRegistratorSubscription().subscribe(this);
			SubscriptionWindow.getCloudSubscription().subscribe(this);
			SubscriptionWindow.getChannelSubscription().enumerateWithParams(channels_params).subscribe(this);
			SubscriptionWindow.getChannelsScannerSubscription().subscribe(this);
		}
	}
	
	private void unsubscribeFromChannels() {
		if (subscribed) {
			subscribed = false;

            SubscriptionWindow.getRegistratorSubscription().unsubscribe(this);
            SubscriptionWindow.getCloudSubscription().unsubscribe(this);
            SubscriptionWindow.getChannelSubscription().unsubscribe(this);
            SubscriptionWindow.getChannelsScannerSubscription().unsubscribe(this);
		}
	}
	
	/**
	 * Skips LostChannel instances and cloud channels whose server is not added in settings. The
	 * list change runs off the main thread; duplicates return before onAddedChannel, so the
	 * listener hears only real additions.
	 */
	private void addChannelThumbnailToWall(final Channel channel) {
		if (	channel instanceof LostChannel ||
			(channel.id.fromCloudTrassir && !MainActivity.settings.isCloudTrassirAdded(channel.id.server))) {
			return;
		}

		Runnable sortAndUpdate = new Runnable() {
			@Override
			public void run() {
				synchronized (channel_ids_lock) {
					if (channel_ids.contains(channel.id)) {
						return;
					}
					if (!channels_sorted) {
						channel_ids.add(channel.id);
					}
					else {
						// Insert at the sorted position to keep the list ordered
						ListIterator<ChannelId> insert_iterator = channel_ids.listIterator();
						while (insert_iterator.hasNext()) {
							ChannelId current_channel_id = insert_iterator.next();
							int compare_result = channelsCompare(channel.id, current_channel_id);
							// Stops at the first id not ordered before the new one and steps back
							// so add inserts before it. With [a, c] and new b, b lands between a
							// and c; equal ids go before existing ones; if none stops the loop, it
							// appends.
							if (compare_result <= 0) {
								insert_iterator.previous();
								break;
							}
						}
						insert_iterator.add(channel.id);
					}
                }
				preview_listener.onAddedChannel();
			}
		};

		if (MainActivity.isMainThread()) {
			MainActivity.runOnBackgroundThread(sortAndUpdate);
		} else {
			sortAndUpdate.run();
		}
	}

	/**
	 * Built on the background thread with the new cursor, then posted so swapCursor and the
	 * listener call happen on the main thread.
	 */
	private class SetCursorToAdapterOnMainThread implements Runnable {
		MatrixCursor cursor;

		@Override
		public void run() {
			swapCursor(cursor);
			if (preview_listener != null) {
				preview_listener.onCursorChanged();
			}
		}
	}

	/**
	 * Written by the update runnable and read by getFilteredChannelIds; the two are not
	 * synchronised.
	 */
	private List<ChannelInfo> channelInfos = Collections.emptyList();

	/**
	 * Changes only the list; callers trigger updateWithAllFilters when the cursor must follow.
	 */
	public void removeChannelThumbnailFromWall(ChannelId channel_id_to_remove) {
		synchronized (channel_ids_lock) {
			channel_ids.remove(channel_id_to_remove);
        }
	}

	public void updateWithAllFilters() {
		// No settings yet means channel info and servers cannot be looked up, so no refresh is
		// attempted.
		if (MainActivity.settings == null) {
			return;
		}

		Runnable update_wall_runnable = new Runnable() {
			@Override
			public void run() {
				SetCursorToAdapterOnMainThread runnable = new SetCursorToAdapterOnMainThread();
				// Uses the current search query from screen_history, so the cursor reflects both
				// the preset and the search box.
				channelInfos = getFilteredChannelInfos(MainActivity.screen_history.search_query);
				runnable.cursor = convertChannelInfosToCursor(channelInfos);
				MainActivity.runOnMainThread(runnable);
			}
		};

		// Main-thread callers are offloaded; background callers run the filter inline before
		// posting the cursor swap.
		if (MainActivity.isMainThread()) {
			MainActivity.runOnBackgroundThread(update_wall_runnable);
		} else {
			update_wall_runnable.run();
		}
	}
}
