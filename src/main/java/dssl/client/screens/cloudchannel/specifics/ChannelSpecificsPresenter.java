/*
 * Drives the channel settings screen. It fills the view from the Cloud's cached camera, and when
 * that camera is not loaded yet it waits on the cloud subscription. Edits are validated before
 * they go to the interactor, and the presenter converts between localized and raw timezone names.
 * It holds the view weakly and posts messages to the main thread, so any thread may call them. A
 * timezone picked in a separate fragment is kept in static fields and consumed by the next table
 * fill. It also supplies the Filter behind the timezone search list.
 */
package dssl.client.screens.cloudchannel.specifics;

import android.location.Location;
import android.os.Bundle;
import android.widget.Filter;

import androidx.annotation.Nullable;

import dssl.client.R;
import dssl.client.eventbus.Subscribe;
import dssl.client.restful.ChannelId;
import dssl.client.restful.Cloud;
import dssl.client.restful.CloudCamera;
import dssl.client.screens.cloudchannel.CloudDataLayerDoorway;
import dssl.client.util.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ChannelSpecificsPresenter implements ChannelSpecificsContracts.IPresenter {

    private ChannelSpecificsContracts.IInteractor interactor;
    private WeakReference<ChannelSpecificsContracts.IView> weakView;
    private CloudDataLayerDoorway doorway;
    private Cloud cloud;
    private ChannelId containedChannelId;
    private Bundle arguments;
    private Filter timezonesFilter = null;
    /**
     * Static, so these are shared by every presenter instance and outlive any one of them.
     * passTimezoneFromFragment sets them, and each doFillTable clears them.
     */
    private static String timezoneFromFragment;
    private static String utcFromFragment;

    public ChannelSpecificsPresenter(ChannelSpecificsContracts.IView view,
                                     CloudDataLayerDoorway doorway,
                                     Cloud cloud,
                                     Bundle arguments) {
        this.weakView = new WeakReference<>(view);
        this.doorway = doorway;
        this.cloud = cloud;
        this.arguments = arguments;

        loadArguments();

        interactor = new ChannelSpecificsInteractor(this, this.doorway, this.cloud, arguments);
    }

    @Override
    public void requestRefillTable() {
        // Only channels that come from a cloud camera can be filled; any other channel is logged
        // and ignored.
        if (containedChannelId == null) {
            Timber.tag(getClass().getSimpleName()).d("Failed to update information: channelId is null");
            return;
        } else if (!containedChannelId.fromCloudCamera) {
            Timber.tag(getClass().getSimpleName()).d("Failed to update information: channel seems to be not from cloud");
            return;
        }

        CloudCamera cloudCamera = cloud.getCameraByDeviceGuid(containedChannelId.server);
        if (cloudCamera == null) {
            // The camera is not known yet, so cameraAvailable fills the table once the cloud
            // reports it.
            doorway.getCloudSubscription().subscribe(this);
        } else {
            doFillTable(cloudCamera);
        }
    }

    @Subscribe
    public void cameraAvailable(final CloudCamera cloudCamera) {
        // Events for other cameras are ignored, and the subscription stays active.
        if (!cloudCamera.id.equals(containedChannelId.server)) return;

        doorway.logDebug(getClass().getSimpleName(), "Cloud camera (re)created, requesting health");

        // Unsubscribes after the first matching camera so later events do not refill the table.
        // The fill is posted to the main thread because it touches the view.
        doorway.getCloudSubscription().unsubscribe(this);
        doorway.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                doFillTable(cloudCamera);
            }
        });
    }

    private void doFillTable(CloudCamera cloudCamera) {
        ChannelSpecificsContracts.IView view = weakView.get();
        if (view == null) {
            return;
        }

        view.setName(cloudCamera.name);
        view.setCoordinates(cloudCamera.coordinates);
        // An empty login or IP from the camera falls back to the cached value from the arguments.
        if (!cloudCamera.dev_login.isEmpty()) view.setLogin(cloudCamera.dev_login);
        else view.setLogin(interactor.getCachedDevLogin());
        if (!cloudCamera.dev_ip_address.isEmpty()) view.setIp(cloudCamera.dev_ip_address);
        else view.setIp(interactor.getCachedDevIp());
        view.setVendor(cloudCamera.vendor);
        view.setModel(cloudCamera.model);

        // Precedence: a fragment choice with both name and UTC wins. Otherwise the health timezone
        // is translated and its UTC looked up. Without a timezone list, the raw value is shown
        // with an empty UTC.
        if (timezoneFromFragment != null && utcFromFragment != null) {
            view.setTimzone(timezoneFromFragment, utcFromFragment);
        } else if (areTimezonesAvailable()) {
            view.setTimzone(
                    interactor.translateTimezone(cloudCamera.timezoneFromHealth),
                    interactor.getUTCForTimezone(cloudCamera.timezoneFromHealth));
        } else {
            view.setTimzone(cloudCamera.timezoneFromHealth, "");
        }

        // Cleared so a fragment choice applies to one fill only.
        timezoneFromFragment = null;
        utcFromFragment = null;

        view.unlockAnimationIfNeeded();
    }

    @Override
    public Filter getTimezonesFilter(ChannelSpecificsContracts.FilterableTimezones filterable) {
        // Created once and reused, so later calls with another filterable still get the filter
        // bound to the first one.
        if (timezonesFilter == null) {
            timezonesFilter = new TimezonesFilter(filterable);
        }
        return timezonesFilter;
    }

    public class TimezonesFilter extends Filter {

        ChannelSpecificsContracts.FilterableTimezones filterable;

        TimezonesFilter(ChannelSpecificsContracts.FilterableTimezones filterable) {
            this.filterable = filterable;
        }

        /**
         * Returns positions into the adapter's lists. Null text or a missing name list gives an
         * empty result; text that is empty after trimming gives the full range.
         */
        @Override
        public FilterResults performFiltering(CharSequence typed_text) {
            FilterResults results = new FilterResults();
            if (typed_text == null
                    || filterable.getTimezoneNames() == null) {
                results.values = new ArrayList<String>();
                results.count = 0;
                return results;
            }
            String filter = typed_text.toString().trim().toUpperCase();
            // Input is upper-cased, and so are the compared items. Numeric input such as "+3" or
            // "-05" matches descriptions by substring. Other text matches names, with prefix
            // matches listed before substring matches. Example: names ["Asia/Kabul","Kabul"] with
            // input "kab" give [1, 0].
            boolean filterTypeNumeric = filter.trim().matches("^[+-]?\\d+$");
            List<Integer> matches = new ArrayList<>();
            if (filter.isEmpty()) {
                results.values = filterable.getFullRangeOfItems();
                //noinspection ConstantConditions
                results.count = filterable.getFullRangeOfItems().size();
            } else {
                int length = filterable.getTimezoneNames().size();
                if (filterTypeNumeric) {
                    for (int i = 0; i < length; i++) {
                        String item = filterable.getTimezoneDescriptions().get(i);
                        if (item.toUpperCase().contains(filter))
                            matches.add(i);
                    }
                } else {
                    List<Integer> softMatches = new ArrayList<>();
                    for (int i = 0; i < length; i++) {
                        String item = filterable.getTimezoneNames().get(i).toUpperCase();
                        if (item.startsWith(filter)) {
                            matches.add(i);
                        } else if (item.contains(filter)) {
                            softMatches.add(i);
                        }
                    }
                    matches.addAll(softMatches);
                }
                results.values = matches;
                results.count = matches.size();
            }
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void publishResults(CharSequence constraints, FilterResults results) {
            filterable.pushResults((ArrayList<Integer>)results.values);
            // A non-empty result refreshes the list; an empty one invalidates it.
            if (results.count > 0) {
                filterable.notifyDataSetChanged();
            } else {
                filterable.notifyDataSetInvalidated();
            }
        }

    }

    @Override
    public String stripTimezone(String timezone) {
        // Example: "Berlin (UTC+01:00)" becomes "Berlin". Text without " (UTC" is returned as is.
        int i = timezone.indexOf(" (UTC");
        if (i != -1) return timezone.substring(0, i);
        else return timezone;
    }

    @Override
    public void passTimezoneFromFragment(@Nullable String timezoneFromFragment,
                                         @Nullable String utcFromFragment) {
        // Writes the static fields, not instance state; the next doFillTable reads them and clears
        // them.
        ChannelSpecificsPresenter.timezoneFromFragment = timezoneFromFragment;
        ChannelSpecificsPresenter.utcFromFragment = utcFromFragment;
    }

    @Override
    public boolean isSharedChannel() {
        return interactor.isSharedChannel();
    }

    @Override
    public boolean areTimezonesAvailable() {
        // A null name list from the Cloud counts as no timezones, and that selects the raw-value
        // fallbacks.
        return interactor.getTimezones() != null;
    }

    @Override
    public int getTimezoneIndex(String timezone) {
        // Searches raw names first, then translations. An unknown name gives 0, so the first entry
        // is selected.
        int index = interactor.getTimezones().indexOf(timezone);
        if (index == -1) {
            index = interactor.getTimezoneTranslations().indexOf(timezone);
            if (index == -1) index = 0;
        }
        return index;
    }

    @Override
    public void pushToastMessage(final String message) {
        final ChannelSpecificsContracts.IView view = weakView.get();
        if (view == null) {
            return;
        }
        // The view is taken now, and the message is shown later on the main thread.
        doorway.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                view.pushToastMessage(message);
            }
        });
    }

    @Override
    public void pushLabelMessage(final String message, final boolean isError) {
        final ChannelSpecificsContracts.IView view = weakView.get();
        if (view == null) {
            return;
        }
        doorway.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // isError picks between the ERROR and SUCCESS label styles; PLAINTEXT is never
                // chosen here.
                if (isError) {
                    view.pushLabelMessage(
                            message, ChannelSpecificsContracts.IView.LabelMessageType.ERROR);
                } else {
                    view.pushLabelMessage(
                            message, ChannelSpecificsContracts.IView.LabelMessageType.SUCCESS);
                }
            }
        });
    }

    /**
     * Builds {"device_settings":[["dev_password", password]]} and returns either the JSON error
     * text or the interactor's result.
     */
    @Override
    public String requestChangePassword(String password) {
        JSONObject body = new JSONObject();
        try {
            JSONArray keywordPasswordValuePair = new JSONArray();
            keywordPasswordValuePair.put("dev_password");
            keywordPasswordValuePair.put(password);
            JSONArray deviceSettings = new JSONArray();
            deviceSettings.put(keywordPasswordValuePair);
            body.put("device_settings", deviceSettings);
        } catch (JSONException e) {
            Timber.d(getClass().getSimpleName(), "JSON error occurred");
            return doorway.getContextString(R.string.json_error_occurred);
        }
        return interactor.requestChangePassword(body);
    }

    @Override
    public boolean haveReceivedInformationAboutCamera() {
        return interactor.haveReceivedInformationAboutCamera();
    }

    @Override
    public List<String> getTranslatedTimezones() {
        return interactor.getTimezoneTranslations();
    }

    @Override
    public String unlocalizeTimezone(String localized) {
        String timezone = localized;
        if (areTimezonesAvailable()) {
            // Maps a translated name back to the raw name at the same index; unmatched text is
            // returned unchanged.
            int index = interactor.getTimezoneTranslations().indexOf(localized);
            if (index != -1) {
                timezone = interactor.getTimezones().get(index);
            }
        }
        return timezone;
    }

    @Override
    public List<String> getTimezoneUTCs() {
        return interactor.getTimezonesUTCs();
    }

    @Override
    public String requestEditDevice(Map<String, String> params) {
        // A validation error text is returned to the caller, and nothing is sent.
        String preflightCheckError = validateCloudCameraDevParameters(params);
        if (!preflightCheckError.isEmpty())
            return preflightCheckError;
        return interactor.requestEditDevice(params);
    }

    @Override
    public void insertCurrentLocationToCoordinates() {
        Location location = interactor.getLocation();
        if (location == null) {
            pushToastMessage(doorway.getContextString(R.string.could_not_recieve_coordinates));
        } else {
            String latitude = doorway.convert(location.getLatitude(), 0);
            String longitude = doorway.convert(location.getLongitude(), 0);
            // Decimal commas become dots before the pair is joined, so latitude "55,7" and
            // longitude "37,6" give "55.7, 37.6".
            String coordinatized = latitude.replace(",", ".")
                    + ", "
                    + longitude.replace(",", ".");
            weakView.get().setCoordinates(coordinatized);
        }
    }

    private String validateCloudCameraDevParameters(Map<String, String> params) {
        // All four keys must be present, while dev_ip_address is optional. A map without dev_login
        // returns the missing_fields text followed by "[dev_login]".
        String[] mandatoryFields = { "device_name", "device_coordinates",
                "device_group_name", "dev_login" };
        Set<String> missingFields = new HashSet<>(Arrays.asList(mandatoryFields));
        missingFields.removeAll(params.keySet());
        if (!missingFields.isEmpty()) {
            Timber.d(CloudCamera.class.getSimpleName(),
                            "Refuse to edit camera parameters: missing fields - "
                            + missingFields.toString());
            return doorway.getContextString(R.string.missing_fields)
                    + missingFields.toString();
        }
        // Checks run in this order and the first failure is returned: first a non-empty name, then
        // coordinates that pass Utils.validateCoordinates.
        if (params.get("device_name").isEmpty()) {
            Timber.d(CloudCamera.class.getSimpleName(),
                            "Refuse to edit camera parameters: empty name");
            return doorway.getContextString(R.string.empty_device_name);
        }
        if (!Utils.validateCoordinates(params.get("device_coordinates"))) {
            Timber.d(CloudCamera.class.getSimpleName(),
                            "Refuse to edit camera parameters: bad coordinates");
            return doorway.getContextString(R.string.illegal_coordinates);
        }
        return "";
    }

    private void loadArguments() {
        // Only the channel id is read here; the interactor reads the other arguments itself from
        // the same Bundle.
        containedChannelId = arguments.getParcelable("channel_id");
    }

}
