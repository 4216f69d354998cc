/*
 * Holds the health-history rows for the screen and decides whether each reply replaces them or
 * extends them. needFullRefresh is set at start and by discardHistoryOnRefresh. While it is set,
 * the next request starts at offset 0 and the next reply clears the rows first. Otherwise the
 * offset is the current row count, so replies page onward 100 at a time. Replies are moved to the
 * main thread before the rows change, and the list adapter reads the count and each row back
 * through getHistoryEntryCount and fillEntry.
 */
package dssl.client.screens.cloudchannel.history;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dssl.client.R;
import dssl.client.eventbus.Subscribe;
import dssl.client.events.SessionAvailableEvent;
import dssl.client.restful.ChannelId;
import dssl.client.restful.Cloud;
import dssl.client.restful.CloudCamera;
import dssl.client.restful.Server;
import dssl.client.screens.cloudchannel.CloudDataLayerDoorway;
import dssl.client.screens.cloudchannel.history.HealthHistoryContracts.HealthEntryViewInterface;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class HealthHistoryTablePresenter implements HealthHistoryContracts.IPresenter {
  private WeakReference<HealthHistoryContracts.IView> weakView;
  protected HealthHistoryContracts.IInteractor interactor;
  private ChannelId containedChannelId;
  /**
   * Guards every add, clear and size read of history.
   */
  private final Object historyLock = new Object();
  @NonNull private List<HistoryEntryEntity> history = new LinkedList<>();

  /**
   * Stays false until the first reply, successful or not, is handled; until then the view ignores
   * scrolling.
   */
  private boolean gotResponse = false;
  private boolean needFullRefresh = true;
  private Bundle arguments;
  private CloudDataLayerDoorway doorway;

  public HealthHistoryTablePresenter(
      HealthHistoryContracts.IView iView,
      CloudDataLayerDoorway doorway,
      Cloud cloud,
      Bundle arguments) {
    this.weakView = new WeakReference<>(iView);
    this.arguments = arguments;
    this.doorway = doorway;
    loadArguments();
    interactor = new HealthHistoryTableInteractor(this, doorway, cloud, arguments);
  }

  @Override
  public void fillTable() {
    HealthHistoryContracts.IView view = weakView.get();
    if (view == null) {
      return;
    }
    // When the camera is not yet known, the request waits for a session to become available.
    // needFullRefresh is set so that the eventual reply replaces the rows.
    Cloud cloud = Cloud.getInstance();
    CloudCamera deviceCamera = cloud.getCameraByDeviceGuid(containedChannelId.server);
    view.setRefreshing(true);
    if (deviceCamera == null) {
      needFullRefresh = true;
      doorway.getCloudSubscription().subscribe(this);
    } else {
      requestDeviceHealthHistory();
    }
  }

  @Subscribe
  public void sessionAvailable(SessionAvailableEvent event) {
    // Only the AVAILABLE state triggers a request. The presenter unsubscribes at once, so one wait
    // in fillTable produces one fetch.
    if (event.serverAvailabilityState != Server.AvailabilityState.AVAILABLE) {
      return;
    }
    doorway.logDebug(getClass().getSimpleName(), "Cloud connection (re)created, requesting health");
    doorway.getCloudSubscription().unsubscribe(this);

    doorway.runOnMainThread(this::requestDeviceHealthHistory);
  }

  @Override
  public void requestDeviceHealthHistory() {
    // Example: after a full reply of 100 rows has cleared needFullRefresh, the next call asks for
    // offset 100 with limit 100.
    interactor.requestDeviceHealthHistory(needFullRefresh ? 0 : history.size(), 100);
  }

  @Override
  public void discardHistoryOnRefresh() {
    needFullRefresh = true;
  }

  public void pushHistory(@Nullable List<HistoryEntryEntity> newEntries) {
    // The answer comes on a network thread; the rows change on the main thread, where the
    // ListView counts them.
    doorway.runOnMainThread(() -> doPushHistory(newEntries));
  }

  private void doPushHistory(@Nullable List<HistoryEntryEntity> newEntries) {
    final HealthHistoryContracts.IView view = weakView.get();
    if (view == null) {
      return;
    }
    gotResponse = true;
    view.setRefreshing(false);
    // Rows are cleared here, when the reply arrives, not when the request is made, so the old rows
    // stay visible while a refresh is in flight. The view's scroll marker is reset along with them
    // so that paging starts over.
    if (needFullRefresh) {
      resetHistoryAndOffset(view);
      needFullRefresh = false;
    }
    // A null reply still ends refreshing; if a full refresh was pending, the list is left empty.
    if (newEntries != null) {
      synchronized (historyLock) {
        history.addAll(newEntries);
      }
    }
    view.invaldateHistoryList();
  }

  @Override
  public int getHistoryEntryCount() {
    synchronized (historyLock) {
      return history.size();
    }
  }

  @Override
  public boolean hasResponse() {
    return gotResponse;
  }

  @Override
  public void fillEntry(HealthEntryViewInterface holder, int position) {
    try {
      HistoryEntryEntity entity = history.get(position);

      // An isRed of 0 shows OK. Otherwise, condition text that contains either of the two login
      // phrases is reported as an authorization failure, and any other text as a generic error.
      if (entity.isRed == 0) {
        holder.setHealthCondition(
            doorway.getContextString(R.string.ok),
            HealthEntryViewInterface.HealthCondition.GOOD);
      } else {
        if (entity.healthCondition.contains("username")
            || entity.healthCondition.contains("имя пользователя")) {
          holder.setHealthCondition(
              doorway.getContextString(R.string.authorization_failure),
              HealthEntryViewInterface.HealthCondition.BAD);
        } else {
          holder.setHealthCondition(
              doorway.getContextString(R.string.error),
              HealthEntryViewInterface.HealthCondition.BAD);
        }
      }

      switch (entity.sdCardCondition) {
        case "installed":
          holder.setSdCardPicture(HealthEntryViewInterface.SdCardCondition.AVAILABLE);
          break;
        case "absent":
          holder.setSdCardPicture(HealthEntryViewInterface.SdCardCondition.ABSENT);
          break;
        default:
          holder.setSdCardPicture(HealthEntryViewInterface.SdCardCondition.NOT_AVAILABLE);
          break;
      }

      // The country codes ru and ua get a fixed day-month-year pattern in the default locale; all
      // others get the platform's default date-time format.
      Date date = new Date(entity.timestamp);
      String countryCode = doorway.getContextString(R.string.country_code);
      if (countryCode.equals("ru") || countryCode.equals("ua")) {
        SimpleDateFormat simpleFormater = new SimpleDateFormat("d MMM yyyy, HH:mm", Locale.getDefault());
        String dateFormatted = simpleFormater.format(date);
        holder.setTimeText(dateFormatted);
      }
      else {
        String timeStamp = SimpleDateFormat.getDateTimeInstance().format(date);
        holder.setTimeText(timeStamp);
      }
    } catch (Exception e) {
      holder.setHealthCondition("", HealthEntryViewInterface.HealthCondition.UNKNOWN);
      holder.setTimeText("");
      holder.setSdCardPicture(HealthEntryViewInterface.SdCardCondition.NOT_AVAILABLE);
    }
  }

  private void resetHistoryAndOffset(HealthHistoryContracts.IView view) {
    synchronized (historyLock) {
      history.clear();
    }
    view.resetNumberOfLastHistoryItem();
  }

  private void loadArguments() {
    containedChannelId = arguments.getParcelable("channel_id");
  }
}
