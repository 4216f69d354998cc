/*
 * Builds the top-level settings list: fixed header rows loaded from a resource open other screens
 * through a key-to-class map, while two categories are filled at runtime with one row per
 * registrator and one row per cloud camera. onStart looks up both categories, subscribes a
 * RegistratorListener and a CloudEventListener, and restores the scroll position that onStop
 * saved; onStop unsubscribes both listeners and detaches and removes every registrator row. A
 * registrator row subscribes itself to its registrator's events on first bind and then redraws its
 * icon, title and summary from health and session events. Cloud camera rows are added, updated and
 * removed from camera events, and the cloud header's icon follows whether the cloud session is
 * available.
 */
package dssl.client.screens.preference;

import android.app.Activity;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.eventbus.EventFilter;
import dssl.client.eventbus.Subscribe;
import dssl.client.eventbus.UiThread;
import dssl.client.events.ChangeServerGuidEvent;
import dssl.client.events.ChangeServerNameEvent;
import dssl.client.events.EnumerateCloudCameras;
import dssl.client.events.RegistratorItemEvent;
import dssl.client.events.SessionAvailableEvent;
import dssl.client.events.SubscriptionWindow;
import dssl.client.restful.Channel;
import dssl.client.restful.Cloud;
import dssl.client.restful.CloudCamera;
import dssl.client.restful.CloudCameraPlaceholder;
import dssl.client.restful.CloudTrassir;
import dssl.client.restful.DeviceHealth;
import dssl.client.restful.Health;
import dssl.client.restful.Registrator;
import dssl.client.restful.Server;
import dssl.client.screens.BasePreferenceScreen;
import dssl.client.screens.ScreenCloud;
import dssl.client.screens.setup.ScreenChoosePath;
import dssl.client.widgets.GifIconPreference;
import dssl.client.widgets.IconPreference;
import dssl.client.widgets.IndicationPreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import timber.log.Timber;

public class ScreenSetupHeaders extends BasePreferenceScreen {
    /**
     * Availability computed by the cloud event filter the last time it ran; cloudSessionAvailable
     * reads it to choose the cloud header icon.
     */
    private boolean mLastAvailableCloudService = false;


    /**
     * Only stores the list. onStart scrolls it and onStop reads its first visible position, and
     * both dereference it, so this must have been called before either runs.
     */
    @Override
    public void ensureVisibleLastPositionFor(ListView list) {
        mListOfAllPreferences = list;
    }

