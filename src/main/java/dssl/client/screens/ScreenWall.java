/*
 * Shows a grid of channel previews from a WallGridAdapter in a WallGridView, with a search field
 * and a fast-filter spinner in the action bar, and puts an empty-wall message over the grid when
 * nothing can be shown. The inner preview listener tracks loading. When loading starts it arms a
 * 5-second fallback timer, which re-filters and then arms a 10-second timer that forces the
 * connection-error alert. It also starts a handler loop that polls cloud and server status.
 * Channel additions and cursor changes cancel or re-arm that work. Search text goes through a
 * PublishSubject, debounced on the main thread, into MainActivity.screen_history, which also keeps
 * the filter, query and open channel across leaving and recreating the screen.
 */
package dssl.client.screens;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.eventbus.Subscribe;
import dssl.client.eventbus.UiThread;
import dssl.client.events.SubscriptionWindow;
import dssl.client.extensions.ConfigurationUtils;
import dssl.client.restful.ChannelId;
import dssl.client.restful.Cloud;
import dssl.client.screens.archive.ScreenArchive;
import dssl.client.util.ResourceUtils;
import dssl.client.widgets.CoverFlowChannel;
import dssl.client.widgets.FastFilterSpinnerAdapter;
import dssl.client.widgets.WallGridAdapter;
import dssl.client.widgets.WallGridView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class ScreenWall extends Screen implements View.OnClickListener, SearchView.OnQueryTextListener, SearchView.OnCloseListener {
	/**
	 * Used both as the search debounce window and as the first delay of the status-poll loop in
	 * onLoadingStarted.
	 */
	private static final long DEBOUNCE_TIMEOUT_MS = 200;

	/**
	 * Sentinel for "no spinner position chosen yet"; setSpinnerCurrentSelection ignores it, so the
	 * spinner keeps the position setFilter derived from the stored filter.
	 */
	private static final int EMPTY_SPINNER_SELECTION = -5;

	private WallGridView wallGridView = null;

	private RelativeLayout emptyWallMessageLayout = null;
	private TextView stillWorkingMessage = null;
	private TextView emptyWallMessageText = null;
	private TextView emptyWallTitle = null;
	private ImageView emptyWallImage = null;
	private WallGridAdapter wallGridAdapter = null;

	private SearchView searchView = null;

	private Spinner spinner = null;

	/**
	 * Raised when the spinner filter or search query changes, so onCursorChanged can show the
	 * inapplicable-filter alert once for the resulting empty grid; it is cleared after that alert.
	 */
	private boolean filterActionChanged = false;

	/**
	 * Last spinner position picked by the user, re-applied each time the options menu is rebuilt.
	 */
	private int currentSelectedItem = EMPTY_SPINNER_SELECTION;

	/**
	 * Carries every search text change; values only reach updateWithQuery while
	 * searchSubscription, created in onClick, is alive.
	 */
	private final Subject<String> searchQueryUpdates = PublishSubject.create();

	private Disposable searchSubscription = null;

	/**
	 * Receives loading callbacks from the adapter and keeps the progress bar, fallback timers and
	 * empty-wall alerts in step with them; one instance is attached when makeCoverFlowAdapter
	 * creates a new adapter.
	 */
	class ScreenWallAdapterPreviewListener implements WallGridAdapter.ChannelPreviewListener {
		/**
		 * Holds either the 5-second fallback timer from onLoadingStarted or the 1-second timer
		 * from onAddedChannel, never both. java.util.Timer tasks run on their own thread, so each
		 * task hops to MainActivity's background or main thread before touching the adapter or
		 * views.
		 */
		private java.util.Timer loading_wait_timeout = null;
		/**
		 * Stays false while a first load is in progress; onCursorChanged restores the saved
		 * channel selection only in that window.
		 */
		private boolean loadingCompleted = true;
		private java.util.Timer loading_long_wait_timeout = null;

		private Handler isWorkDonePeriodicTask = null;
		/**
		 * Reposts itself every 500 ms until showConnectionsDisabledAlert shows an alert, then ends
		 * loading. The null check stops reposting once shutdown or another path has cleared the
		 * handler.
		 */
		private Runnable isWorkDoneLooper = new Runnable() {
			@Override
			public void run() {
				if(!showConnectionsDisabledAlert()) {
					if(isWorkDonePeriodicTask != null)
						isWorkDonePeriodicTask.postDelayed(isWorkDoneLooper, 500);
				} else {
					onLoadingCompleted();
				}
			}
		};

		private ScreenWallAdapterPreviewListener() {
		}

		/**
		 * Unlike cancelTimers, this also stops the status-poll loop.
		 */
		@Override
		public void shutdown() {
			if(loading_wait_timeout != null){
				loading_wait_timeout.cancel();
				loading_wait_timeout = null;
			}

			if(loading_long_wait_timeout != null){
				loading_long_wait_timeout.cancel();
				loading_long_wait_timeout = null;
			}

			if(isWorkDonePeriodicTask != null){
				isWorkDonePeriodicTask.removeCallbacks(isWorkDoneLooper);
				isWorkDonePeriodicTask = null;
			}

			loadingCompleted = true;
		}

		/**
		 * Leaves the status-poll loop running, so a later no-cameras or connection-error state can
		 * still be reported.
		 */
		void cancelTimers(){
			loadingCompleted = true;
			if(loading_wait_timeout != null){
				loading_wait_timeout.cancel();
				loading_wait_timeout = null;
			}

			if(loading_long_wait_timeout != null){
				loading_long_wait_timeout.cancel();
				loading_long_wait_timeout = null;
			}
		}

		@Override
		public void onBindPreview(CoverFlowChannel view) {
			view.setOnClickListener(video_click_listener);
		}

		@Override
		public void onAddedChannel() {
			try{
				if(loading_wait_timeout != null){
					Timer t = loading_wait_timeout;
					loading_wait_timeout = null;

					t.cancel();
					t.purge();
				}

				if(loading_long_wait_timeout != null){
					Timer t = loading_long_wait_timeout;
					loading_long_wait_timeout = null;

					t.cancel();
					t.purge();
				}

				if(isWorkDonePeriodicTask != null){
					isWorkDonePeriodicTask.removeCallbacks(isWorkDoneLooper);
					isWorkDonePeriodicTask = null;
				}

				Timer mainTimer = new Timer("WallChanged");

				mainTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						if(wallGridAdapter == null)
							return;

						Timber.d("wait change timeout, count " + wallGridAdapter.getCount());

						// The refilter runs off the main thread; completion is posted back to the
						// main thread with a 100 ms delay.
						MainActivity.runOnBackgroundThread(new Runnable() {
							@Override
							public void run() {
								if(wallGridAdapter == null)
									return;

								wallGridAdapter.updateWithAllFilters();

								MainActivity.runOnMainThread(new Runnable() {
									@Override
									public void run() {
										onLoadingCompleted();
									}
								}, 100);
							}
						});
					}
				}, 1000);

				loading_wait_timeout = mainTimer;
			} catch(Exception e){}
		}

		@Override
		public void onLoadingStarted() {
			// A reload that starts with channels already present counts as complete, so
			// onCursorChanged will not jump the grid back to the saved channel.
			loadingCompleted = wallGridAdapter.hasChannels();

			Timber.d("onLoadingStarted");

			// Without a view the fragment is not showing, so loading is marked done and no timers
			// are armed.
			final View view = getView();
			if(view == null){
				loadingCompleted = true;
				return;
			}

			final ProgressBar wall_loading_bar = (ProgressBar)view.findViewById(R.id.loading_wall);

			final ScreenWallAdapterPreviewListener listener = this;

			// Waits 300 ms, then, if neither the bar nor an alert is visible, either fades the bar
			// in (grid still empty) or stops the timers and poll loop (grid already filled).
			// Handler() binds to the calling thread's looper.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (wall_loading_bar != null && wall_loading_bar.getVisibility() != View.VISIBLE && emptyWallMessageLayout.getVisibility() != View.VISIBLE) {
						if(wallGridAdapter != null && wallGridAdapter.getCount() > 0){
							listener.cancelTimers();
							if(isWorkDonePeriodicTask != null){
								isWorkDonePeriodicTask.removeCallbacks(isWorkDoneLooper);
								isWorkDonePeriodicTask = null;
							}
						} else {
							AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
							alphaAnimation.setDuration(300);
							wall_loading_bar.setVisibility(View.VISIBLE);
							alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) {
								}

								@Override
								public void onAnimationEnd(Animation animation) {
								}

								@Override
								public void onAnimationRepeat(Animation animation) {
								}
							});
							wall_loading_bar.startAnimation(alphaAnimation);
						}
					}
				}
			}, 300);

			//	таймер просто для обновления (фолбэк на тот случай, если плиткой не удалось ничего загрузить)
			if(loading_wait_timeout == null){
				// Created only when no timer is pending, so repeated starts do not stack timers.
				// The 1-second timer from onAddedChannel shares this field, so while it is pending
				// this fallback is not armed.
				Timer t = new Timer("WaitLoadingWall");
				t.schedule(new TimerTask() {
					@Override
					public void run() {
						// wallGridAdapter может быть уничтожен при возврате назад, до того, как
						// отработает этот таймер
						if(wallGridAdapter == null)
							return;

						Timber.d("wait timeout, count " + wallGridAdapter.getCount());

						// After the 5-second wait, the adapter is refiltered, then the 10-second
						// long timer is armed and the "still working" text is shown under the bar.
						MainActivity.runOnBackgroundThread(new Runnable() {
							@Override
							public void run() {
								if(wallGridAdapter != null)
									wallGridAdapter.updateWithAllFilters();

								MainActivity.runOnMainThread(new Runnable() {
									@Override
									public void run() {
										createLongTimer();
										prolongProgressBarWithText();
									}
								}, 100);
							}
						});
					}
				}, 5000);
				loading_wait_timeout = t;
			}

			// Started once per loading cycle: first check after 200 ms, then every 500 ms through
			// isWorkDoneLooper.
			if(isWorkDonePeriodicTask == null){
				isWorkDonePeriodicTask = new Handler();
				isWorkDonePeriodicTask.postDelayed(isWorkDoneLooper, DEBOUNCE_TIMEOUT_MS);
			}
		}

		/**
		 * Ten seconds after being armed, about 15 s after loading started, it shows the
		 * connection-error alert and ends loading, unless cancelTimers or onAddedChannel cancels
		 * it first. showWallAlert still keeps a grid whose cursor has rows.
		 */
		private void createLongTimer(){
			if(loading_long_wait_timeout == null){
				Timer t = new Timer("LongWaitLoadingWall");
				t.schedule(new TimerTask() {
					@Override
					public void run() {
						MainActivity.runOnMainThread(new Runnable() {
							@Override
							public void run() {
								showEverythingIsBadAlert();
								onLoadingCompleted();
							}
						});
					}
				}, 10000);

				loading_long_wait_timeout = t;
			}
		}
		@Override
		public void onCursorChanged() {
			if(getView() == null)
				return;

			Timber.d("onCursorChanged");

			// The selection is restored only during a first load, so later data changes do not
			// override where the user scrolled.
			if(!loadingCompleted) {
				if (MainActivity.screen_history.wall_current_channel_id != null) {
					wallGridView.setSelectionByChannelId(MainActivity.screen_history.wall_current_channel_id);
				}
			}

			if(wallGridAdapter.getCount() > 0) {
				dissmissWallAlert();
				cancelTimers();
				fadeOutProgressBar(getView());
			}
			else {
				showInternetMissingAlert();

				// The filter alert shows only when a user filter or query change emptied a grid
				// whose adapter does have channels, after loading has finished.
				if(filterActionChanged && loadingCompleted && wallGridAdapter.hasChannels()) {
					showFilterAlertIfNeeded();

					filterActionChanged = false;
				}
			}
		}

		@Override
		public void onLoadingCompleted() {
			loadingCompleted = true;

			final View view = getView();
			if(view == null)
				return;

			Timber.d("onLoadingComplete");

			ScreenWallAdapterPreviewListener.this.cancelTimers();

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					MainActivity.runOnMainThread(new Runnable() {
						@Override
						public void run() {
							showFilterAlertIfNeeded();
						}
					});
				}
			}, 200);

			fadeOutProgressBar(view);
		}
	}

	/**
	 * Reasons handed to showWallAlert, each chosen by one of the alert checks below.
	 */
	public enum ScreenWallCameraInaccessible{
		NO_CAMERAS,
		CONNECTION_ERROR,
		INAPPLICABLE_FILTER,
		INTERNET_MISSING,
		UNEXPECTED,
	}

	/**
	 * Stored in screen_history; setFilter maps any value without its own label, such as
	 * NOT_SETTED, to the "all" label.
	 */
	public enum FilterAction{
		ALL,
		CLOUD,
		REGISTRATORS,
		FAVOURITES,
		NOT_SETTED
	}

	/**
	 * Saves the tapped channel and the current filter into screen_history before opening the
	 * pager, so returning to the wall can reselect that channel under the same filter.
	 */
	private View.OnClickListener video_click_listener = view -> {
		Timber.i("ScreenWall.video_preview.click");

		if(!(view instanceof CoverFlowChannel))
			return;

		hideSoftKeyboard();

		ChannelId channel_id = ((CoverFlowChannel)view).channel_id;

		MainActivity.screen_history.wall_current_channel_id = channel_id.getId();
		MainActivity.screen_history.filter_action = wallGridAdapter.getFilterAction();

		videoFromPreview(channel_id);
	};

	/**
	 * Section 0 is also the key restoreState uses to look up a saved archive state.
	 */
	public ScreenWall() {
		screenSection = 0;
		setSectionId(R.layout.screen_wall);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		Timber.d( "onCreate" );
	}

    @Override
    public void onStart() {
		super.onStart();
        showPrimitiveAlerts();
    }

	@Override
	public void onResume() {
		resume();
		super.onResume();
	}

	@Override
	public void onPause() {
		suspend();
		super.onPause();
	}

	/**
	 * Ignores any state other than CONNECTED; on connect it clears the alert, asks the adapter to
	 * update and resumes it.
	 */
	@Subscribe(tagged = Subscribe.Tags.Create)
	@UiThread
	public void onNetworkConnected(NetworkInfo info) {
		if(info.getState() != NetworkInfo.State.CONNECTED)
			return;

		dissmissWallAlert();

		if(wallGridAdapter != null) {
			wallGridAdapter.tryToUpdateWall();
			wallGridAdapter.resume();
		}
	}

	/**
	 * A missing NetworkInfo is treated as a disconnect.
	 */
	@Subscribe(tagged = Subscribe.Tags.Finish)
	@UiThread
	public void onNetworkDisconnected(NetworkInfo info) {
		if(info == null || info.getState() == NetworkInfo.State.DISCONNECTED) {
			dissmissWallAlert();
			showInternetMissingAlert();
		}
	}

	/**
	 * The pager receives only the currently filtered channels; indexOf gives -1 if the channel is
	 * not among them.
	 */
	public void videoFromPreview(ChannelId id){
		List<ChannelId> ids = wallGridAdapter.getFilteredChannelIds();

		videoFromChannels(ids.toArray(new ChannelId[0]), ids.indexOf(id));
	}

	/**
	 * Suspends first, so the adapter stops, the query is saved and connectivity events stop before
	 * the pager replaces this screen.
	 */
	public void videoFromChannels(ChannelId[] channels_ids, int current) {
		suspend();

		ScreenVideoPager pager = ScreenVideoPager.newInstance(channels_ids, current);

		((MainActivity)MainActivity.context).setCurrentScreen(pager, false, false);
	}

	@Override
	public String getScreenTitle() {
		return getString(R.string.title_section_wall);
	}

	/**
	 * Returns the ScreenWall instance that MainActivity keeps for this class rather than
	 * constructing one.
	 */
	static public ScreenWall createInstance() {
		MainActivity main = (MainActivity)MainActivity.context;

        return  (ScreenWall) main.getScreen(ScreenWall.class);
	}

	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
		Timber.d("onCreateOptionsMenu");

		FragmentActivity activity = requireActivity();

		inflater.inflate(R.menu.channels_filter, menu);

		boolean isRightSide = ((MainActivity) activity).isDrawerOpen();
		searchView = (SearchView) menu.findItem(R.id.action_channels_search).getActionView();
		searchView.setMaxWidth(Integer.MAX_VALUE);
		searchView.setQueryHint(getString(R.string.search_hint));
		searchView.setQuery(MainActivity.screen_history.search_query, false);

		if (!isRightSide) {
			searchView.setOnSearchClickListener(this);
			searchView.setOnQueryTextListener(this);
			searchView.setOnCloseListener(this);
		} else {
			disposeSearchSubscription();
		}
		// A stored non-empty query keeps the search field expanded when the menu is rebuilt.
		searchView.setIconified(MainActivity.screen_history.searchQueryIsEmpty());
		searchView.clearFocus();

		MenuItem item = menu.findItem(R.id.fast_filter);
		spinner = (Spinner) item.getActionView();
		String[] spinnerArray = getResources().getStringArray(R.array.fast_filter_labels);

		// The favourites label is removed by string equality when that section is empty, so the
		// spinner shows one entry fewer.
		if (ResourceUtils.isFavouritesSectionEmpty(activity)) {
			List<String> stringListWithoutFavorites = new ArrayList<>(Arrays.asList(spinnerArray));
			stringListWithoutFavorites.remove(getString(R.string.title_menu_filter_favourites));
			spinnerArray = stringListWithoutFavorites.toArray(new String[0]);
		}

		ActionBar actionBar = ((AppCompatActivity) requireActivity()).getSupportActionBar();
		spinner.setAdapter(new FastFilterSpinnerAdapter(actionBar.getThemedContext(), R.id.fast_filter, spinnerArray));
		setSpinnerCurrentSelection(spinner, currentSelectedItem);

		if (!isRightSide) {
			setFilter();
		}

		spinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				FastFilterSpinnerAdapter spinnerAdapter = (FastFilterSpinnerAdapter)parent.getAdapter();
				// The first selection event after a new adapter is the spinner's own initial
				// selection, not a user choice, so it is consumed through the adapter's flag.
				if( spinnerAdapter.isJustCreated() ) {
					spinnerAdapter.resetCreatedFlag();
					return;
				}

				String item = (String) parent.getSelectedItem();

				// Maps the localized label back to a filter; any label matching none of the three
				// strings becomes ALL.
				FilterAction filterAction;
				if( item.equals(getResources().getString(R.string.title_section_cloud)) )
					filterAction = FilterAction.CLOUD;
				else if( item.equals(getResources().getString(R.string.title_menu_filter_registrators)) )
					filterAction = FilterAction.REGISTRATORS;
				else if (item.equals(getResources().getString(R.string.title_menu_filter_favourites)))
					filterAction = FilterAction.FAVOURITES;
				else
					filterAction = FilterAction.ALL;

				filterActionChanged = true;
				wallGridAdapter.setFilterAction(filterAction);
				currentSelectedItem = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if(MainActivity.isTablet() || getView() == null || wallGridView == null)
			return;

		if(ConfigurationUtils.isLandscape(newConfig)) {
			wallGridView.setNumColumns(3);
			wallGridView.setNumRows(2);
		} else {
			wallGridView.setNumColumns(2);
			wallGridView.setNumRows(3);
		}

		wallGridView.requestLayout();
	}

	/**
	 * Reuses the adapter when the grid view already holds one, keeping its listener. Otherwise it
	 * builds one with the stored filter, hooks invalidation to redraw the grid and attaches a
	 * fresh preview listener before handing it to the grid.
	 */
	private void makeCoverFlowAdapter(@NonNull View view) {
		stillWorkingMessage = (TextView)view.findViewById(R.id.loading_wall_info);

		emptyWallImage = (ImageView)view.findViewById(R.id.loading_wall_image);
		emptyWallTitle = (TextView)view.findViewById(R.id.loading_wall_title);

		emptyWallMessageLayout = (RelativeLayout)view.findViewById(R.id.loading_wall_hint_layout);
		emptyWallMessageText = (TextView)view.findViewById(R.id.loading_wall_hint);

		wallGridView = (WallGridView) view.findViewById(R.id.WallGridView);

		if(wallGridView.getAdapter() != null){
			wallGridAdapter = (WallGridAdapter) wallGridView.getAdapter();
		} else {
			wallGridAdapter = WallGridAdapter.makeAdapter(MainActivity.screen_history.filter_action);

			wallGridAdapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged(){
				}

				@Override
				public void onInvalidated(){
					wallGridView.invalidate();
				}
			});

			wallGridAdapter.setPreviewListener(new ScreenWallAdapterPreviewListener());

			wallGridView.setAdapter(wallGridAdapter);
		}
	}

	@Override
	@NonNull
	public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		restoreState();

		return view;
	}

	/**
	 * If a video pager was open when the wall was left, it is reopened. A saved archive state for
	 * this section takes precedence and restores the archive instead.
	 */
	private void restoreState(){
		SwitchScreenHistory hist = MainActivity.screen_history;

		final ScreenVideoPager.State videoPagerState = hist.wallVideoPagerState;
		if(videoPagerState != null){
			final ScreenArchive.State archiveState = hist.archiveStates.get(screenSection);

			if(archiveState != null) {
				ScreenArchive.restoreArchive();
			} else {
				videoFromChannels(videoPagerState.getChannelIds(), videoPagerState.getIndex());
			}
		}
	}

	@Override
	protected Screen.Type getScreenType(){
		if(searchView != null && !searchView.isIconified())
			return getScreenType(false);

		return super.getScreenType();
	}

	@Override
	 public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
	 	super.onViewCreated(view, savedInstanceState);

		Timber.d( "onViewCreated" );

		makeCoverFlowAdapter(view);
	 }

	@Override
	public void reassign() {
		restoreState();
	}

	/**
	 * Runs 350 ms later and re-reads getView, since the fragment may have lost its view by then.
	 * The bar fades over 700 ms and ends INVISIBLE, so it keeps its layout space.
	 */
	protected void fadeOutProgressBar(View view){
		view.postDelayed(() -> {
			final View v = getView();
			if (v == null)
				return;

			stillWorkingMessage.setVisibility(View.GONE);

			final ProgressBar wall_loading_bar = (ProgressBar) v.findViewById(R.id.loading_wall);
			if (wall_loading_bar != null && wall_loading_bar.getVisibility() == View.VISIBLE) {
				AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
				alphaAnimation.setDuration(700);
				alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						wall_loading_bar.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});
				wall_loading_bar.startAnimation(alphaAnimation);
			}
		}, 350);
	}

	/**
	 * Besides stopping the adapter, it saves the current query text into screen_history and
	 * unsubscribes from connectivity events.
	 */
	public void suspend() {
		Timber.d("suspend");

		if(wallGridAdapter != null) {
			wallGridAdapter.suspend();
		}

		disposeSearchSubscription();
		if (searchView != null) {
			MainActivity.screen_history.search_query = searchView.getQuery().toString();
		}
		SubscriptionWindow.getConnectivitySubscription().unsubscribe(this);
	}

	public void resume() {
		Timber.d("resume");

		if( wallGridAdapter != null )
			wallGridAdapter.resume();

		SubscriptionWindow.getConnectivitySubscription().subscribe(this);
	}

	@Override
	public void comeback() {
		updateScreenTitle();

		updateOrientationChangesState();
		updateFullscreenState();
		updateNavigationState();

		resume();
	}

	@Override
	public void leave() {
		Timber.i("ScreenWall.leave");

		if (wallGridAdapter != null) {
			MainActivity.screen_history.filter_action = wallGridAdapter.getFilterAction();
		}

		super.leave();
	}

	@Override
	public boolean performInnerBackPressed() {
		if(searchView != null && !searchView.isIconified()) {
			searchView.setQuery("", false);
			searchView.setIconified(true);
			return true;
		}
		return super.performInnerBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (!(v instanceof SearchView)) {
			return;
		}

		setNavigationButtonAsUp();
		disposeSearchSubscription();
		searchSubscription = searchQueryUpdates.debounce(DEBOUNCE_TIMEOUT_MS, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
				.subscribe(s -> ScreenWall.this.updateWithQuery(s));
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		searchQueryUpdates.onNext(newText);

		return true;
	}

	@Override
	public boolean onClose() {
		setNavigationButtonAsHome();
		disposeSearchSubscription();
		if (!MainActivity.screen_history.searchQueryIsEmpty()) {
			updateWithQuery(null);
		}
		return false;
	}

	/**
	 * Marks a filter change so an empty result can show the inapplicable-filter alert; a null
	 * query clears the search.
	 */
	private void updateWithQuery(@Nullable String search_query) {
		filterActionChanged = true;

		MainActivity.screen_history.search_query = search_query;
		wallGridAdapter.updateWithAllFilters();
	}

	private void disposeSearchSubscription() {
		if (searchSubscription != null) {
			searchSubscription.dispose();
			searchSubscription = null;
		}
	}

	/**
	 * Selects the spinner entry whose label matches the stored filter, then lets a user-picked
	 * position override it. Exceptions are printed and the selection is left as it was.
	 */
	private void setFilter() {
		try {
			if (!isActiveScreen()) { return; }
			if (spinner == null) { return; }

			String label_current = "";
			String[] spinnerArray = getResources().getStringArray(R.array.fast_filter_labels);

			switch (MainActivity.screen_history.filter_action) {
				case CLOUD:
					label_current = getResources().getString(R.string.title_section_cloud);
					break;
				case REGISTRATORS:
					label_current = getResources().getString(R.string.title_menu_filter_registrators);
					break;
				case FAVOURITES:
					label_current = getResources().getString(R.string.title_menu_filter_favourites);
					break;
				case ALL:
				default:
					label_current = getResources().getString(R.string.all);
					break;
			}

			for (int i = 0; i < spinner.getCount(); ++i) {
				if (label_current.equals(spinner.getItemAtPosition(i))) {
					spinner.setSelection(i);
				}
			}
			setSpinnerCurrentSelection(spinner, currentSelectedItem);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private boolean registratorWorkDone() {
		return MainActivity.settings.allServersDone();
	}

	/**
	 * Cloud work counts as done when it is not connecting, or when an error has been recorded.
	 */
	private boolean cloudWorkDone() {
		Cloud cloud = Cloud.getInstance();
		return !cloud.isActiveConnectingNow() || cloud.last_error != null;
	}

	private void showPrimitiveAlerts() {
		showInternetMissingAlert();
	}

	private void setSpinnerCurrentSelection(Spinner spinner, int currentSelectedItem) {
		if (EMPTY_SPINNER_SELECTION != currentSelectedItem && currentSelectedItem < spinner.getCount()) {
			spinner.setSelection(currentSelectedItem);
		}
	}

	// Не показывать остальные алерты, если нет интернета
	private boolean showInternetMissingAlert() {
		// Returns true when the no-internet alert was requested; without an activity nothing is
		// checked.
		if (getActivity() == null) {
			return false;
		}
		ConnectivityManager cm = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo ethernetNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
		// The device counts as offline when none of Wi-Fi, mobile or Ethernet is both connected
		// and available; a missing NetworkInfo counts as down.
		if ((wifiNetwork == null || !wifiNetwork.isConnected() || !wifiNetwork.isAvailable())
		 && (mobileNetwork == null || !mobileNetwork.isAvailable() || !mobileNetwork.isConnected())
		 && (ethernetNetwork == null || !ethernetNetwork.isConnected() || !ethernetNetwork.isAvailable())) {
			showWallAlert(ScreenWallCameraInaccessible.INTERNET_MISSING);
			return true;
		}
		return false;
	}

	/**
	 * Returns false while cloud or servers are still working, which keeps the poll loop running.
	 * NO_CAMERAS is chosen when everything finished without errors and no channels or cloud
	 * cameras exist; CONNECTION_ERROR when everything finished and any error was recorded.
	 */
	private boolean showConnectionsDisabledAlert() {
		boolean doesntHaveAnyCameras;

		Cloud cloud = Cloud.getInstance();

		doesntHaveAnyCameras = cloudWorkDone() && cloud.last_error == null
								&& registratorWorkDone() && !MainActivity.settings.anyServerGotError()
								&& !wallGridAdapter.hasChannels()
								&& !cloud.hasCameras();
		if (doesntHaveAnyCameras) {
			showWallAlert(ScreenWallCameraInaccessible.NO_CAMERAS);
			return true;
		}

		boolean gotErrorOnConnect = cloudWorkDone() && registratorWorkDone()
								&& ( cloud.last_error != null || MainActivity.settings.anyServerGotError());

		if(gotErrorOnConnect) {
			showWallAlert(ScreenWallCameraInaccessible.CONNECTION_ERROR);
			return true;
		}

		return false;
	}

	private boolean showEverythingIsBadAlert() {
		showWallAlert(ScreenWallCameraInaccessible.CONNECTION_ERROR);
		return true;
	}

	private void prolongProgressBarWithText() {
		stillWorkingMessage.setVisibility(View.VISIBLE);
	}

	/**
	 * The && binds first: true when any server is online, or when the cloud is online and has
	 * cameras.
	 */
	private boolean hasAnyOnlineServerOrCloudWithChannels() {
		Cloud cloud = Cloud.getInstance();
		return MainActivity.settings.hasOnlineServers() || cloud.isOnline() && cloud.hasCameras();
	}

	/**
	 * Returns 0 when the adapter is missing, has no channels or is not valid; otherwise the count
	 * after filtering.
	 */
	private int filteredChannelsCountInWall() {
		if (wallGridAdapter == null || !wallGridAdapter.hasChannels() || !wallGridAdapter.isValid()) {
			return 0;
		}
		return wallGridAdapter.getCount(); // Здесь считаются только отфильтрованные данные
	}

	/**
	 * A null searchView means the menu has not been built yet, so no filter alert is shown.
	 */
	private void showFilterAlertIfNeeded() {
		if (searchView == null) {
			return;
		}
		if (hasAnyOnlineServerOrCloudWithChannels() && filteredChannelsCountInWall() == 0) {
			showWallAlert(ScreenWallCameraInaccessible.INAPPLICABLE_FILTER);
		}
	}

	/**
	 * Brackets mark the link text. For "Go to [settings] now", '[' is at 6 and ']' at 15; the
	 * brackets are removed and the span covers 6 to 14, which is exactly "settings". Without a
	 * bracket pair indexOf gives -1 and setSpan throws.
	 */
	private SpannableString getSpannableString(String string, ClickableSpan clickableSpan){
		int startSpeed = string.indexOf('[');
		int endSpeed = string.indexOf(']');
		string = string.replace("[","");
		string = string.replace("]","");
		SpannableString spannableString = new SpannableString(string);
		spannableString.setSpan(clickableSpan, startSpeed, endSpeed-1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannableString;
	}

	/**
	 * Hides the progress bar and "still working" text first. The alert is left as is when one is
	 * already visible or the cursor has rows, so the first reason shown stays until
	 * dissmissWallAlert. Any exception, including a missing view, is caught and printed.
	 */
	private void showWallAlert(final ScreenWallCameraInaccessible reason) {
		try{
			Timber.d(reason.toString());

			ProgressBar wall_loading_bar = (ProgressBar)getView().findViewById(R.id.loading_wall);
			if (wall_loading_bar != null) {
				if (wall_loading_bar.getVisibility() == View.VISIBLE) {
					wall_loading_bar.setVisibility(View.INVISIBLE);
					if(stillWorkingMessage != null) {
						stillWorkingMessage.setVisibility(View.GONE);
					}
				}
			}

			if (emptyWallMessageLayout.getVisibility() == View.VISIBLE) {
				return;
			}
			if (wallGridAdapter.getCursor() != null) {
				if (wallGridAdapter.getCursor().getCount() > 0) {
					return;
				}
			}

			emptyWallMessageLayout.setVisibility(View.VISIBLE);

			switch (reason) {
				case NO_CAMERAS: {
					emptyWallImage.setImageResource(R.drawable.empty_wall_no_cameras);
					emptyWallTitle.setText(R.string.empty_wall_no_cameras_title);
					ClickableSpan clickableSpan = new ClickableSpan() {
						@Override
						public void onClick(@NonNull View widget) {
							((MainActivity) MainActivity.context).showSetupScreen();
						}

						@Override
						public void updateDrawState(TextPaint ds) {
							super.updateDrawState(ds);
							ds.setUnderlineText(true);
						}
					};

					emptyWallMessageText.setText(getSpannableString(getResources().getString(R.string.empty_wall_no_cameras_message), clickableSpan));
				}
				break;

				case INTERNET_MISSING: {
					emptyWallImage.setImageResource(R.drawable.empty_wall_no_network);
					emptyWallTitle.setText(R.string.empty_wall_internet_missing_title);
					emptyWallMessageText.setText(R.string.empty_wall_internet_missing_message);
					ClickableSpan clickableSpan = new ClickableSpan() {
						@Override
						public void onClick(@NonNull View widget) {
							startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
						}

						@Override
						public void updateDrawState(TextPaint ds) {
							super.updateDrawState(ds);
							ds.setUnderlineText(true);
						}
					};

					emptyWallMessageText.setText(getSpannableString(getResources().getString(R.string.empty_wall_internet_missing_message), clickableSpan));
				}
				break;

				case CONNECTION_ERROR: {
					emptyWallImage.setImageResource(R.drawable.empty_wall_connection_error);
					emptyWallTitle.setText(R.string.empty_wall_connection_error_title);
					ClickableSpan clickableSpan = new ClickableSpan() {
						@Override
						public void onClick(@NonNull View widget) {
							((MainActivity) MainActivity.context).showSetupScreen();
						}

						@Override
						public void updateDrawState(TextPaint ds) {
							super.updateDrawState(ds);
							ds.setUnderlineText(true);
						}
					};

					emptyWallMessageText.setText(getSpannableString(getResources().getString(R.string.empty_wall_connection_error_message), clickableSpan));
				}
				break;

				case INAPPLICABLE_FILTER: {
					emptyWallImage.setImageResource(R.drawable.empty_wall_filter);
					emptyWallTitle.setText(R.string.empty_wall_filter_title);
					emptyWallMessageText.setText("");
				}
				break;
			}

			// ClickableSpan only receives taps with LinkMovementMethod; the transparent highlight
			// hides the pressed-link colour.
			emptyWallMessageText.setMovementMethod(LinkMovementMethod.getInstance());
			emptyWallMessageText.setHighlightColor(Color.TRANSPARENT);
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Using INVISIBLE clears the VISIBLE check in showWallAlert, so the next alert can be shown.
	 */
	private void dissmissWallAlert() {
		try{
			emptyWallMessageLayout.setVisibility(View.INVISIBLE);
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public boolean isSupportOrientationChanges() {
		return true;
	}
}
