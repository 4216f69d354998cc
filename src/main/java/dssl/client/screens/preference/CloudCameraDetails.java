/*
 * Shows the details of one cloud camera as a preference screen: its name, vendor, model and type,
 * plus a flowing set of previews for the camera's channels. The camera is either set on the public
 * field before the screen resumes or, after recreation, looked up again by the connection key
 * saved in the Bundle once a cloud camera enumeration finishes. DetailsVisualisation fills the
 * preferences from the camera, and CameraChannelsPreview subscribes to the camera's events and
 * adds one FlowChannelPreview per channel. The indicator and preview subscriptions made on resume
 * are removed in onPause.
 */
package dssl.client.screens.preference;

import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.annotation.NonNull;

import dssl.client.R;
import dssl.client.eventbus.Subscribe;
import dssl.client.eventbus.UiThread;
import dssl.client.events.EnumerateCloudCameras;
import dssl.client.events.SubscriptionWindow;
import dssl.client.restful.Channel;
import dssl.client.restful.ChannelId;
import dssl.client.restful.Cloud;
import dssl.client.restful.CloudCamera;
import dssl.client.screens.BasePreferenceScreen;
import dssl.client.util.Utils;
import dssl.client.widgets.CustomPreference;
import dssl.client.widgets.ExpectancePreferenceCategory;
import dssl.client.widgets.FlowChannelPreview;
import dssl.client.widgets.FlowLayout;

import timber.log.Timber;

public class CloudCameraDetails extends BasePreferenceScreen {

    /**
     * Bundle key under which the camera's connection key survives recreation.
     */
    private static String CAMERA_KEY = "camera_key";

    public CloudCamera camera;
    /**
     * Connection key restored from the Bundle; read only while camera is still null.
     */
    private String connectionKey;

    /**
     * Set when the channels category is bound and used to show or hide its wait indicator; null
     * until then, hence the null checks.
     */
    private ExpectancePreferenceCategory cameraChannels = null;
    private CameraChannelsPreview cameraChannelsPreview = null;
    private CloudUpdatingIndicator updatingIndicator = new CloudUpdatingIndicator();

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.d("onCreate");

        addPreferencesFromResource(R.xml.preference_camera_details);
        SubscriptionWindow.getCloudCameraSubscription().subscribe(this);

