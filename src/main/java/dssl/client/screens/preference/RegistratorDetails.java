/*
 * Shows and edits one registrator (a server connection) as a preference screen: its name, address,
 * ports, credentials, cloud-login and enable flags, plus a live health panel and a
 * connection-state row. onResume installs a DetailsChangeListener whose one-argument methods fill
 * a preference from the registrator and whose two-argument methods write an edited value back;
 * onPause removes it and saves the registrator into settings. The two custom preferences,
 * RegistratorHealth and ConnectionState, subscribe to the registrator's event subscription after
 * loading, and are unsubscribed in onPause or when the server is removed. The remove menu action
 * checks channel usage on an IO thread, then shows a confirmation dialog whose checkbox state
 * lives in a shared field.
 */
package dssl.client.screens.preference;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.dialogs.DebugConnectionLog;
import dssl.client.eventbus.Subscribe;
import dssl.client.eventbus.UiThread;
import dssl.client.events.SessionAvailableEvent;
import dssl.client.restful.Cloud;
import dssl.client.restful.CloudTrassir;
import dssl.client.restful.Health;
import dssl.client.restful.Registrator;
import dssl.client.restful.Server;
import dssl.client.screens.BasePreferenceScreen;
import dssl.client.util.StringUtils;
import dssl.client.widgets.ConsecutiveEditTextPreference;
import dssl.client.widgets.CustomPreference;
import dssl.client.widgets.ExpectancePreferenceCategory;
import dssl.client.widgets.IndicationPreference;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import timber.log.Timber;

/**
 * The registrator field must be assigned before onResume runs; while it is null, onResume and
 * onPause skip all registrator work and the screen keeps its XML defaults.
 */
public class RegistratorDetails extends RegistratorManipulator
{
	private ConnectionState connectionStatePreference;
	private RegistratorHealth healthPreference;
	private ExpectancePreferenceCategory healthCategory;
	public Registrator registrator;

