/*
 * Holds the channel data behind the settings screen and sends its edit and password requests to
 * the Cloud. The constructor reads the channel id, cached IP, cached login and shared flag from
 * the arguments Bundle, then loads timezone names from the Cloud and translates them using the
 * country code resource. Each request returns an immediate error string or "", and its outcome
 * reaches the presenter later through a handler. On a successful edit, the sent values are copied
 * into the cached CloudCamera and Channel.
 */
package dssl.client.screens.cloudchannel.specifics;

import android.location.Location;
import android.os.Bundle;

import androidx.annotation.Nullable;

import dssl.client.R;
import dssl.client.eventbus.Subscribe;
import dssl.client.events.SubscriptionWindow;
import dssl.client.network.handlers.SimpleSuccessHandler;
import dssl.client.restful.Channel;
import dssl.client.restful.ChannelId;
import dssl.client.restful.Cloud;
import dssl.client.restful.CloudCamera;
import dssl.client.screens.cloudchannel.CloudDataLayerDoorway;
import dssl.client.services.LocationFetcher;
import dssl.client.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ChannelSpecificsInteractor implements ChannelSpecificsContracts.IInteractor {

    /**
     * Weak so a pending request callback does not keep the presenter alive; every callback checks
     * for null and drops the result.
     */
    private WeakReference<ChannelSpecificsContracts.IPresenter> weakPresenter;
    private CloudDataLayerDoorway doorway;
    private Cloud cloud;
    /**
     * Index-aligned with translatedTimezoneNames and with the Cloud's UTC list, which
     * getUTCForTimezone relies on.
     */
    private final List<String> timezoneNames;
    private final List<String> translatedTimezoneNames;
    private Bundle arguments;
    private LocationFetcher locationFetcher;
    private ChannelId containedChannelId;
    private String cachedDevIp = "";
    private String cachedDevLogin = "";
    private boolean isSharedChannel = false;

    public ChannelSpecificsInteractor(ChannelSpecificsContracts.IPresenter presenter,
            CloudDataLayerDoorway doorway,
            Cloud cloud,
            Bundle arguments) {
        this.weakPresenter = new WeakReference<>(presenter);
        this.doorway = doorway;
        this.cloud = cloud;
        this.arguments = arguments;

        // Runs first, so containedChannelId and the shared flag are set before anything reads
        // them.
        loadArguments();

        timezoneNames = this.cloud.getTimezonesNames();
        translatedTimezoneNames = StringUtils.getTimezoneTranslation(
                timezoneNames,
                doorway.getContextString(R.string.country_code));

        locationFetcher = new LocationFetcher();
    }

    @Override
    @Nullable
    public Location getLocation() {
        // Asks the fetcher to fetch, then returns whatever it holds as its best location, which
        // may be null.
        locationFetcher.fetchLocation();
        return locationFetcher.getCurrentBestLocation();
    }

    @Override
    public List<String> getTimezonesUTCs() {
        return cloud.getTimezonesUTCs();
    }

    @Override
    public String getUTCForTimezone(String timezone) {
        // Returns "" for null or empty input, for a missing list, or when there is no match.
        // Otherwise it searches translated names first, then raw names. The index it finds selects
        // the UTC entry, so a raw name at index 5 yields UTC entry 5.
        if (timezone == null || timezone.isEmpty()
                || translatedTimezoneNames == null || timezoneNames == null) return "";
        int index = translatedTimezoneNames.indexOf(timezone);
        if (index == -1) index = timezoneNames.indexOf(timezone);
        return index == -1 ? "" : cloud.getTimezonesUTCs().get(index);
    }

    @Override
    public boolean isSharedChannel() { return isSharedChannel; }

    @Override
    public List<String> getTimezones() {
        return timezoneNames;
    }

    @Override
    public List<String> getTimezoneTranslations() {
        return translatedTimezoneNames;
    }

    @Override
    public String translateTimezone(String timezone) {
        return StringUtils.getTimezoneTranslation(
                timezone,
                doorway.getContextString(R.string.country_code));
    }

    @Override
    public String getCachedDevIp() {
        return cachedDevIp;
    }

    @Override
    public String getCachedDevLogin() {
        return cachedDevLogin;
    }

    @Override
    public boolean haveReceivedInformationAboutCamera() {
        // True once the Cloud has a camera whose device GUID equals the channel id's server field.
        return (cloud.getCameraByDeviceGuid(containedChannelId.server) != null);
    }

    @Override
    public String requestEditDevice(Map<String, String> params) {
        // Demo accounts get a rejection text, and no request is sent.
        if (cloud.isDemoAccount())
            return doorway.getContextString(R.string.demo_account_changes_rejected);
        JSONObject body = new JSONObject();
        try {
            // A non-empty login adds device_settings; shared channels send it without the login pair
            if (!params.get("dev_login").isEmpty()) {
                JSONArray deviceSettings = new JSONArray();
                if (!isSharedChannel()) {
                    JSONArray keywordValuePair = new JSONArray();
                    keywordValuePair.put("dev_login");
                    keywordValuePair.put(params.get("dev_login"));
                    deviceSettings.put(keywordValuePair);
                }
                body.put("device_settings", deviceSettings);
            }
            // Copies all other fields to the top level. dev_ip_address is left out of the body,
            // but it still reaches the handler through params and is written into the cached
            // camera on success.
            for(Map.Entry<String, String> entry : params.entrySet()) {
                if (!entry.getKey().equals("dev_ip_address")
                        && !entry.getKey().equals("dev_login"))
                    body.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            Timber.d(getClass().getSimpleName(), "JSON error occurred");
            return doorway.getContextString(R.string.json_error_occurred);
        }
        // The handler gets the raw params map, not the body, so the cache update uses the values
        // as entered.
        cloud.requestEditDevice(containedChannelId, body,
                new EditCameraParametersHandler(this, params, cloud));
        return "";
    }

    /**
     * Does nothing until the camera is loaded. Only a name change also renames the Channel and
     * publishes it with the Update tag on the channel subscription.
     */
    private void refreshInnerCloudCameraRepresentation(Map<String, String> sentChangeFields) {
        CloudCamera camera = cloud.getCameraByDeviceGuid(containedChannelId.server);
        if (camera == null) return;

        if (sentChangeFields.containsKey("device_name")) {
            camera.name = sentChangeFields.get("device_name");
            Channel c = doorway.getChannel(containedChannelId);
            if (c != null) {
                c.name = sentChangeFields.get("device_name");
                SubscriptionWindow.getChannelSubscription().send(c, Subscribe.Tags.Update);
            }
        }
        if (sentChangeFields.containsKey("device_coordinates")) {
            camera.coordinates = sentChangeFields.get("device_coordinates");
        }
        if (sentChangeFields.containsKey("device_timezone")) {
            camera.timezoneFromHealth = sentChangeFields.get("device_timezone");
        }
        if (sentChangeFields.containsKey("dev_ip_address")) {
            camera.dev_ip_address = sentChangeFields.get("dev_ip_address");
        }
        if (sentChangeFields.containsKey("dev_login")) {
            camera.dev_login = sentChangeFields.get("dev_login");
        }
    }

    /**
     * An inner class, so it reads the outer weakPresenter and doorway. The interactor instance is
     * passed through SimpleSuccessHandler.
     */
    private class EditCameraParametersHandler extends SimpleSuccessHandler<ChannelSpecificsInteractor> {

        Map<String, String> parameters;
        private Cloud cloud;

        public EditCameraParametersHandler(
                ChannelSpecificsInteractor interactor,
                Map<String, String> parameters,
                Cloud cloud) {
            super(interactor);
            this.cloud = cloud;
            this.parameters = parameters;
        }

        @Override
        protected void processSuccess(ChannelSpecificsInteractor interactor) {

            ChannelSpecificsContracts.IPresenter presenter = weakPresenter.get();
            if (presenter == null) return;

            // Apply the sent values to the cached Cloud structures
            interactor.refreshInnerCloudCameraRepresentation(parameters);
            cloud.updateHealths();

            // false selects the SUCCESS label style in the presenter.
            presenter.pushLabelMessage(
                    doorway.getContextString(R.string.edit_saved),
                    false);
        }

        @Override
        protected void processFailure(ChannelSpecificsInteractor interactor) {

            ChannelSpecificsContracts.IPresenter presenter = weakPresenter.get();
            if (presenter == null) return;
            presenter.pushLabelMessage(doorway.getContextString(R.string.edit_not_accepted), true);
        }

    }

    @Override
    public String requestChangePassword(JSONObject body) {
        if (cloud.isDemoAccount())
            return doorway.getContextString(R.string.demo_account_changes_rejected);
        // The body is built by the presenter and holds the dev_password pair inside
        // device_settings.
        cloud.requestChangePassword(containedChannelId, body,
                new PasswordChangeSuccessHandler(this));
        return "";
    }

    /**
     * Reports through toasts, unlike the edit handler, which uses the label.
     */
    private class PasswordChangeSuccessHandler extends SimpleSuccessHandler<ChannelSpecificsInteractor> {

        PasswordChangeSuccessHandler(ChannelSpecificsInteractor interactor) {
            super(interactor);
        }

        @Override
        protected void processSuccess(ChannelSpecificsInteractor interactor) {
            ChannelSpecificsContracts.IPresenter presenter = weakPresenter.get();
            if (presenter == null) return;
            presenter.pushToastMessage(doorway.getContextString(R.string.change_password_success));
        }

        @Override
        protected void processFailure(ChannelSpecificsInteractor interactor) {
            ChannelSpecificsContracts.IPresenter presenter = weakPresenter.get();
            if (presenter == null) return;
            presenter.pushToastMessage(doorway.getContextString(R.string.change_password_failure));
        }

    }

    private void loadArguments() {
        // The keys must match those the caller put into the Bundle. The casts expect a String and
        // a Boolean to be stored there.
        containedChannelId = arguments.getParcelable("channel_id");
        cachedDevIp = (String) arguments.getSerializable("cached_dev_ip");
        cachedDevLogin = (String) arguments.getSerializable("cached_dev_login");
        isSharedChannel = (Boolean) arguments.getSerializable("shared_channel");
    }

}