        // After recreation only the key is available; the camera itself is looked up later in
        // finishedReceiveCloudDevices.
        if (savedInstanceState != null && savedInstanceState.containsKey(CAMERA_KEY)) {
            connectionKey = savedInstanceState.getString(CAMERA_KEY);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Timber.d("onResume");

        SubscriptionWindow.getCloudSubscription().subscribe(updatingIndicator);
        // Without a camera, preview setup is deferred until a cloud camera enumeration finishes.
        if (camera != null) {
            initCameraPreview();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Timber.d("onPause");

        // Clearing the listener stops DetailsVisualisation from updating preferences while paused;
        // initCameraPreview installs a new one on the next resume.
        setOnChangeListener(null);
        if (camera != null) {
            camera.getEventSubscription().unsubscribe(cameraChannelsPreview);
        }
        SubscriptionWindow.getCloudSubscription().unsubscribe(updatingIndicator);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Falls back to the restored key when the camera was never looked up, so the key also
        // survives a second recreation.
        outState.putString(CAMERA_KEY, camera != null ? camera.connectionKey() : connectionKey);
    }

    /**
     * Each call builds a fresh preview keyed by camera.id, installs a new DetailsVisualisation and
     * subscribes the preview to the camera's events; onPause undoes that subscription.
     */
    private void initCameraPreview() {
        cameraChannelsPreview = new CameraChannelsPreview(getActivity());
        cameraChannelsPreview.setKey(camera.id);

        setOnChangeListener(new DetailsVisualisation());
        camera.getEventSubscription().subscribe(cameraChannelsPreview);
    }

    /**
     * Follows the cloud-wide camera enumeration: shows the wait indicator while it runs and hides
     * it when it finishes.
     */
    private class CloudUpdatingIndicator {

        @Subscribe(tagged = Subscribe.Tags.Running)
        @UiThread
        public void runningDiscoveryRegistrators(EnumerateCloudCameras event) {
            if (cameraChannels != null) {
                cameraChannels.setWaitIndicatorVisibility(View.VISIBLE);
            }
        }

        /**
         * Refreshes the root adapter so the preference list redraws, then completes deferred setup
         * when the screen was restored with only a connection key.
         */
        @Subscribe(tagged = Subscribe.Tags.Finish)
        @UiThread
        public void finishedReceiveCloudDevices(EnumerateCloudCameras event) {
            ((BaseAdapter)getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
            if (cameraChannels != null) {
                cameraChannels.setWaitIndicatorVisibility(View.GONE);
            }

            // Only the first finish after a restore does the lookup; later finishes see a non-null
            // camera and skip it.
            if (camera == null ) {
                camera = Cloud.getInstance().getCameraByConnectionKey(connectionKey);
                initCameraPreview();
            }
        }
    }

    private class DetailsVisualisation extends BasePreferenceScreen.InvokedChangeListener {

        /**
         * Each handler copies one camera field into the preference it receives; they all
         * dereference camera, which initCameraPreview requires to be set.
         */
        public void category_camera(Preference preference) {
            Timber.d("AttachPreference" + preference.getKey());
            preference.setTitle(camera.name.toUpperCase());
        }

        public void camera_vendor(Preference preference) {
            Timber.d("AttachPreference" + preference.getKey());
            preference.setSummary(camera.vendor);
        }

        public void camera_model(Preference preference) {
            Timber.d("AttachPreference" + preference.getKey());
            preference.setSummary(camera.model);
        }

        public void camera_type(Preference preference) {
            Timber.d("AttachPreference" + preference.getKey());
            preference.setSummary(camera.destiny);
        }

        /**
         * Keeps the category for the wait indicator and adds the preview at most once, by checking
         * for a child whose key is camera.id.
         */
        public void category_camera_channels(Preference preference) {
            Timber.d("AttachPreference" + preference.getKey());
            cameraChannels = (ExpectancePreferenceCategory)preference;
            PreferenceCategory category = ((PreferenceCategory) preference);

            if (category.findPreference(camera.id) == null) {
                category.addPreference(cameraChannelsPreview);
            }
        }

    }  // DetailsVisualisation

    /**
     * Preference whose view is one FlowLayout holding a preview per channel; the same layout
     * instance is returned on each view creation, so previews already added stay.
     */
    private class CameraChannelsPreview extends CustomPreference {

        private FlowLayout channelsFlowView = null;

        @SuppressWarnings("deprecation")
        public CameraChannelsPreview(Context context) {
            super(context, null);
            channelsFlowView = (FlowLayout)getActivity().getLayoutInflater().inflate(R.layout.preference_flow, null);
        }

        @Override
        protected View onCreateView(ViewGroup viewGroup) {
            // cameraChannels is set in category_camera_channels before this preference is added,
            // so it is non-null here.
            cameraChannels.setWaitIndicatorVisibility(View.GONE);
            return channelsFlowView;
        }

        @Subscribe(tagged = { Subscribe.Tags.Produced, Subscribe.Tags.Create })
        @UiThread
        public void enumerateChannels(Channel channel) {
            // Skips channels of other servers and channels already shown, so a channel delivered
            // under both Produced and Create adds only one preview.
            if (!channel.id.server.equals(camera.id) || isChannelAdded(channel.id)) {
                return;
            }
            Timber.d("add channel: " + channel.name);
            FlowChannelPreview channel_view = new FlowChannelPreview(getContext(), channel.id);
            // Each preview is 220 dp wide and as tall as its content.
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(Utils.pixelSizeFromDp(220), ViewGroup.LayoutParams.WRAP_CONTENT);
            channelsFlowView.addView(channel_view, params);
        }

        @Subscribe(tagged = { Subscribe.Tags.Delete })
        public void removeChannel(Channel channel) {
            Timber.d("remove channel: " + channel.name);
        }

        /**
         * Linear scan of the layout's children, matching only FlowChannelPreview views by
         * channel_id.
         */
        private boolean isChannelAdded(@NonNull ChannelId channelId) {
            for (int i = 0; i < channelsFlowView.getChildCount(); ++i) {
                View view = channelsFlowView.getChildAt(i);
                if (view instanceof FlowChannelPreview) {
                    FlowChannelPreview channelPreview = (FlowChannelPreview)view;
                    if (channelId.equals(channelPreview.channel_id))
                        return true;
                }

            }
            return false;
        }

    }  // CameraChannelsPreview

}
