/*
 * Fetches one page of a channel's health history from the cloud and turns the JSON reply into
 * history entries for the presenter. The interactor reads the channel ID from the bundle key
 * "channel_id" when it is built. Each request looks up the camera from that ID's server, and the
 * reply handler pushes the parsed page, or null on failure. The presenter and the interactor are
 * reached only through weak references, so a reply that arrives after either has been collected is
 * dropped.
 */
package dssl.client.screens.cloudchannel.history;

import android.os.Bundle;

import dssl.client.network.Response;
import dssl.client.network.handlers.JsonResponseHandler;
import dssl.client.restful.ChannelId;
import dssl.client.restful.Cloud;
import dssl.client.restful.CloudCamera;
import dssl.client.screens.cloudchannel.CloudDataLayerDoorway;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HealthHistoryTableInteractor implements HealthHistoryContracts.IInteractor {
  protected CloudDataLayerDoorway doorway;
  private WeakReference<HealthHistoryContracts.IPresenter> weakPresenter;
  private ChannelId containedChannelId;
  private Cloud cloud;
  private Bundle arguments;

  public HealthHistoryTableInteractor(HealthHistoryContracts.IPresenter iPresenter, CloudDataLayerDoorway doorway, Cloud cloud, Bundle arguments) {
    this.weakPresenter = new WeakReference<>(iPresenter);
    this.doorway = doorway;
    this.cloud = cloud;
    this.arguments = arguments;
    loadArguments();
  }

  /**
   * If the cloud knows no camera for the channel's server, nothing is sent and no reply, not even
   * a null one, reaches the presenter.
   */
  public void requestDeviceHealthHistory(int offset, int limit) {
    CloudCamera deviceCamera = cloud.getCameraByDeviceGuid(containedChannelId.server);
    if (deviceCamera == null) {
      return;
    }
    cloud.getDeviceHealthHistory(
        containedChannelId, offset, limit, new GetDeviceHealthHistory(this), deviceCamera);
  }

  private void loadArguments() {
    containedChannelId = arguments.getParcelable("channel_id");
  }

  private static class GetDeviceHealthHistory extends JsonResponseHandler {
    WeakReference<HealthHistoryTableInteractor> weakReceptor;

    GetDeviceHealthHistory(HealthHistoryTableInteractor receptor) {
      weakReceptor = new WeakReference<>(receptor);
    }

    @Override
    public void process(Response message) {
      HealthHistoryTableInteractor receptor = weakReceptor.get();
      if (receptor == null) {
        return;
      }
      HealthHistoryContracts.IPresenter presenter = receptor.weakPresenter.get();
      if (presenter == null) {
        return;
      }

      LinkedList<HistoryEntryEntity> newEntries = null;
      try {
        JSONObject jsonObject = new JSONObject(message.received_string);
        int success = jsonObject.optInt("success", 0);
        JSONArray ih = null;
        if (success == 1) {
          ih = jsonObject.optJSONArray("ih");
        }
        if (ih != null) {
          newEntries = new LinkedList<>();
          long lastTimeStamp = 0;
          String healthCondition = "";
          String sdCardCondition = "";
          // Starts at 1, so an SD card record met before any connection record yields a row that
          // counts as red.
          int isRed = 1;
          // The array is walked from its end to its start, and the last seen connection value, red
          // flag and SD card value carry forward. Each row therefore combines the latest
          // connection and SD card state up to that record, and addFirst keeps the output in array
          // order. Example: for ih = [A at 30, B at 20, C at 20], C is added first. B shares C's
          // timestamp, so it replaces C with a row that holds both. A then goes in front, giving
          // [A, B+C].
          for (int iHistoryIndex = ih.length() - 1; iHistoryIndex >= 0; iHistoryIndex--) {
            JSONObject ihObject = ih.getJSONObject(iHistoryIndex);
            String ihType = ihObject.optString("ih_type", "NO TYPE");
            long timeStamp = 0;
            if (ihType.contains("Connection")) {
              timeStamp = getTimestampFromJsonEntry(ihObject);
              healthCondition = ihObject.optString("ih_value", "");
              isRed = ihObject.getInt("ih_red");
            } else if (ihType.contains("SD card")) {
              timeStamp = getTimestampFromJsonEntry(ihObject);
              sdCardCondition = ihObject.optString("ih_value", "");
            } else {
              receptor.doorway.logDebug(
                  getClass().getSimpleName(), "Unknown ih_type at history refresh: " + ihType);
              continue;
            }
            if (timeStamp == lastTimeStamp && !newEntries.isEmpty()) {
              // remove previous entry with this timestamp, because it contains outdated records
              newEntries.removeFirst();
            }
            newEntries.addFirst(
                new HistoryEntryEntity(timeStamp, isRed, sdCardCondition, healthCondition));
            lastTimeStamp = timeStamp;
          }
        }
      } catch (JSONException e) {
        // Any JSONException, for example a connection record without ih_red, throws away the whole
        // page, and the presenter receives null.
        receptor.doorway.logDebug(getClass().getSimpleName(), "Error at health receiving");
        newEntries = null;
      }
      presenter.pushHistory(newEntries);
    }

    @Override
    public void failed(Response message) {
      HealthHistoryTableInteractor receptor = weakReceptor.get();
      if (receptor == null) {
        return;
      }
      HealthHistoryContracts.IPresenter presenter = receptor.weakPresenter.get();
      if (presenter == null) {
        return;
      }
      presenter.pushHistory(null);
    }
  }

  /**
   * Parses ih_timestamp as a decimal string and divides it by 1000 with integer division, so
   * "1500999" gives 1500.
   */
  private static long getTimestampFromJsonEntry(JSONObject jsonObject) throws JSONException {
    return Long.valueOf(jsonObject.getString("ih_timestamp")) / 1000;
  }
}
