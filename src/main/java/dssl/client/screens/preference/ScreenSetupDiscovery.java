/*
 * Lists TRASSIR recorders found on the local network and in the cloud account under one category,
 * with a wait indicator shown while either source is still reporting. onStart subscribes to the
 * event channels, starts local discovery and either asks the cloud to refresh health or, when
 * offline, streams the user's stored servers from the database. Each model arrives through an add
 * method, which files it in the models map by connection key and adds a matching item. Clicking an
 * item looks its key up in that map to open cloud creation or RegistratorAccession. onStop
 * disposes the database stream, shuts down discovery, unsubscribes and hides the indicator.
 */
package dssl.client.screens.preference;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.data.ServerRepository;
import dssl.client.db.MainDatabase;
import dssl.client.eventbus.Subscribe;
import dssl.client.eventbus.UiThread;
import dssl.client.events.DiscoveryLocalTrassirModels;
import dssl.client.events.EnumerateCloudTrassirModels;
import dssl.client.events.SubscriptionWindow;
import dssl.client.restful.Cloud;
import dssl.client.restful.CloudTrassir;
import dssl.client.restful.CloudTrassirModel;
import dssl.client.restful.DeviceHealth;
import dssl.client.restful.LocalTrassir;
import dssl.client.restful.LocalTrassirModel;
import dssl.client.restful.Server;
import dssl.client.restful.TrassirModel;
import dssl.client.widgets.CustomPreference;
import dssl.client.widgets.ExpectancePreferenceCategory;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.HashMap;

import timber.log.Timber;

public class ScreenSetupDiscovery extends RegistratorCreator {

    /**
     * Set by the cloud "start" handler and cleared by the cloud "finish" handler; the indicator is
     * hidden only when this and the local flag are both false.
     */
    private boolean starting_discovery_cloud_devices;
    private boolean starting_discovery_registrators;
    private ExpectancePreferenceCategory discovered;
    /**
     * Maps a connection key to its model; the same key is used as the preference key, so clicks
     * can find the model and repeat reports are ignored.
     */
    private HashMap<String, TrassirModel> models;
    /**
     * Held only so onStop can cancel the offline database stream.
     */
    private Disposable trailedServersDisposable;

