/*
 * Lists cameras found by local discovery whose vendor matches the "tag" argument, next to entries
 * for adding a camera manually or by AirLink. Discovery events arrive through a subscription.
 * Matching cameras are stored by MAC and shown as DiscoveredCameraItem entries. onStop clears them
 * and shuts discovery down. A click either asks for location permission and opens ScreenAirLink
 * with the AirlinkManager, opens an action screen from actionMap, or opens ScreenAddManually with
 * a discovered camera's MAC. If the AirlinkManager cannot be created, the AirLink entry is
 * disabled.
 */
package dssl.client.screens.setup;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.karumi.dexter.Dexter;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.airlink.AirlinkManager;
import dssl.client.common.listeners.SettingsSnackbarPermissionListener;
import dssl.client.eventbus.Subscribe;
import dssl.client.eventbus.UiThread;
import dssl.client.events.DiscoveryCamerasEvent;
import dssl.client.events.SubscriptionWindow;
import dssl.client.restful.Camera;
import dssl.client.restful.Cloud;
import dssl.client.screens.BasePreferenceScreen;
import dssl.client.widgets.CustomPreference;
import dssl.client.widgets.ExpectancePreferenceCategory;
import dssl.client.widgets.IconPreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ScreenCameraDiscovery extends BasePreferenceScreen {

    private static final String PREFERENCE_KEY_ADD_CAMERA_AIRLINK   = "preference_key_add_camera_airlink";
    private static final String PREFERENCE_KEY_ADD_CAMERA_MANUALLY  = "preference_key_add_camera_manually";
    private static final String VENDOR_ACTIVE_CAM                   = "ActiveCam";
    private static final String VENDOR_TRASSIR                      = "TRASSIR";

    /**
     * Maps the path tag chosen in ScreenChoosePath to the vendor name that checkVendor compares
     * case-insensitively. An unknown tag gives null, and no camera matches.
     */
    private static Map<String, String> mapCameraTagVendor = new HashMap<String, String>() {{
        put(ScreenChoosePath.ACTIVCAM_TAG,  VENDOR_ACTIVE_CAM);
        put(ScreenChoosePath.TRASSIRCAM_TAG,VENDOR_TRASSIR);
    }};

    private String                  tag;
    /**
     * Keyed by MAC address, the same string used as the preference key. Null until the first
     * onResume creates it.
     */
    private HashMap<String, Camera> cameras;
    @Nullable
    private String                  selectedVendor;
    private Map<String, Class>      actionMap = null;
    private boolean starting_discovery_cameras = false;
    private ExpectancePreferenceCategory discovered = null;
    /**
     * Stays null when AirlinkManager cannot be constructed.
     */
    private AirlinkManager                    localManager = null;

    /*
     * Initialization & resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference_ac_add);
        // The tag argument is required for vendor filtering and for the screens opened from here.
        if (getArguments() == null) {
            throw new IllegalArgumentException(" must be added arguments!");
        }
        tag = getArguments().getString("tag");
        MainActivity.tabletRestoreBundle = getArguments();
        discovered = (ExpectancePreferenceCategory)findPreference("preference_key_category_discovering");
        // With add order off, discovered entries without an explicit order are sorted by title.
        discovered.setOrderingAsAdded(false);
        makeAirlinkManager();
        // Without a manager the AirLink entry stays visible but disabled, with a not-supported
        // summary.
        if (localManager == null) {
            IconPreference button = (IconPreference)findPreference(PREFERENCE_KEY_ADD_CAMERA_AIRLINK);
            button.setSummary(getString(R.string.preference_this_feature_not_supported_yet));
            button.setEnabled(false);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        actionMap = populateActionMap();
        // Discovery events from here on reach onDiscoveredRegistrator and the running and finish
        // handlers.
        SubscriptionWindow.getDiscoverySubscription().subscribe(this);
        Cloud cloud = Cloud.getInstance();
        if (cloud != null) {
            cloud.updateHealths();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (MainActivity.discovery_cameras != null) {
            MainActivity.discovery_cameras.start();
        }
        // The first resume only creates the map. Later resumes add an entry for each stored camera
        // that has no preference yet.
        if (cameras == null) {
            cameras = new HashMap<>();
            return;
        }
        for (Map.Entry<String, Camera> camera : cameras.entrySet()) {
            if (discovered.findPreference(camera.getKey()) == null) {
                addCameraToScreen(camera.getValue());
            }
        }
    }

    /**
     * Shows the camera's name and lower-cased MAC. If the cloud already has a device whose GUID
     * matches the MAC, the entry gets an "added" note and is disabled.
     */
    private void addCameraToScreen(Camera camera) {
        String mac = camera.getMacAddress();
        DiscoveredCameraItem preference   = new DiscoveredCameraItem(getActivity());
        preference.setTitle(camera.getName());
        preference.setSummary(mac.toLowerCase());
        preference.setEnabled(true);
        if (Cloud.getInstance().getCameraByDeviceGuid(getProperIdFromMac(mac)) != null) {
            preference.setSummary(preference.getSummary() + " " + getString(R.string.preference_summary_added));
            preference.setEnabled(false);
        }
        // The raw MAC is used as the key so that onPreferenceTreeClick can find the camera in the
        // map.
        preference.setKey(camera.getMacAddress());
        discovered.addPreference(preference);
    }

    private Map<String, Class> populateActionMap() {
        Map<String, Class> map = new HashMap<>();
        map.put(PREFERENCE_KEY_ADD_CAMERA_MANUALLY,  ScreenAddManually.class);
        map.put(PREFERENCE_KEY_ADD_CAMERA_AIRLINK, ScreenAirLink.class);
        return map;
    }

    @Override
    public void onDestroyView() {
        SubscriptionWindow.getDiscoverySubscription().unsubscribe(this);
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        cameras.clear();
        if (MainActivity.discovery_cameras != null) {
            MainActivity.discovery_cameras.shutdown();
        }
        // Entries are collected first and removed afterwards, because removing by index while
        // counting up would shift the indices and skip entries. Only discovered entries are
        // removed, and the entries from the XML stay.
        ArrayList<Preference> preferences = new ArrayList<>();
        for (int i = 0; i < discovered.getPreferenceCount(); i++) {
            Preference preference = discovered.getPreference(i);
            if (preference instanceof DiscoveredCameraItem) {
                preferences.add(preference);
            }
        }
        for (Preference preference : preferences) {
            discovered.removePreference(preference);
        }
        super.onStop();
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        String key     = preference.getKey();
        Fragment action = null;
        if (key != null) {
            if (PREFERENCE_KEY_ADD_CAMERA_AIRLINK.equals(key) && actionMap.containsKey(key)) {
                Dexter.withActivity(getActivity())
                        .withPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                        .withListener(new LocationPermissionListener((ViewGroup) getView(), key))
                        .check();
                return true;
            } else if (actionMap.containsKey(key)) {
                action = getFragmentByAction(key);
            } else {
                Camera camera = cameras.get(key);
                action        = new ScreenAddManually();
                Bundle bundle = action.getArguments();
                if (bundle == null) {
                    bundle    = new Bundle();
                }
                bundle.putString("tag", tag);
                bundle.putString("mac", camera.getMacAddress());
                action.setArguments(bundle);
            }
            // Null when reflection failed in getFragmentByAction, so the click is left to the base
            // class.
            if (action == null) {
                return super.onPreferenceTreeClick(preferenceScreen, preference);
            }
            placeFragmentToContent(action);
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Nullable
    private Fragment getFragmentByAction(String key) {
        Fragment action = null;
        try {
            action = (Fragment) actionMap.get(key).newInstance();
            Bundle bundle = action.getArguments();
            if (bundle == null) {
                bundle = new Bundle();
            }
            bundle.putString("tag", tag);
            bundle.putSerializable("manager", localManager);
            action.setArguments(bundle);
        } catch (java.lang.InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
        }
        return action;
    }

    /**
     * Separate method for creating AirlinkManager, since its creation may fail
     * with linkage errors; the manager then stays null.
     */
    private void makeAirlinkManager() {
        // Linkage and class-initialization errors are caught so that the screen still works
        // without AirLink, with localManager left null.
        try {
            localManager = new AirlinkManager();
        } catch (ExceptionInInitializerError e) {
        } catch (UnsatisfiedLinkError e) {
        } catch (NoClassDefFoundError e) {
        }
    }

    /**
     * Returns false when there are no arguments or the camera reports no vendor.
     */
    private boolean checkVendor(Camera camera) {
        if (getArguments() == null || camera.getVendor() == null) {
            return false;
        }
        if (selectedVendor == null) {
            String tag = getArguments().getString("tag");
            selectedVendor = mapCameraTagVendor.get(tag);
        }
        return camera.getVendor().equalsIgnoreCase(selectedVendor);
    }

    @Subscribe(tagged = {Subscribe.Tags.Produced, Subscribe.Tags.Create, Subscribe.Tags.Update})
    @UiThread
    public void onDiscoveredRegistrator(Camera camera) {
        if (getActivity() == null) {
            return;
        }
        if (!cameras.containsKey(camera.getMacAddress())) {
            if (checkVendor(camera)) {
                cameras.put(camera.getMacAddress(), camera);
                addCameraToScreen(camera);
            }
        }
    }

    @Subscribe(tagged = Subscribe.Tags.Running)
    @UiThread
    public void runningDiscoveryRegistrators(DiscoveryCamerasEvent event) {
        // Discovery has started, so the category's wait indicator is shown.
        starting_discovery_cameras = true;
        discovered.setWaitIndicatorVisibility(View.VISIBLE);
    }

    @Subscribe(tagged = Subscribe.Tags.Finish)
    @UiThread
    public void finishedReceiveCloudDevices(DiscoveryCamerasEvent event) {
        starting_discovery_cameras = false;
        ((BaseAdapter) getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
        discovered.setWaitIndicatorVisibility(View.GONE);
    }

    /*
     * Utilities.
     */
    private String getProperIdFromMac(String id) {
        StringBuilder sb = new StringBuilder(id);
        while (sb.indexOf(":") != -1) {
            sb.deleteCharAt(sb.indexOf(":"));
        }
        return sb.toString().toUpperCase();
    }

    /**
     * A marker subclass that lets onStop tell discovered entries apart from the entries loaded
     * from XML.
     */
    private class DiscoveredCameraItem extends CustomPreference {
        public DiscoveredCameraItem(FragmentActivity fragmentActivity) {
            super(fragmentActivity);
        }
    }

    /**
     * Holds the action key until location permission is granted, then opens the matching fragment.
     */
    private class LocationPermissionListener extends SettingsSnackbarPermissionListener {

        private String action;

        public LocationPermissionListener(@NonNull ViewGroup contentView, String action) {
            super(contentView);
            this.action = action;
        }

        @Override
        public void onPermissionGranted(@NonNull String permissionName) {
            placeFragmentToContent(getFragmentByAction(action));
        }
    }
}