	/**
	 * Three states, reset each time showRemoveDialog runs: null means the dialog had no checkbox,
	 * false means it was shown and left unchecked, true means it was checked.
	 */
	private Boolean isRemovingChannelsFromTemplates = null;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Both preferences are built here with the activity as context, so they exist before
		// onResume adds them to the health category.
		connectionStatePreference = new ConnectionState(activity);
		healthPreference = new RegistratorHealth(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference_registrator_details);
		// The XML resource must declare this key as an ExpectancePreferenceCategory, or the cast
		// throws ClassCastException.
		healthCategory = (ExpectancePreferenceCategory) findPreference("preference_key_category_registrator_health");
	}


	@Override
	public void onStart()
	{
		super.onStart();
		setHasOptionsMenu(true);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The listener is present only between onResume and onPause, so preference edits reach the
		// registrator only while the screen is visible.
		setOnChangeListener(new DetailsChangeListener());
		if (registrator != null)
		{
			String title = String.format(MainActivity.context.getString(R.string.screen_title_connection_name), registrator.getName());
			((MainActivity)MainActivity.context).getSupportActionBar().setTitle(title);

			// Clearing first keeps repeated resumes from adding the same two preferences twice.
			healthCategory.removeAll();

			// The subscription is deferred through addAfterLoadTask rather than made here;
			// healthPreference's handlers write to TextViews that are only looked up in
			// onCreateView.
			connectionStatePreference.addAfterLoadTask(() ->
					registrator.getEventSubscription().subscribe(connectionStatePreference));
			healthCategory.addPreference(connectionStatePreference);

			healthPreference.addAfterLoadTask(() ->
					registrator.getEventSubscription().subscribe(healthPreference));

			// The health panel appears only for an online registrator, while the connection-state
			// row is always shown.
			if (registrator.isOnline())
				healthCategory.addPreference(healthPreference);

			healthPreference.setKey(registrator.id);

			connectionStatePreference.indicateRegistratorConnectionTitle(registrator);
			// The category's wait indicator is visible only while a connection attempt is in
			// progress, and the availability handler in ConnectionState repeats this check.
			if (registrator.isActiveConnectingNow())
				healthCategory.setWaitIndicatorVisibility(View.VISIBLE);
			else
				healthCategory.setWaitIndicatorVisibility(View.GONE);

			// Records this server in the screen history, which also stops the application settings
			// from being the screen shown.
			MainActivity.screen_history.last_showing_server_id = registrator.localId;
			MainActivity.screen_history.show_application_settings = false;
		}
	}
	@Override
	public void onPause()
	{
		super.onPause();
		setOnChangeListener(null);
		if (registrator != null)
		{
			// Every pause stores the possibly edited registrator back into settings; the two
			// unsubscribes mirror the subscriptions made in onResume.
			MainActivity.settings.addServer(registrator);
			registrator.getEventSubscription().unsubscribe(healthPreference);
			registrator.getEventSubscription().unsubscribe(connectionStatePreference);
		}
		// onResume replaced the action bar title with the connection name, so the current screen
		// restores its own title.
		if (MainActivity.current_screen != null)
			MainActivity.current_screen.updateScreenTitle();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.action_registrator_remove)
		{
			// The channel-usage lookup runs on an IO thread and its result reaches
			// showRemoveDialog on the main thread; an error is only logged, and no dialog appears
			// then.
			Single.fromCallable(() -> MainActivity.settings.serverChannelsAreUsage(registrator.localId))
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(this::showRemoveDialog, Timber::e);
			return true;
		}
		else
			return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Clearing first keeps items left by another screen out of this menu.
		menu.clear();
		inflater.inflate(R.menu.registrator_details, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	private void showRemoveDialog(boolean serverChannelsUsed)
	{
		// Captured when the dialog is built, because the positive handler later sets registrator
		// to null.
		final int localId = registrator.localId;
		final boolean isPhoneDevice = MainActivity.isPhoneDevice();

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.ThemeOverlay_Trassir_Dialog_Alert_DangerousAction)
			.setMessage(R.string.dialog_message_delete_server)
			.setPositiveButton(R.string.delete, (dialog, which) ->
			{
				// A toast is shown only when the dialog carried the checkbox. Trace: channels
				// used, box unchecked, getAddedServersCount returns 1, so no_alternative is true
				// and the "removed without channels" message is chosen.
				if (isRemovingChannelsFromTemplates != null)
				{
					int message_id;
					if (isRemovingChannelsFromTemplates)
					{
						message_id = R.string.toast_removed_server_channels;
					}
					else
					{
						boolean no_alternative = false;
						boolean alternative_exists = false;
						Server server = MainActivity.settings.getServer(localId);
						if (server != null)
						{
							int added_server_count = MainActivity.settings.getAddedServersCount(server.id);
							no_alternative = added_server_count == 1;
							alternative_exists = added_server_count > 1;
						}

						if (serverChannelsUsed && no_alternative)
							message_id = R.string.toast_removed_server_without_channels;
						else if (alternative_exists)
							message_id = R.string.toast_removed_alternative_server;
						else
							message_id = R.string.toast_removed_server;
					}
					Toast.makeText(getContext(), message_id, Toast.LENGTH_LONG).show();
				}

				// Unsubscribing before removal keeps both preferences from receiving further
				// events from a server that is gone.
				registrator.getEventSubscription().unsubscribe(healthPreference);
				registrator.getEventSubscription().unsubscribe(connectionStatePreference);
				// The second argument is true only when the checkbox was shown and left unchecked;
				// with no checkbox it is false.
				MainActivity.settings.removeServer(registrator.localId, isRemovingChannelsFromTemplates != null && !isRemovingChannelsFromTemplates);
				// Nulling the field makes onPause skip addServer, which would otherwise put the
				// removed server back into settings.
				registrator = null;
				// On phones the screen is closed after removal, while on other devices it stays
				// open with no registrator.
				if (isPhoneDevice)
					getActivity().onBackPressed();
			})
			.setNegativeButton(R.string.cancel, null);

		// The checkbox is offered only when the server's channels are in use and at most one added
		// server shares registrator.id; it starts as false to match the unchecked box.
		if (serverChannelsUsed && (MainActivity.settings.getAddedServersCount(registrator.id) <= 1))
		{
			isRemovingChannelsFromTemplates = false;
			View checkBoxView = getLayoutInflater().inflate(R.layout.layout_dialog_checkbox, null);
			CheckBox removeTemplatesHint = checkBoxView.findViewById(R.id.checkbox_dialog);
			removeTemplatesHint.setText(R.string.dialog_option_remove_server_channels);
			removeTemplatesHint.setOnCheckedChangeListener((buttonView, isChecked) -> isRemovingChannelsFromTemplates = isChecked);

			builder.setView(checkBoxView);
		}
		else
			isRemovingChannelsFromTemplates = null;

		builder.show();
	}

	// проверяет, можно ли добавить сервер $address с портом $sdkPort
	// возможно ли это вообще и не добавлен ли уже
	@NonNull
	private Completable validateLocalTrassir(@NonNull String address, int sdkPort)
	{
		return getServerRepository()
				.getLocalServer(address, sdkPort)
				.flatMapCompletable(serverEntity -> Completable.create(emitter ->
				{
					// Validation fails only when another entity, whose id differs from this
					// registrator's localId, is already added at that address and port; matching
					// this registrator itself passes, so unchanged values validate.
					if (serverEntity.getId() != registrator.localId && serverEntity.isAdded())
						emitter.onError(new IllegalStateException(getString(R.string.hint_server_already_added)));
					else
						emitter.onComplete();
				}));
	}

	private class AddressValidator implements ConsecutiveEditTextPreference.Validator
	{
		@NonNull
		@Override
		public Completable validate(@NonNull String newValue)
		{
			// A new address is checked together with the registrator's current SDK port, because
			// the pair identifies the server.
			return validateLocalTrassir(newValue, registrator.getSdkPort());
		}
	}

	private class SdkPortValidator implements ConsecutiveEditTextPreference.Validator
	{
		@NonNull
		@Override
		public Completable validate(@NonNull String newValue)
		{
			// сначала надо проверить, что порт можно превратить в число
			int newPortNumber = StringUtils.parsePort(newValue, MainActivity.settings.defaultSdkPort);

			// затем, можно ли добавить сервер с таким адресом и номером SDK-порта
			return validateLocalTrassir(registrator.address, newPortNumber);
		}
	}

	private class DetailsChangeListener extends BasePreferenceScreen.InvokedChangeListener
	{
		/**
		 * Does nothing when the preference is null or the key has no child, so repeated setup
		 * calls cannot fail on an entry that was already removed.
		 */
		private void removePreferenceByKey(Preference preference, @NonNull String key)
		{
			PreferenceCategory category = (PreferenceCategory)preference;
			if (category == null)
				return;
			Preference child = category.findPreference(key);
			if (child != null)
				category.removePreference(child);
		}

		public void category_registrator_settings(Preference preference)
		{
		}

		/**
		 * Rebuilds the category from scratch, adding the health panel only for an online
		 * registrator and then the connection-state row.
		 */
		public void category_registrator_health(Preference preference)
		{
			PreferenceCategory category = (PreferenceCategory)preference;
			category.removeAll();
			if (registrator.isOnline())
				category.addPreference(healthPreference);
			category.addPreference(connectionStatePreference);
		}

		public void category_registrator_details(Preference preference)
		{
			// Cloud registrators lose the host and both port fields, while all others lose the
			// cloud-connect checkbox.
			if (registrator instanceof CloudTrassir)
			{
				removePreferenceByKey(preference, "preference_key_registrator_host");
				removePreferenceByKey(preference, "preference_key_registrator_sdk_port");
				removePreferenceByKey(preference, "preference_key_registrator_video_port");
			}
			else
			{
				removePreferenceByKey(preference, "preference_key_use_cloud_connect");
			}
		}

		public void registrator_alternative_name(Preference preference)
		{
			EditTextPreference name = (EditTextPreference)preference;
			name.setText(registrator.getConnectionName());
			// The name stays editable even while the registrator is enabled, unlike the connection
			// fields.
			name.setEnabled(true);
		}
		public void registrator_alternative_name(Preference preference, Object newValue)
		{
			registrator.setConnectionName((String) newValue);
		}

		public void show_network_channels(Preference preference)
		{
			CheckBoxPreference show_network_channels = (CheckBoxPreference) preference;
			show_network_channels.setChecked(registrator.showNetworkChannels);
			show_network_channels.setEnabled(true);
		}
		public void show_network_channels(Preference preference, Object newValue)
		{
			// An unchanged value is ignored, so re-applying the same checkbox state does not touch
			// the registrator.
			if (registrator.showNetworkChannels == (boolean) newValue)
				return;

			registrator.showNetworkChannels = (Boolean)newValue;
		}

		public void registrator_host(Preference preference)
		{
			ConsecutiveEditTextPreference address = (ConsecutiveEditTextPreference) preference;
			address.setText(registrator.address);
			// Address and ports can be edited only while the registrator is disabled; a fresh
			// validator is attached on each setup.
			address.setEnabled(!registrator.enable);

			address.setValidator(new AddressValidator());
		}
		public void registrator_host(Preference preference, Object newValue)
		{
			registrator.address = (String) newValue;
		}

		public void registrator_sdk_port(Preference preference)
		{
			ConsecutiveEditTextPreference sdk_port = (ConsecutiveEditTextPreference) preference;
			sdk_port.setText(registrator.getSdkPort() + "");
			sdk_port.setEnabled(!registrator.enable);

			sdk_port.setValidator(new SdkPortValidator());
		}
		public Object registrator_sdk_port(Preference preference, Object newValue)
		{
			// defaultSdkPort is passed to parsePort as the fallback, and the stored port is
			// returned as text, so the value handed back is what was actually saved rather than
			// the raw input.
			registrator.setSdkPort(StringUtils.parsePort((String) newValue, MainActivity.settings.defaultSdkPort));
			return String.valueOf(registrator.getSdkPort());
		}

		public void registrator_video_port(Preference preference)
		{
			EditTextPreference video_port = (EditTextPreference) preference;
			video_port.setText(registrator.getVideoPort() + "");
			video_port.setEnabled(!registrator.enable);
		}
		public Object registrator_video_port(Preference preference, Object newValue)
		{
			// Same pattern as the SDK port, with defaultVideoPort as the fallback and the stored
			// value returned as text.
			registrator.setVideoPort(StringUtils.parsePort((String) newValue, MainActivity.settings.defaultVideoPort));
			return String.valueOf(registrator.getVideoPort());
		}
		
		public void use_cloud_connect(Preference preference)
		{
			Timber.d("AttachPreference " + preference.getKey());
			CheckBoxPreference us_cc = (CheckBoxPreference) preference;
			us_cc.setChecked(registrator.useCloudLogin);
			// Cloud connect, like the address fields, can be changed only while the registrator is
			// disabled.
			us_cc.setEnabled(!registrator.enable);
		}

		public void use_cloud_connect(Preference preference, Object newValue)
		{
			Timber.d("UpdatePreference " + preference.getKey() + " us cc " + newValue);
			// An unchanged value returns early, so none of the credential rewriting below runs.
			if (registrator.useCloudLogin == (boolean)newValue)
				return;

			registrator.useCloudLogin = (boolean)newValue;
			// With cloud login on, the username and password fields are locked because their
			// values come from the cloud account.
			EditTextPreference user = (EditTextPreference) findPreference("preference_key_registrator_username");
			user.setEnabled(!registrator.useCloudLogin);

			EditTextPreference password = (EditTextPreference) findPreference("preference_key_registrator_password");
			password.setEnabled(!registrator.useCloudLogin);

			if (registrator.useCloudLogin)
			{
				// The cloud account's user and password are copied into the registrator and shown
				// in the fields, and the password change is also passed through
				// onPreferenceChange.
				Cloud cloud = Cloud.getInstance();

				registrator.setUser(cloud.user);
				user.setText(cloud.user);

				registrator.password = cloud.password;
				onPreferenceChange(password, registrator.password);
				password.setText(registrator.password);
			}
			else
			{
				// Turning cloud login off clears both credentials instead of keeping the cloud
				// ones.
				registrator.setUser("");
				user.setText("");

				registrator.password = "";
				password.setText("");
			}
			updatePreferenceOnScreen(user);
			updatePreferenceOnScreen(password);
			updateAllPreferences();

			// Connects right away under cloud login when the registrator is online or ready to
			// renew its session.
			if (registrator.useCloudLogin && (registrator.isOnline() || registrator.isReadyForRenewSession()))
				registrator.enable();

			((BaseAdapter)getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
		}

		public void registrator_username(Preference preference)
		{
			EditTextPreference username = (EditTextPreference) preference;

			// Under cloud login the field shows the cloud account user rather than the
			// registrator's own.
			username.setText((registrator.useCloudLogin) ? Cloud.getInstance().user : registrator.user);
			username.setEnabled(!registrator.enable && !registrator.useCloudLogin);
		}
		public void registrator_username(Preference preference, Object newValue)
		{
			registrator.setUser((String) newValue);
		}

		public void registrator_password(Preference preference)
		{
			EditTextPreference password = (EditTextPreference) preference;

			password.setText((registrator.useCloudLogin) ? Cloud.getInstance().password : registrator.password);
			// Editable only when the registrator is disabled and cloud login is off, matching the
			// rule in use_cloud_connect.
			password.setEnabled(!registrator.enable && !registrator.useCloudLogin);
		}
		public void registrator_password(Preference preference, Object newValue)
		{
			registrator.password = (String) newValue;
		}
		
		public void registrator_enable(Preference preference)
		{
			CheckBoxPreference connected = (CheckBoxPreference) preference;
			connected.setChecked(registrator.enable);
		}
		public void registrator_enable(Preference preference, Object newValue)
		{
			boolean value = (boolean)newValue;

			// The other preferences are switched to the opposite of the new value, with this
			// preference's key passed along.
			switchEnableForAllPreferences(!value, preference.getKey());

			if (value)
				registrator.enable();
			else
			{
				// Disabling also removes this registrator's channels from settings.
				registrator.disable();
				MainActivity.settings.removeServerChannels(registrator);
			}
			
			// These overrides follow the bulk switch: credentials stay locked under cloud login,
			// while the name and network-channel options are editable in either state.
			findPreference("preference_key_registrator_username").setEnabled(!value && !registrator.useCloudLogin);
			findPreference("preference_key_registrator_password").setEnabled(!value && !registrator.useCloudLogin);
			findPreference("preference_key_registrator_alternative_name").setEnabled(true);
			findPreference("preference_key_show_network_channels").setEnabled(true);

			updateAllPreferences();
			((BaseAdapter)getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
		}
	}

	/**
	 * Shows the health fields in three colours: grey for unknown or no access, the error colour
	 * for failures, and the success colour for normal values.
	 */
	private class RegistratorHealth extends CustomPreference
	{
		private TextView cpu_value;
		private TextView disks_value;
		private TextView database_value;
		private TextView cameras_value;
		private TextView network_value;
		private TextView scripts_value;
		private TextView uptime_value;
		private TextView version_value;
		private TextView archive_days_value;
		private TextView sp_value;
		private TextView gp_value;

		private final int unknown_text_color;
		private final int error_text_color;
		private final int normal_text_color;

		public RegistratorHealth(Context context)
		{
			super(context, null);
			unknown_text_color = context.getResources().getColor(R.color.textColorPrimaryDisabled);
			error_text_color = context.getResources().getColor(R.color.colorError);
			normal_text_color = context.getResources().getColor(R.color.colorSuccess);
			setLayoutResource(R.layout.server_health);
		}

		@Override
		protected View onCreateView(ViewGroup parent)
		{
			View preferenceView = super.onCreateView(parent);

			cpu_value = (TextView) preferenceView.findViewById(R.id.CPUValue);
			disks_value = (TextView) preferenceView.findViewById(R.id.disksValue);
			database_value = (TextView) preferenceView.findViewById(R.id.databaseValue);
			cameras_value = (TextView) preferenceView.findViewById(R.id.camerasValue);
			network_value = (TextView) preferenceView.findViewById(R.id.networkValue);
			archive_days_value = (TextView) preferenceView.findViewById(R.id.ArchiveDaysValue);
			scripts_value = (TextView) preferenceView.findViewById(R.id.ScriptsValue);
			uptime_value = (TextView) preferenceView.findViewById(R.id.UptimeValue);
			version_value = (TextView) preferenceView.findViewById(R.id.VersionValue);
			sp_value = (TextView) preferenceView.findViewById(R.id.SPLevelValue);
			gp_value = (TextView) preferenceView.findViewById(R.id.GPLevelValue);

			// The first fill uses the health cached in settings under the registrator's connection
			// key, or shows everything as unknown when there is no registrator.
			refreshRegistratorHealth((registrator != null) ? MainActivity.settings.getServerHealth(registrator.connectionKey()) : null);
			refreshVersion();
			return preferenceView;
		}

		@Subscribe
		@UiThread
		public void updateRegistratorHealthIcon(Health registrator_health)
		{
			// Called with each new Health value; it refreshes all fields and then notifyChanged
			// lets the preference redraw.
			refreshRegistratorHealth(registrator_health);
			refreshVersion();
			notifyChanged();
		}

		@Subscribe(tagged = {Subscribe.Tags.Disable, Subscribe.Tags.Failed})
		@UiThread
		public void onDisableRegistratorEvent(SessionAvailableEvent changedRegistrator)
		{
			// On Disable or Failed events the fields return to unknown, since the last health
			// values no longer apply.
			refreshRegistratorHealth(null);
			refreshVersion();
			notifyChanged();
		}

		private void refreshVersion()
		{
			String unknown = MainActivity.context.getString(R.string.unknown);

			// Version, SP and GP levels are shown only for an online registrator; an empty string
			// is shown as unknown in the error colour.
			if ((registrator != null) && registrator.isOnline())
			{
				if (registrator.version.length() == 0)
				{
					version_value.setText(unknown);
					version_value.setTextColor(error_text_color);
				}
				else
				{
					version_value.setText(registrator.version);
					version_value.setTextColor(normal_text_color);
				}

				if (registrator.sp_level.length() == 0)
				{
					sp_value.setText(unknown);
					sp_value.setTextColor(error_text_color);
				}
				else
				{
					sp_value.setText(registrator.sp_level);
					sp_value.setTextColor(normal_text_color);
				}

				if (registrator.gp_level.length() == 0)
				{
					gp_value.setText(unknown);
					gp_value.setTextColor(error_text_color);
				}
				else
				{
					gp_value.setText(registrator.gp_level);
					gp_value.setTextColor(normal_text_color);
				}
			}
			else
			{
				// An offline registrator or a missing one shows all three as unknown in the error
				// colour.
				version_value.setText(unknown);
				version_value.setTextColor(error_text_color);
				sp_value.setText(unknown);
				sp_value.setTextColor(error_text_color);
				gp_value.setText(unknown);
				gp_value.setTextColor(error_text_color);
			}
		}

		private void refreshRegistratorHealth(Health registrator_health)
		{
			String unknown = MainActivity.context.getString(R.string.unknown);

			// With no health data, every field except the version group is shown as unknown in
			// grey.
			if (registrator_health == null)
			{
				cpu_value.setText(unknown);
				cpu_value.setTextColor(unknown_text_color);

				uptime_value.setText(unknown);
				uptime_value.setTextColor(unknown_text_color);

				disks_value.setText(unknown);
				disks_value.setTextColor(unknown_text_color);

				database_value.setText(unknown);
				database_value.setTextColor(unknown_text_color);

				cameras_value.setText(unknown);
				cameras_value.setTextColor(unknown_text_color);

				network_value.setText(unknown);
				network_value.setTextColor(unknown_text_color);

				archive_days_value.setText(unknown);
				archive_days_value.setTextColor(unknown_text_color);

				scripts_value.setText(unknown);
				scripts_value.setTextColor(unknown_text_color);

				return;
			}

			// When access is denied, the same fields show the no-access text in grey instead of
			// values.
			if (registrator_health.access_denied)
			{
				String no_access = MainActivity.context.getString(R.string.no_access);
				cpu_value.setText(no_access);
				cpu_value.setTextColor(unknown_text_color);

				uptime_value.setText(no_access);
				uptime_value.setTextColor(unknown_text_color);

				disks_value.setText(no_access);
				disks_value.setTextColor(unknown_text_color);

				database_value.setText(no_access);
				database_value.setTextColor(unknown_text_color);

				cameras_value.setText(no_access);
				cameras_value.setTextColor(unknown_text_color);

				network_value.setText(no_access);
				network_value.setTextColor(unknown_text_color);

				archive_days_value.setText(no_access);
				archive_days_value.setTextColor(unknown_text_color);

				scripts_value.setText(no_access);
				scripts_value.setTextColor(unknown_text_color);

				return;
			}

			// A negative CPU value means unknown.
			if (registrator_health.cpu < 0)
			{
				cpu_value.setText(unknown);
				cpu_value.setTextColor(unknown_text_color);
			}
			else
			{
				cpu_value.setText(registrator_health.cpu + " %");
				// A load of 95 or more uses the error colour, so 94 shows normal and 95 shows an
				// error.
				cpu_value.setTextColor((registrator_health.cpu < 95) ? normal_text_color : error_text_color);
			}

			if (registrator_health.uptime >= 0)
			{
				// The uptime is split in seconds, with a year taken as 365 days and a month as 30
				// days, and leftover seconds under a minute dropped. Trace for 90061: 0 years, 0
				// months, 1 day, then 3661 left gives 1 hour, then 61 left gives 1 minute.
				final String[] uptime_meters = MainActivity.context.getResources()
						.getStringArray(R.array.uptime);
				// years, months, days, hours, minutes
				final Long uptime_meter_values[] = {0L, 0L, 0L, 0L, 0L};
				Long rest_value = registrator_health.uptime;

				uptime_meter_values[0] = rest_value / (long)(365 * 24 * 60 * 60);
				rest_value    %=       (long)(365 * 24 * 60 * 60);
				uptime_meter_values[1] = rest_value / (long)(30 * 24 * 60 * 60);
				rest_value    %=       (long)(30 * 24 * 60 * 60);
				uptime_meter_values[2] = rest_value / (long)(24 * 60 * 60);
				rest_value    %=       (long)(24 * 60 * 60);
				uptime_meter_values[3] = rest_value / (long)(60 * 60);
				rest_value    %=       (long)(60 * 60);
				uptime_meter_values[4] = rest_value / 60;

				// Finds the largest unit that is not zero; in the trace above that is days, index
				// 2.
				int highest_none_zero_meter_index = -1;
				for (int i = 0; i < uptime_meter_values.length; i++)
				{
					if (0 != uptime_meter_values[i])
					{
						highest_none_zero_meter_index = i;
						break;
					}
				}

				String uptimeFormatted;
				if (highest_none_zero_meter_index == -1)
				{
					// Under one minute every unit is zero, so the sixth entry of the uptime array
					// is used, and that array needs at least six entries.
					uptimeFormatted = uptime_meters[5];
				}
				else if (highest_none_zero_meter_index == uptime_meter_values.length - 1
						|| uptime_meter_values[highest_none_zero_meter_index + 1] == 0)
				{
					uptimeFormatted = uptime_meter_values[highest_none_zero_meter_index] + " "
							+ uptime_meters[highest_none_zero_meter_index];
				}
				else
				{
					uptimeFormatted = uptime_meter_values[highest_none_zero_meter_index] + " "
							+ uptime_meters[highest_none_zero_meter_index] + " "
							+ uptime_meter_values[highest_none_zero_meter_index + 1] + " "
							+ uptime_meters[highest_none_zero_meter_index + 1];
				}

				uptime_value.setText(uptimeFormatted);
				uptime_value.setTextColor(normal_text_color);
			}
			else
			{
				uptime_value.setText(unknown);
				uptime_value.setTextColor(unknown_text_color);
			}

			// Maps a status number to text and colour: negative means unknown in grey, zero means
			// error, positive means ok. Every branch overwrites the initial assignment.
			class HealthCaption
			{
				public String caption;
				public int color;

				public HealthCaption(int parameter_value)
				{
					caption = MainActivity.context.getString(R.string.error);
					color = error_text_color;

					if (parameter_value < 0)
					{
						caption = MainActivity.context.getString(R.string.unknown);
						color = unknown_text_color;
					}
					else if (parameter_value == 0)
					{
						caption = MainActivity.context.getString(R.string.error);
						color = error_text_color;
					}
					else
					{
						caption = MainActivity.context.getString(R.string.ok);
						color = normal_text_color;
					}
				}
			}

			HealthCaption disks_status = new HealthCaption(registrator_health.disks);
			disks_value.setText(disks_status.caption);
			disks_value.setTextColor(disks_status.color);

			HealthCaption database_status = new HealthCaption(registrator_health.database);
			database_value.setText(database_status.caption);
			database_value.setTextColor(database_status.color);

			// A negative online count means unknown.
			if (registrator_health.cameras_online < 0)
			{
				cameras_value.setText(unknown);
				cameras_value.setTextColor(unknown_text_color);
			}
			else
			{
				cameras_value.setText(registrator_health.cameras_online + " / " + registrator_health.cameras_enabled);
				// The error colour is used whenever the online and enabled camera counts differ,
				// so 7 / 8 is red.
				cameras_value.setTextColor((registrator_health.cameras_online != registrator_health.cameras_enabled) ? error_text_color : normal_text_color);
			}

			HealthCaption network_status = new HealthCaption(registrator_health.network);
			network_value.setText(network_status.caption);
			network_value.setTextColor(network_status.color);

			if (registrator_health.disks_stat_main_days < 0)
			{
				archive_days_value.setText(unknown);
				archive_days_value.setTextColor(unknown_text_color);
			}
			else
			{
				// Day counts are truncated to int, and the private and subscription counts are
				// appended only when positive. Main 30.7, private 0 and subscription 5 shows as 30
				// / 5.
				String archive_days_text = (int) registrator_health.disks_stat_main_days + "";
				if (registrator_health.disks_stat_priv_days > 0)
				{
					archive_days_text += " / " + (int) registrator_health.disks_stat_priv_days;
				}
				if (registrator_health.disks_stat_subs_days > 0)
				{
					archive_days_text += " / " + (int) registrator_health.disks_stat_subs_days;
				}
				archive_days_value.setText(archive_days_text);
				archive_days_value.setTextColor(normal_text_color);
			}

			HealthCaption scripts_status = new HealthCaption(registrator_health.scripts);
			scripts_value.setText(scripts_status.caption);
			scripts_value.setTextColor(scripts_status.color);
		}
	}

	/**
	 * Shows the connection title for the registrator, and clicking it can open a debug connection
	 * log.
	 */
	private class ConnectionState extends IndicationPreference implements Preference.OnPreferenceClickListener
	{
		public ConnectionState(Context context)
		{
			super(context, null);
			setOnPreferenceClickListener(this);
		}

		@Subscribe
		@UiThread
		public void onAvailabilityChangedEvent(SessionAvailableEvent event)
		{
			Timber.d("SessionAvailableEvent %s", event.serverAvailabilityState.toString());
			// Each availability change refreshes the title and the category's wait indicator, as
			// onResume does.
			indicateRegistratorConnectionTitle(registrator);
			if (registrator.isActiveConnectingNow())
				healthCategory.setWaitIndicatorVisibility(View.VISIBLE);
			else
				healthCategory.setWaitIndicatorVisibility(View.GONE);

			// On AVAILABLE the category is rebuilt, so the health panel appears once the
			// registrator is online.
			if (event.serverAvailabilityState ==  Server.AvailabilityState.AVAILABLE)
			{
				healthCategory.removeAll();
				if (registrator.isOnline())
					healthCategory.addPreference(healthPreference);
				healthCategory.addPreference(connectionStatePreference);
			}
			willBeInvalidate();
			notifyChanged();
		}

		@Override
		public boolean onPreferenceClick(Preference preference)
		{
			// The debug log opens only after touchSecretCounter exceeds 4, and the click is
			// reported as handled in either case.
			if (MainActivity.touchSecretCounter > 4)
				new DebugConnectionLog(getContext(), registrator).show();
			return true;
		}
	}
}