    private ListView mListOfAllPreferences = null;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Timber.d(getClass().getSimpleName(),"onAttach");
    }

    /**
     * Holds one HealthRegistratorPreference per registrator, keyed by connectionKey(); looked up
     * again on every onStart.
     */
    private PreferenceCategory registrators = null;
    /**
     * Holds one CloudCameraPreference per cloud camera, keyed by the camera id.
     */
    private PreferenceCategory cameras = null;
    /**
     * Created in onStart; the same instances must stay referenced here so onStop can unsubscribe
     * exactly what was subscribed.
     */
    private RegistratorListener registratorListener = null;
    private CloudEventListener cloudEventListener = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // actionMap is built here so it is ready before any header click reaches
        // onPreferenceTreeClick.
        addPreferencesFromResource(R.xml.preference_headers);
        actionMap = populateActionMap();
    }

    /**
     * Maps header preference keys to the fragment class opened for them. Each class is created
     * reflectively through its no-argument constructor, so any class added here needs an
     * accessible one.
     */
    private Map<String, Class>  populateActionMap(){
        Map<String, Class> actions = new HashMap<String, Class>();
        actions.put("preference_key_app_settings",              ScreenSetupApp.class);
        actions.put("preference_key_protection_settings",       ScreenProtectionSettings.class);
        actions.put("preference_key_discovery_registrators",    ScreenSetupDiscovery.class);
        actions.put("preference_key_info",                      ScreenSetupInfo.class);
        actions.put("preference_key_cloud",                     ScreenCloud.class);
        actions.put("preference_key_choose_path",               ScreenChoosePath.class);
        return actions;
    }

    @Override
    public void onStart() {
        super.onStart();

        registrators =  (PreferenceCategory) findPreference("preference_key_category_registrators");
        // With ordering-as-added turned off, rows without an explicit order are sorted
        // alphabetically by title instead of by insertion order.
        registrators.setOrderingAsAdded(false);

        cameras =  (PreferenceCategory) findPreference("preference_key_category_cameras");
        cameras.setOrderingAsAdded(false);

        // The registrator handlers accept both the Produced and Create tags, so rows appear for
        // registrators reported either way.
        registratorListener = new RegistratorListener();
        SubscriptionWindow.getRegistratorSubscription().subscribe(registratorListener);

        // The listener keeps this Cloud instance and reads its enable, session_id and last_error
        // fields when events arrive.
        cloudEventListener = new CloudEventListener(Cloud.getInstance());
        SubscriptionWindow.getCloudSubscription().subscribe(cloudEventListener);

        ((BaseAdapter) getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();

        // Restores the position saved in onStop after a 200 ms delay on the main thread, using the
        // list handed over by ensureVisibleLastPositionFor.
        MainActivity.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Timber.d(getClass().getSimpleName(),"Smootch to Position "+MainActivity.screen_history.setupHeadersPosition);
                mListOfAllPreferences.setSelection(MainActivity.screen_history.setupHeadersPosition);
            }
        }, 200);

        // The protection row reflects the PIN setting on every start: lock icon and "on" summary
        // when enable_pin is set, open lock and "off" summary otherwise. The null check allows a
        // header resource without this key.
        IconPreference protection = (IconPreference) findPreference("preference_key_protection_settings");
        if (null != protection) {
            protection.setIcon(MainActivity.settings.app.enable_pin ? R.drawable.ic_lock : R.drawable.ic_lock_open);
            protection.setSummary(MainActivity.settings.app.enable_pin ? R.string.protection_on_summary : R.string.protection_off_summary);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saved so the next onStart can scroll back to the same row.
        MainActivity.screen_history.setupHeadersPosition = mListOfAllPreferences.getFirstVisiblePosition();
        Timber.d(getClass().getSimpleName(),"FirstVisiblePosition "+MainActivity.screen_history.setupHeadersPosition);

        SubscriptionWindow.getRegistratorSubscription().unsubscribe(registratorListener);
        SubscriptionWindow.getCloudSubscription().unsubscribe(cloudEventListener);

        // Rows are collected first and removed afterwards, because removing inside the index loop
        // would shift later rows down and skip every other one. Each row is also unsubscribed from
        // its registrator so it stops receiving events once it is gone.
        ArrayList<Preference> trashCanServers  = new ArrayList<Preference>();
        for (int i = 0;i < registrators.getPreferenceCount();i++) {
            Preference preference = registrators.getPreference(i);
            if (preference instanceof HealthRegistratorPreference) {
                trashCanServers.add(preference);
                ((HealthRegistratorPreference) preference).registrator.getEventSubscription().unsubscribe(preference);
            }
        }
        for (Preference preference : trashCanServers) {
            registrators.removePreference(preference);
        }
    }

    /**
     * Opens the details fragment for one registrator; called when a registrator row is clicked.
     */
    public void showRegistratorDetails(Registrator registrator) {
        RegistratorDetails details = new RegistratorDetails();
        details.registrator = registrator;
        placeFragmentToContent(details);
    }

    /**
     * Receives registrator events while the screen is started. Rows are keyed by connectionKey(),
     * so a second event for the same registrator updates the existing row instead of adding a
     * duplicate.
     */
    private class RegistratorListener {
        @Subscribe(tagged = {Subscribe.Tags.Produced, Subscribe.Tags.Create})
        public void enumerateRegistrators(Registrator registrator) {
            // Events that arrive before onStart has looked up the category are ignored.
            if (registrators == null) return;
            Preference preference = registrators.findPreference(registrator.connectionKey());
            // For an existing row only the registrator reference is swapped; title and summary are
            // left as they are here.
            if (preference != null) {
                ((HealthRegistratorPreference) preference).registrator = registrator;
                Timber.d("subscribe to registrator" +
                        "("+ registrator.connectionKey() + ": " + registrator.getName() + " enable " +
                        Boolean.valueOf(registrator.enable).toString() + " id: " + registrator.id);
            } else {
                // When the fragment is detached, the main activity's context is used so the row
                // can still be created.
                FragmentActivity context = getActivity();
                if (context == null) {
                    context = (FragmentActivity) MainActivity.context;
                }
                HealthRegistratorPreference preference1 = new HealthRegistratorPreference(context);
                preference1.setKey(registrator.connectionKey());
                preference1.registrator = registrator;
                preference1.setTitle(registrator.getName());
                // Initial summary; the row refreshes it from its own handlers after its first
                // bind.
                preference1.setSummary(registrator.convertAvailabilityToHumanReadable());
                registrators.addPreference(preference1);
                Timber.d("add registrator(" + registrator.connectionKey() + "): " + registrator.getName() + " enable " + Boolean.valueOf(registrator.enable).toString());
            }
        }

        @Subscribe(tagged = Subscribe.Tags.Delete)
        public void removeRegistrator(Registrator registrator) {
            Timber.d("remove registrator: " + registrator.getName());
            // Unsubscribing before removal stops the deleted registrator from calling into the
            // detached row.
            Preference preference = registrators.findPreference(registrator.connectionKey());
            if (preference != null) {
                registrator.getEventSubscription().unsubscribe(preference);
                registrators.removePreference(preference);
            }
            // On tablets the content pane is then replaced with the discovery screen, posted to
            // the main thread.
            if (MainActivity.isTablet()) {
                MainActivity.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        placeFragmentToContent(new ScreenSetupDiscovery());
                    }
                });
            }
        }
   }

    /**
     * Row for one registrator. It subscribes itself to that registrator's event subscription on
     * first bind, and its handlers then keep icon, title, key and summary current; onStop and
     * removeRegistrator unsubscribe it.
     */
    private class HealthRegistratorPreference extends GifIconPreference implements Preference.OnPreferenceClickListener {
        private Registrator registrator;
        private boolean subscribed = false;

        public HealthRegistratorPreference(FragmentActivity context) {
            super(context, null);
            setOnPreferenceClickListener(this);
            // Calls getPreferenceScreen() on the enclosing fragment, so the fragment's preference
            // screen must already exist when a row is built.
            setRootAdapter((BaseAdapter) getPreferenceScreen().getRootAdapter());
        }

        @Override
        protected void onBindView(View view) {
            super.onBindView(view);
            // The flag makes this setup run once per row, although onBindView runs on every
            // rebind. The registrator field must be set before the first bind because it is
            // dereferenced here.
            if (!subscribed) {
                subscribed = true;
                indicateRegistratorConnectionSummary(registrator);
                indicateRegistratorConnectionState(registrator);
                RegistratorItemEvent itemEvent = new RegistratorItemEvent();
                itemEvent.title = registrator.getName();
                itemEvent.health = MainActivity.settings.getServerHealth(registrator.connectionKey());
                // Seeds the title and health icon from the stored server health before any live
                // event arrives.
                currentRegistrator(itemEvent);
                registrator.getEventSubscription().subscribe(this);
            }
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            showRegistratorDetails(registrator);
            return true; // mark event as processed
        }

        @Subscribe
        @UiThread
        public void currentRegistrator(RegistratorItemEvent event) {
            // Passing null to updateRegistratorAvailabilityEvent refreshes summary and state
            // without touching the icon, which updateRegistratorHealthIcon then sets.
            Timber.d(getClass().getSimpleName(), "RegistratorItemEvent " + event.title + " health " + (event.health != null ? "" : " is null") );
            setTitle(event.title);
            updateRegistratorAvailabilityEvent(null);
            updateRegistratorHealthIcon(event.health);
        }

        /**
         * Chooses the icon from connection state, with the cloud variant for CloudTrassir
         * registrators: disabled or inactive gives the off icon, connecting gives an animated gif,
         * and otherwise the unknown icon is set only when no stored health exists; with stored
         * health the current icon is kept.
         */
        private void updateRegistratorConnectionIcon() {
            boolean isCloud = registrator instanceof CloudTrassir;
            if (registrator.isDisabledConnection() || registrator.isInactiveConnection()) {
                setIcon(isCloud ? R.drawable.cloud_server_health_off : R.drawable.server_health_off);
            } else
            if (registrator.isActiveConnectingNow()) {
                setGif(isCloud ? R.drawable.registrator_from_cloud : R.drawable.registrator_from_network);
            } else
            if (MainActivity.settings.getServerHealth(registrator.connectionKey()) == null ) {
                setIcon(isCloud ? R.drawable.cloud_server_health_unknown : R.drawable.server_health_unknown);
            }
        }

        @Subscribe
        public void updateRegistratorHealthIcon(Health event) {
            // Posted to the UI thread through the activity, so getActivity() must be non-null when
            // a health event arrives.
            getActivity().runOnUiThread(() -> {
                boolean isCloud = registrator instanceof CloudTrassir;
                Timber.e("health is " + (event == null ? "null" : "some"));
                // With no health data, or while the registrator is offline, the icon comes from
                // connection state instead of the health metrics.
                if (event == null) {
                    updateRegistratorConnectionIcon();
                } else
                    if (registrator != null && !registrator.isOnline() ) {
                        updateRegistratorConnectionIcon();
                    }
                    else {
                    // Any single failing metric marks a problem: cpu 96, or 8 of 10 enabled
                    // cameras online, gives the bad icon, while cpu exactly 95 does not. The
                    // non-short-circuit operator evaluates every check.
                    boolean problem = (event.cpu > 95) | (event.disks == 0) | (event.database == 0) | (event.cameras_online != event.cameras_enabled) | (event.network == 0);
                    problem |= (event.scripts == 0);
                    if (event.access_denied) { // access denied looks like unknown health of server
                        setIcon(isCloud ? R.drawable.cloud_server_health_unknown : R.drawable.server_health_unknown);
                    } else if (isCloud) {
                        setIcon(problem ? R.drawable.cloud_server_health_bad : R.drawable.cloud_server_health_ok);
                    } else {
                        Timber.e("health is " + Boolean.toString(problem));
                        setIcon(problem ? R.drawable.server_health_bad : R.drawable.server_health_ok);
                    }
                    // Icon changes show in the list only after the adapter is told to redraw.
                    notifyDataSetChanged();
                }
            });
        }

        @Subscribe
        @UiThread
        public void onChangeRegistratorName(ChangeServerNameEvent event) {
            setTitle(registrator.getName());
        }

        @Subscribe
        public void onChangeRegistratorGuid(ChangeServerGuidEvent event) {
            // Re-keys the row with the new guid carried by the event.
            setKey(event.newServerGuid);
        }

        @Subscribe
        @UiThread
        public void updateRegistratorAvailabilityEvent(SessionAvailableEvent event) {
            // A null event, as passed by currentRegistrator, skips the icon update and refreshes
            // only summary and state.
            if (event != null) {
                updateRegistratorConnectionIcon();
            }
            indicateRegistratorConnectionSummary(registrator);
            indicateRegistratorConnectionState(registrator);
            notifyDataSetChanged();
        }
    }

    /**
     * Row for one cloud camera; a click opens CloudCameraDetails with the camera that
     * addCloudCamera stored in this row.
     */
    private class CloudCameraPreference extends IconPreference implements Preference.OnPreferenceClickListener {
        private CloudCamera camera;
        public CloudCameraPreference(FragmentActivity context) {
            super(context, null);
            setOnPreferenceClickListener(this);
            disableTint();
        }
        @Override
        public boolean onPreferenceClick(Preference preference) {
            CloudCameraDetails details = new CloudCameraDetails();
            details.camera = camera;
            placeFragmentToContent(details);
            return true;
        }
    }

    /**
     * Receives cloud session and cloud camera events while the screen is started, reading state
     * from the Cloud instance given in the constructor.
     */
    private class CloudEventListener {
        Cloud cloud;
        public CloudEventListener(Cloud cloud)
        {
            this.cloud = cloud;
        }

        @EventFilter
        public boolean cloudAvailableStateWasChanged(SessionAvailableEvent event) {
            // Available means the cloud exists, is enabled and has a non-empty session id. The
            // result is stored in mLastAvailableCloudService, which cloudSessionAvailable reads
            // afterwards.
            boolean available = cloud != null && cloud.enable && cloud.session_id.length() > 0;
            if (available != mLastAvailableCloudService) {
                mLastAvailableCloudService = available;
                return true;
            }
            return true;
        }

        /**
         * Refreshes the cloud header: filled icon when available, outlined otherwise; a non-null
         * last_error replaces the usual connection summary.
         */
        @Subscribe(filter = "cloudAvailableStateWasChanged") @UiThread
        public void cloudSessionAvailable(SessionAvailableEvent event) {
            Timber.d("cloudSessionAvailable " + (mLastAvailableCloudService ? "true" : "false"));

            IndicationPreference preference = (IndicationPreference) findPreference("preference_key_cloud");
            preference.setRootAdapter((BaseAdapter) getPreferenceScreen().getRootAdapter());
            preference.setIcon(mLastAvailableCloudService ? R.drawable.ic_cloud : R.drawable.ic_cloud_outlined);

            if (cloud.last_error != null) {
                preference.setSummary(cloud.last_error);
            } else {
                preference.indicateRegistratorConnectionSummary(cloud);
            }
            preference.indicateRegistratorConnectionState(cloud);
            ((BaseAdapter) getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
        }

        @Subscribe(tagged = Subscribe.Tags.Update) @UiThread
        public void updateCloudCamera(CloudCamera camera) {
            // Only existing rows are updated. The camera is handed back to the cloud only once it
            // has health and at least one channel.
            CloudCameraPreference preference = (CloudCameraPreference) cameras.getPreferenceManager().findPreference(camera.id);
            if (preference != null) {
                Server.Channels channels = MainActivity.settings.getServerChannels(camera.id);
                updateCameraPreference(preference, camera, channels);
                if ((camera.health != null) && (channels != null) && (channels.size() != 0)) {
                    cloud.replaceCamera(camera);
                }
            }
        }

        @Subscribe(tagged = {Subscribe.Tags.Create, Subscribe.Tags.Produced}) @UiThread
        public void addCloudCamera(CloudCamera camera) {
            // Adds a row keyed by the camera id only if none exists, then always binds the camera
            // object and redraws it, so repeated Create or Produced events for one id never
            // duplicate rows.
            CloudCameraPreference preference = (CloudCameraPreference) cameras.getPreferenceManager().findPreference(camera.id);
            if (preference == null)
            {
                FragmentActivity context = getActivity();

                if (context == null) {
                    context = (FragmentActivity) MainActivity.context;
                }

                preference = new CloudCameraPreference(context);
                preference.setKey(camera.id);
                cameras.addPreference(preference);
                Timber.d("add camera: " + camera.getName());
            }
            preference.camera = camera;
            updateCameraPreference(preference, camera, MainActivity.settings.getServerChannels(camera.id));
        }

        /**
         * Processing means no channels, or health missing or UNKNOWN; otherwise the row shows
         * online or offline, with the morzh icons when any channel is merged. Example: health
         * CONNECTED with 2 channels, one merged, gives morzh_green, an enabled row and the
         * channels summary formatted with 2.
         */
        private void updateCameraPreference(CloudCameraPreference preference, CloudCamera camera, Server.Channels channels) {
            DeviceHealth health = camera.health;
            boolean isOnline = health != null && health.health_connection_state == DeviceHealth.HealthConnectionState.CONNECTED;
            boolean isProcessing   = (channels == null || channels.size() == 0) || (health == null || health.health_connection_state == DeviceHealth.HealthConnectionState.UNKNOWN);
            boolean isMerged = false;
            if (channels != null) {
                for (Channel ch : channels.values()) {
                    if (ch.id.isMerged) {
                        isMerged = true;
                        break;
                    }
                }
            }
            int icon = isProcessing ? R.drawable.cloud_camera_unknown
                    : (isOnline ? (isMerged ? R.drawable.morzh_green : R.drawable.cloud_camera_online)
                    : (isMerged ? R.drawable.morzh_red : R.drawable.cloud_camera_offline));
            preference.setIcon(icon);
            preference.setTitle(camera.getName());
            if (isProcessing) {
                if (!(camera instanceof CloudCameraPlaceholder)) {
                    // The processing summary is set 100 ms later on the main thread, and only if
                    // the row is still disabled then; placeholder cameras never get it.
                    MainActivity.runOnMainThread(() -> {
                        // Skipped if the row became ready (enabled) within the delay.
                        if (!preference.isEnabled()) {
                            preference.setSummary(R.string.cloud_camera_processing);
                        }
                    }, 100);
                }
                // A disabled row cannot be clicked, so details stay closed until channels and
                // health arrive.
                preference.setEnabled(false);
            } else {
                preference.setEnabled(true);
                // channels is non-null and non-empty here because isProcessing was false; a single
                // channel gets an empty summary.
                if (channels.size() > 1) {
                    preference.setSummary(String.format(getString(R.string.cloud_camera_channels), channels.size()));
                } else {
                    preference.setSummary("");
                }
            }
        }

        @Subscribe(tagged = Subscribe.Tags.Delete) @UiThread
        public void removeCloudCamera(CloudCamera camera) {
            Preference preference = cameras.getPreferenceManager().findPreference(camera.id);
            if (preference != null) {
                cameras.removePreference(preference);
            }
        }

        @Subscribe(tagged = Subscribe.Tags.Running) @UiThread
        public void startedReceiveCloudCameras(EnumerateCloudCameras event) {
            // Each new enumeration run clears every camera row; Create and Produced events then
            // add them again.
            cameras.removeAll();
        }

        @Subscribe(tagged = Subscribe.Tags.Finish) @UiThread
        public void finishedReceiveCloudCameras(EnumerateCloudCameras event) {
            ((BaseAdapter) getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
        }
    }


    /**
     * Keys found in actionMap open a fresh instance of the mapped fragment in the content area,
     * with disableWebPage set for the cloud screen. Instantiation errors are only logged, and
     * every click, mapped or not, still goes on to the superclass.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        final String key = preference.getKey();
        if (actionMap.containsKey(key))
            {
            Class<?> clazz = actionMap.get(key);
            Fragment fragment;
            try {
                fragment = (Fragment) clazz.newInstance();
                if (fragment instanceof ScreenCloud) {
                    ((ScreenCloud) fragment).disableWebPage = true;
                }
                placeFragmentToContent(fragment);
            } catch (java.lang.InstantiationException e) {
                Log.e(getClass().getName(), "Cannot instantiate class name = " + actionMap.get(key).getCanonicalName());
            } catch (IllegalAccessException e) {
                Log.e(getClass().getName(), "No default constructor for class name = " + actionMap.get(key).getCanonicalName());
            }
        }
        else
        {
            Timber.d("unknown for key: "+preference.getKey());

        }

        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
    /**
     * Filled in onCreate; null until then.
     */
    private Map<String, Class> actionMap = null;
}