    public ScreenSetupDiscovery() {
        starting_discovery_cloud_devices = false;
        starting_discovery_registrators = false;
        discovered = null;
        models = new HashMap<String, TrassirModel>();
        trailedServersDisposable = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.addPreferencesFromResource(R.xml.preference_discovery);
        discovered = (ExpectancePreferenceCategory) findPreference("preference_key_category_discovering");
        // Turns off insertion-order ordering for the discovered items.
        discovered.setOrderingAsAdded(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Shown on start; hidden again below if no run started, else by the two finish handlers
        // once neither flag is set.
        discovered.setWaitIndicatorVisibility(View.VISIBLE);

        // Registers this fragment for the events handled by the @Subscribe methods below; onStop
        // removes both registrations.
        SubscriptionWindow.getCloudSubscription().subscribe(this);
        SubscriptionWindow.getDiscoverySubscription().subscribe(this);

        if (MainActivity.discovery != null) {
            MainActivity.discovery.start();
            // Called directly with null so the local flag is set and the indicator stays visible
            // as soon as discovery starts.
            onStartReceivingLocalTrassirModels(null);
        }

        Cloud cloud = Cloud.getInstance();
        if (cloud.isOnline()) {
            cloud.updateHealths();
        } else if (!cloud.isDisabledConnection()) {
            // Offline: show servers stored locally for the cloud user
            MainDatabase database = MainDatabase.getInstance();
            // doOnSubscribe runs during subscribe, still inside onStart, so the cloud flag is
            // already set when the check below runs; doAfterTerminate then calls the finish
            // handler, which clears it. Errors are only logged.
            trailedServersDisposable = new ServerRepository(database.getCloudUsersDao(), database.getServersDao(), database.getChannelsDao(),
                    database.getCloudServerOfflineCapabilitiesDao())
                    .getAllTrailedServersForUser(cloud.getUser())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(subscription -> onStartReceivingCloudTrassirModels(null))
                    .doAfterTerminate(() -> onFinishReceivingCloudTrassirModels(null))
                    .subscribe(this::addCloudTrassirModel, Timber::e);
        }
        // Example: with no discovery object and the cloud online, neither flag was set, so the
        // indicator shown above is hidden again here.
        if (!starting_discovery_cloud_devices && !starting_discovery_registrators)
            discovered.setWaitIndicatorVisibility(View.GONE);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (trailedServersDisposable != null) {
            trailedServersDisposable.dispose();
            trailedServersDisposable = null;
        }

        // Discovery is started on every onStart and shut down on every onStop.
        if (MainActivity.discovery != null)
            MainActivity.discovery.shutdown();

        SubscriptionWindow.getCloudSubscription().unsubscribe(this);
        SubscriptionWindow.getDiscoverySubscription().unsubscribe(this);
        discovered.setWaitIndicatorVisibility(View.GONE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // A null key skips all lookups and goes straight to the base click handling.
        String key = preference.getKey();
        if (key != null) {
            // The add item opens RegistratorAccession with no model, unlike a discovered local
            // item, which passes its model in.
            if (key.contentEquals("preference_key_add_registrator")) {
                placeFragmentToContent(new RegistratorAccession());
                return true;
            }
            // Keys that are not in the map give null, match neither branch and only reach super.
            TrassirModel model = models.get(key);
            if (model instanceof CloudTrassirModel) {
                createCloudTrassir((CloudTrassirModel) model);
            } else if (model instanceof LocalTrassirModel) {
                RegistratorAccession registratorAccession = new RegistratorAccession();
                registratorAccession.model = (LocalTrassirModel) model;
                placeFragmentToContent(registratorAccession);
            }
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Subscribe(tagged = Subscribe.Tags.Running)
    @UiThread
    public void onStartReceivingCloudTrassirModels(EnumerateCloudTrassirModels models) {
        starting_discovery_cloud_devices = true;
        discovered.setWaitIndicatorVisibility(View.VISIBLE);
    }

    @Subscribe(tagged = {Subscribe.Tags.Produced, Subscribe.Tags.Create})
    @UiThread
    public void addCloudTrassirModel(CloudTrassirModel model) {
        // Returns early when the fragment is detached, because the new item needs the activity as
        // its context.
        if (getActivity() == null) return;
        // The first model reported for a connection key wins; later reports for the same key add
        // nothing.
        if (this.models.containsKey(model.getConnectionKey())) return;

        this.models.put(model.getConnectionKey(), model);
        DiscoveredRegistratorItem discItem = new DiscoveredRegistratorItem(getActivity());
        discItem.setTitle(String.format("%s [%s]", model.getName(), model.getAccount()));
        discItem.setKey(model.getConnectionKey());
        // A cloud server is shown as already added only when the saved connection under the same
        // key is a CloudTrassir.
        if (MainActivity.settings.getServerConnection(model.getConnectionKey()) instanceof CloudTrassir) {
            discItem.setEnabled(false);
            discItem.setSummary(getString(R.string.preference_summary_added));
        }
        discovered.addPreference(discItem);
        Timber.d("add cloud trassir model: " + model.getName() + " key: " + model.getConnectionKey());
    }

    @Subscribe(tagged = Subscribe.Tags.Finish)
    @UiThread
    public void onFinishReceivingCloudTrassirModels(EnumerateCloudTrassirModels models) {
        // Refreshes every discovered item, skipping other preferences and any item the Cloud
        // singleton has no model for.
        for (int i = 0; i < discovered.getPreferenceCount(); ++i) {
            Preference preference = discovered.getPreference(i);
            if (!(preference instanceof DiscoveredRegistratorItem)) continue;
            DiscoveredRegistratorItem discovered_registrator = (DiscoveredRegistratorItem) preference;
            CloudTrassirModel model = Cloud.getInstance().getTrassirModel(preference.getKey());
            if (model != null) {
                DeviceHealth health = model.getHealth();
                if (MainActivity.settings.getServerConnection(model.getConnectionKey()) instanceof CloudTrassir) {
                    discovered_registrator.setEnabled(false);
                    discovered_registrator.setSummary(getString(R.string.preference_summary_added));
                } else {
                    // With no health data the summary is left unchanged; states other than
                    // CONNECTED and DISCONNECTED enable the item but keep its old summary.
                    if (health != null) {
                        discovered_registrator.setEnabled(true);
                        if (health.health_connection_state == DeviceHealth.HealthConnectionState.CONNECTED) {
                            discovered_registrator.setSummary(getString(R.string.preference_summary_online));
                            discovered_registrator.setSummaryTextColor(getResources().getColor(R.color.colorSuccess));
                        }
                        if (health.health_connection_state == DeviceHealth.HealthConnectionState.DISCONNECTED) {
                            discovered_registrator.setSummary(getString(R.string.preference_summary_offline));
                            discovered_registrator.setSummaryTextColor(getResources().getColor(R.color.colorError));
                        }
                    }
                }
                discovered_registrator.willBeInvalidate();
            }
        }
        // Clears only the cloud flag; if local discovery is still running, the indicator stays
        // visible until that run finishes.
        starting_discovery_cloud_devices = false;
        if (starting_discovery_registrators) return;
        discovered.setWaitIndicatorVisibility(View.GONE);
    }

    @Subscribe(tagged = Subscribe.Tags.Running)
    @UiThread
    public void onStartReceivingLocalTrassirModels(DiscoveryLocalTrassirModels models) {
        starting_discovery_registrators = true;
        discovered.setWaitIndicatorVisibility(View.VISIBLE);
    }

    @Subscribe(tagged = {Subscribe.Tags.Produced, Subscribe.Tags.Create})
    @UiThread
    public void addLocalTrassirModel(LocalTrassirModel model) {
        if (getActivity() == null) return;
        if (this.models.containsKey(model.getConnectionKey())) return;

        this.models.put(model.getConnectionKey(), model);
        DiscoveredRegistratorItem discItem = new DiscoveredRegistratorItem(getActivity());
        discItem.setTitle(String.format("%s [%s]", model.getName(), model.getAddress()));
        discItem.setKey(model.getConnectionKey());
        // Local recorders are matched to saved servers by GUID rather than by connection key; the
        // first LocalTrassir match marks the item as added.
        for (Server server : MainActivity.settings.getAddedServersById(model.getGuid())) {
            if (server instanceof LocalTrassir) {
                discItem.setEnabled(false);
                discItem.setSummary(getString(R.string.preference_summary_added));
                break;
            }
        }
        discovered.addPreference(discItem);
        Timber.d("add local trassir model: %s key: %s", model.getName(), model.getConnectionKey());
    }

    @Subscribe(tagged = Subscribe.Tags.Finish)
    @UiThread
    public void onFinishReceivingLocalTrassirModels(DiscoveryLocalTrassirModels models) {
        // Mirrors the cloud finish handler: the indicator is hidden only if no cloud run is still
        // in progress.
        starting_discovery_registrators = false;
        if (starting_discovery_cloud_devices) return;
        discovered.setWaitIndicatorVisibility(View.GONE);
    }

    /**
     * A marker subclass that lets the cloud finish handler tell discovered items apart from the
     * other preferences in the category.
     */
    public class DiscoveredRegistratorItem extends CustomPreference {
        DiscoveredRegistratorItem(FragmentActivity context) {
            super(context);
        }
    }
}
