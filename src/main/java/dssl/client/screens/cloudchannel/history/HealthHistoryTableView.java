/*
 * Shows a channel's health history as a scrolling list inside a pull-to-refresh layout, with a
 * fixed header above the rows. The list adapter holds no data of its own: it asks the presenter
 * for the count and lets the presenter fill each recycled row through a view holder. Lifecycle
 * events and gestures drive loading. Resume fills the table, a pull discards the rows and
 * refetches from the start, and reaching the bottom asks for the next page. Stop marks the history
 * for a full reload the next time.
 */
package dssl.client.screens.cloudchannel.history;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.events.SubscriptionWindow;
import dssl.client.restful.ChannelId;
import dssl.client.restful.Cloud;
import dssl.client.screens.Screen;
import dssl.client.screens.cloudchannel.CloudDataLayerDoorway;
import dssl.client.util.ResourceUtils;

import timber.log.Timber;

public class HealthHistoryTableView extends Screen
    implements HealthHistoryContracts.IView {

  private HealthHistoryContracts.IPresenter presenter;
  private SwipeRefreshLayout swipeRefrashParentView = null;
  private ListView historyEntriesListView = null;
  private ChannelId containedChannelId = null;
  private HealthHistoryAdapter healthHistoryAdapter = null;
  private HistoryScrolledToEndListener historyScrollListener = null;

  public HealthHistoryTableView() {
    setSectionId(R.layout.cloud_channel_history_screen);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The section layout's root is a SwipeRefreshLayout, and this cast depends on that.
    swipeRefrashParentView =
        (SwipeRefreshLayout) super.onCreateView(inflater, container, savedInstanceState);
    // A new presenter is created with each view creation, and it builds its own interactor from
    // the same arguments bundle.
    presenter = new HealthHistoryTablePresenter(this, new CloudDataLayerDoorway(),
            Cloud.getInstance(), getArguments());
    swipeRefrashParentView.setOnRefreshListener(new SwipeHealthRefresher());
    healthHistoryAdapter = new HealthHistoryAdapter(MainActivity.context, R.layout.cloud_channel_health_entry);
    View header = inflater.inflate(R.layout.cloud_channel_health_header, null);
    historyEntriesListView = swipeRefrashParentView
        .findViewById(R.id.cloud_channel_history_list);
    // The header is added before setAdapter. It counts in the scroll listener's totalItemCount but
    // not in the adapter's positions.
    historyEntriesListView.addHeaderView(header);
    historyEntriesListView.setAdapter(healthHistoryAdapter);
    historyScrollListener = new HistoryScrolledToEndListener();
    historyEntriesListView.setOnScrollListener(historyScrollListener);
    return swipeRefrashParentView;
  }

  @Override
  public void onStart() {
    Timber.i("HealthHistoryTableView.onStart");
    super.onStart();
    loadChannelIdFromBundle();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Each resume reloads the table; after onStop, the pending full refresh makes this reload
    // replace the old rows.
    presenter.fillTable();
    swipeRefrashParentView.setVisibility(View.VISIBLE);
  }

  @Override
  public void onPause() {
    super.onPause();
    swipeRefrashParentView.setVisibility(View.GONE);
  }

  @Override
  public void onStop() {
    super.onStop();
    // Makes the next reply a full replacement, so a returning screen starts again from offset 0.
    presenter.discardHistoryOnRefresh();
    SubscriptionWindow.getChannelSubscription(containedChannelId).unsubscribe(this);
    swipeRefrashParentView.setRefreshing(false);
    swipeRefrashParentView.destroyDrawingCache();
    swipeRefrashParentView.clearAnimation();
  }

  @Override
  public void resetState() {
    swipeRefrashParentView.setRefreshing(false);
  }

  @Override
  public String getScreenTitle() {
    return MainActivity.context.getString(R.string.health_history);
  }

  private class SwipeHealthRefresher implements SwipeRefreshLayout.OnRefreshListener {
    @Override
    public void onRefresh() {
      // discardHistoryOnRefresh must run first so that the request made by fillTable starts from
      // offset 0.
      presenter.discardHistoryOnRefresh();
      presenter.fillTable();
    }
  }

  public void resetNumberOfLastHistoryItem() {
    historyScrollListener.resetLastLastItem();
  }

  /**
   * The count comes from the presenter, not from the ArrayAdapter's own list, so
   * notifyDataSetChanged reflects the presenter's rows.
   */
  public class HealthHistoryAdapter extends ArrayAdapter<String> {
    private LayoutInflater inflater = null;

    HealthHistoryAdapter(Context context, int resourceId) {
      super(context, resourceId);
      inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
      return presenter.getHistoryEntryCount();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      HealthEntryViewHolder holder;

      // Row views are recycled; keeping the holder in the tag avoids repeating the findViewById
      // lookups when a row is reused.
      if (convertView == null) {
        convertView = inflater.inflate(R.layout.cloud_channel_health_entry, null);
        holder = new HealthEntryViewHolder();
        holder.healthCondition = convertView.findViewById(R.id.cloud_channel_health_condition);
        holder.sdcardCondition = convertView.findViewById(R.id.cloud_channel_sdcard_condition);
        holder.time = convertView.findViewById(R.id.cloud_channel_health_time);
        convertView.setTag(holder);
      } else {
        holder = (HealthEntryViewHolder) convertView.getTag();
      }

      presenter.fillEntry(holder, position);
      return convertView;
    }

    public class HealthEntryViewHolder implements HealthHistoryContracts.HealthEntryViewInterface {
      TextView healthCondition;
      ImageView sdcardCondition;
      TextView time;

      @Override
      public void setTimeText(String timeText) {
        time.setText(timeText);
      }

      @Override
      public void setSdCardPicture(SdCardCondition sdCardCondition) {
        switch (sdCardCondition) {
          case AVAILABLE:
            this.sdcardCondition.setImageResource(R.drawable.sdcard_available);
            break;
          case ABSENT:
            this.sdcardCondition.setImageResource(R.drawable.sdcard_absent);
            break;
          case NOT_AVAILABLE:
          default:
            this.sdcardCondition.setImageResource(R.drawable.sdcard_not_available);
            break;
        }
      }

      @Override
      public void setHealthCondition(String condition, HealthCondition cond) {
        healthCondition.setText(condition);
        // Each state sets its own color because a recycled row would otherwise keep the color of
        // the row it last showed.
        switch (cond) {
          case GOOD:
            healthCondition.setTextColor(ResourceUtils.safeGetColor(R.color.colorSuccess));
            break;
          case BAD:
            healthCondition.setTextColor(ResourceUtils.safeGetColor(R.color.colorError));
            break;
          case UNKNOWN:
            healthCondition.setTextColor(ResourceUtils.safeGetColor(R.color.textColorPrimary));
            break;
        }
      }

    }
  }

  /**
   * Requests the next page once the last list item becomes visible. lastLastItem records the
   * bottom position at which the last request fired, so staying at the bottom does not repeat the
   * request; it can fire again only after the list has grown. Example: 100 rows plus the header
   * make 101 items. With the first visible item at 90 and 11 items visible, 101 equals the total
   * and exceeds 0, so a request fires and lastLastItem becomes 101.
   */
  private class HistoryScrolledToEndListener implements AbsListView.OnScrollListener {
    private int lastLastItem = 0;

    void resetLastLastItem() {
      lastLastItem = 0;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int
        totalItemCount) {

      if (view.getId() != R.id.cloud_channel_history_list) {
        return;
      }
      if (!presenter.hasResponse()) {
        // don't catching scrollings when no response from channel is received
        return;
      }
      // Pull-to-refresh is enabled only while the top item is visible, so scrolling up inside the
      // list is not taken as a refresh.
      swipeRefrashParentView.setEnabled(firstVisibleItem == 0);
      boolean isLastItemVisible = ((firstVisibleItem + visibleItemCount) == totalItemCount);
      if (isLastItemVisible && ((firstVisibleItem + visibleItemCount) > lastLastItem)) {
        lastLastItem = firstVisibleItem + visibleItemCount;
        swipeRefrashParentView.setRefreshing(true);
        presenter.requestDeviceHealthHistory();
      }
    }
  }

  @Override
  public void invaldateHistoryList() {
    // Copying the fields into locals lets the posted task use the adapter and list that existed
    // when it was posted.
    HealthHistoryAdapter adapter = healthHistoryAdapter;
    ListView listView = historyEntriesListView;
    // The adapter is told on the list's own thread.
    listView.post(() -> {
      // notifyDataSetChanged makes the list read getCount again, and invalidateViews redraws the
      // rows already on screen.
      adapter.notifyDataSetChanged();
      listView.invalidateViews();
    });
  }

  /**
   * Runs on the UI thread through the main activity, so the presenter can call it from any thread.
   */
  @Override
  public void setRefreshing(boolean isRefresh) {
    ((Activity) MainActivity.context)
        .runOnUiThread(() -> swipeRefrashParentView.setRefreshing(isRefresh));
  }

  /**
   * Reads the channel ID only once. If the arguments lack one, it logs that and leaves the screen
   * through onBackPressed.
   */
  private void loadChannelIdFromBundle() {
    if (containedChannelId == null) {
      containedChannelId = getArguments().getParcelable("channel_id");
      if (containedChannelId == null) {
        Timber
            .d("%s: No channel ID", getClass().getSimpleName());
        onBackPressed();
      }
    }
  }
}
