/*
 * Shows the settings menu for one cloud channel and routes each menu button to a sub-screen or an
 * action. onCreateView reads the channel id from the arguments, picks an options adapter by
 * whether the channel is lost, shared or merged, and adds one button per adapter row. Each button
 * runs a Callable whose returned screen, if any, is placed into the content container. onStart
 * fills the device, user, tariff and connection fields, and subscribes to channel or cloud events
 * when that data is not loaded yet. onStop drops those subscriptions. Erase and block actions
 * first ask for confirmation, then send a request whose handler holds the screen only weakly.
 */
package dssl.client.screens.cloudchannel;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.eventbus.Subscribe;
import dssl.client.events.SubscriptionWindow;
import dssl.client.models.CloudTariffs;
import dssl.client.network.Response;
import dssl.client.network.handlers.JsonResponseHandler;
import dssl.client.restful.Channel;
import dssl.client.restful.ChannelId;
import dssl.client.restful.Cloud;
import dssl.client.restful.CloudCamera;
import dssl.client.restful.CloudResponseParser;
import dssl.client.restful.DeviceHealth;
import dssl.client.screens.Screen;
import dssl.client.screens.cloudchannel.history.HealthHistoryTableView;
import dssl.client.screens.cloudchannel.publish.PublishCameraView;
import dssl.client.screens.cloudchannel.share.ShareCameraView;
import dssl.client.screens.cloudchannel.specifics.ChannelSpecificsView;
import dssl.client.util.ResourceUtils;
import dssl.client.widgets.ThumbnailView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ScreenChannelSettings extends Screen {

	/**
	 * Set by setDefaultScreenType; getDefaultScreen acts only on TARIFF_CHANGE, and any other
	 * value falls through to the merged/specifics choice.
	 */
	private ScreenChannelSetup.ChannelSettingsScreens defaultScreen;

	/**
	 * Shared by getDefaultScreen and the tariff buttons; returning null instead of a screen makes
	 * goToCloudChannelScreen do nothing, so the toast is the user's only feedback.
	 */
	private final Callable<Screen> screenTariffChangeProducer = () -> {
		if (CloudTariffs.areTariffsAvailable()) {
			return new ScreenChannelTariffChange();
		} else {
			Toast.makeText(MainActivity.context, R.string.no_tariffs_available_hint, Toast.LENGTH_LONG).show();
			return null;
		}
	};

	/**
	 * Holds the root view from onCreateView; most refresh methods look up their text views through
	 * it.
	 */
	private ViewGroup containedView = null;
	/**
	 * Loaded lazily from the "channel_id" argument by loadChannelIdFromBundle and passed on to
	 * every sub-screen.
	 */
	private ChannelId containedChannelId = null;
	/**
	 * Recomputed by doRefreshTariffInfo and read by getShareCameraScreen; it stays false until
	 * tariff data has been shown once.
	 */
	private boolean isPaidChannel = false;
	/**
	 * These two flags keep each event subscription registered at most once, so onStop and the
	 * event handlers unsubscribe only what was subscribed.
	 */
	private boolean channelSubscribed = false;
	private boolean cloudSubscribed = false;

	public ScreenChannelSettings() {
		setSectionId(R.layout.cloud_channel_settings_screen);
	}

	public void setDefaultScreenType(ScreenChannelSetup.ChannelSettingsScreens type) {
		this.defaultScreen = type;
	}

	/**
	 * Example: with TARIFF_CHANGE and tariffs loaded, the tariff screen is returned; with tariffs
	 * missing, the producer returns null without throwing, so null is returned rather than the
	 * fallback. Only an exception reaches the merged/specifics choice below.
	 */
	Screen getDefaultScreen(ChannelId channelId, boolean isSharedChannel) {
		if (this.defaultScreen != null) {
			switch (this.defaultScreen) {
				case TARIFF_CHANGE:
					try {
						return screenTariffChangeProducer.call();
					} catch (Exception e) {
						break;
					}
			}
		}
		if (channelId.isMerged) {
			return new HealthHistoryTableView();
		} else {
			return getChannelSpecificsScreen(channelId, isSharedChannel);
		}
	}

	/**
	 * The cached IP and login are added only when a cloud camera matches the channel's server
	 * GUID; the shared flag is always set, so the specifics screen can read it unconditionally.
	 */
	Screen getChannelSpecificsScreen(ChannelId channelId, boolean isSharedChannel) {
		final Screen specificsScreen = new ChannelSpecificsView();
		CloudCamera eventRelatedCamera = Cloud.getInstance().getCameraByDeviceGuid(channelId.server);
		Bundle bundleArgs = specificsScreen.getArguments();

		if(eventRelatedCamera != null){
			bundleArgs.putSerializable("cached_dev_ip", eventRelatedCamera.dev_ip_address);
			bundleArgs.putSerializable("cached_dev_login", eventRelatedCamera.dev_login);
		}
		bundleArgs.putSerializable("shared_channel", isSharedChannel);

		specificsScreen.setArguments(bundleArgs);
		return specificsScreen;
	}

	/**
	 * Passes the paid flag as last computed by doRefreshTariffInfo, false if the tariff has not
	 * been shown yet.
	 */
	Screen getShareCameraScreen() {
		Screen shareScreen = new ShareCameraView();
		Bundle shareScreenData = shareScreen.getArguments();
		shareScreenData.putSerializable("paid_channel", isPaidChannel);
		shareScreen.setArguments(shareScreenData);
		return shareScreen;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Loaded before anything else because the shared/merged checks and the adapter choice
		// below all read containedChannelId.
		loadChannelIdFromBundle();

		containedView = (ViewGroup)super.onCreateView(inflater, container, savedInstanceState);

		boolean isSharedChannel = Cloud.getInstance().isSharedChannel(containedChannelId);

		// Lost is checked first, so a lost channel never gets the tariff or erase buttons. The
		// shared and merged checks inside each branch then narrow the menu. For example, a shared
		// merged channel gets health history and block user in both branches.
		CommonChannelOptionsAdapter options = null;
		Channel activeChannel = MainActivity.settings.getChannel(containedChannelId);
		if (activeChannel != null && activeChannel.resource_type == CloudResponseParser.ChannelResourceType.CHANNEL_LOST) {
			if (isSharedChannel) {
				options = new MinimalSharedAdapter(MainActivity.context, R.layout.cloud_channel_settings_button);
			} else if (containedChannelId.isMerged) {
				options = new MinimalAdapter(MainActivity.context, R.layout.cloud_channel_settings_button);
			} else {
				options = new LostChannelOptionsAdapter(MainActivity.context, R.layout.cloud_channel_settings_button);
			}
		} else if (isSharedChannel) {
			if (containedChannelId.isMerged) {
				options = new MinimalSharedAdapter(MainActivity.context, R.layout.cloud_channel_settings_button);
			} else {
				options = new SharedChannelOptionsAdapter(MainActivity.context, R.layout.cloud_channel_settings_button);
			}
		} else {
			if (containedChannelId.isMerged) {
				options = new MergedChannelOptionsAdapter(MainActivity.context, R.layout.cloud_channel_settings_button);
			} else {
				options = new MainChannelOptionsAdapter(MainActivity.context, R.layout.cloud_channel_settings_button);
			}
		}
		LinearLayout buttonsContainer = containedView.findViewById(R.id.cloud_channel_buttons_list);
		// The row views are added directly to a LinearLayout, not shown in a list. The count comes
		// from text_res, so buttonFunctions must hold an entry for every index from 0 to count-1.
		// Example: MainChannelOptionsAdapter yields six buttons mapped to entries 0 through 5.
		for (int i = 0, limit = options.getCount(); i < limit; i++) {
			View buttonView = options.getView(i, null, null);
			buttonView.setOnClickListener(new MainMenuClickListener(options.buttonFunctions.get(i)));
			buttonsContainer.addView(buttonView);
		}

		return containedView;
	}

	@Override
	public void onStart() {
		Timber.i("ScreenChannelSettings.onStart");
		super.onStart();
		// Started here so the tariff button, which checks availability only when clicked, can find
		// tariffs later.
		if (!CloudTariffs.areTariffsAvailable()) {
			Cloud.getInstance().getTariffs();
		}
		// Does nothing when onCreateView already loaded the id.
		loadChannelIdFromBundle();
		fillChannelInfoToTable();
		containedView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onStop() {
		// Each flag is cleared before unsubscribing, matching the guard in the refresh methods so
		// a later onStart can subscribe again.
		if (channelSubscribed) {
			channelSubscribed = false;
			SubscriptionWindow.getChannelSubscription(containedChannelId).unsubscribe(this);
		}
		if (cloudSubscribed) {
			cloudSubscribed = false;
			SubscriptionWindow.getCloudSubscription().unsubscribe(this);
		}
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Posted so the reference view has been laid out and reports a real width. The thumbnail
		// width is capped at 480: a 1080-wide reference gives 480, and a 320-wide one gives 320.
		this.containedView.post(() -> {
			if (this.containedView == null) {
				return;
			}
			ThumbnailView channelThumbnail = this.containedView.findViewById(R.id.cloud_channel_settings_thumbnail);
			if (channelThumbnail == null){
				return;
			}
			channelThumbnail.setChannel(this.containedChannelId);
			channelThumbnail.setKeepAspectRatio(true);
			channelThumbnail.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			ViewGroup.LayoutParams params = channelThumbnail.getLayoutParams();
			if (params != null) {
				View refView = this.containedView.findViewById(R.id.video_channel_cloud_settings_screen_view);
				params.width = Math.min(refView.getWidth(), 480);
				channelThumbnail.setLayoutParams(params);
			}
		});
	}

	@Override
	public String getScreenTitle() {
		final Context context = MainActivity.context;
		return context.getString(R.string.title_section_setup);
	}

	/**
	 * A null screen is ignored; the erase and block buttons return null after starting their
	 * dialogs. Otherwise the channel id is added to the target's arguments, and the target goes to
	 * the tablet or phone container.
	 */
	public void goToCloudChannelScreen(Screen toScreen){
		if (toScreen != null) {
			Bundle toScreenParams = toScreen.getArguments();
			toScreenParams.putParcelable("channel_id", containedChannelId);
			toScreen.setArguments(toScreenParams);
			((MainActivity)MainActivity.context).placeFragmentToContent(
					toScreen,
					MainActivity.isTablet() ? R.id.PreferenceContent : R.id.screen_container_phone);
		}
	}

	/**
	 * Returns early for a missing id or a channel not from a cloud camera, leaving the fields as
	 * laid out. Names are fetched on the computation scheduler and applied on the main thread. The
	 * tariff and connection refreshes run synchronously right after.
	 */
	private void fillChannelInfoToTable(){

		Timber.i("ScreenChannelSettings.fillChannelInfoToTable");

		if(containedChannelId == null){
			Timber.d(getClass().getSimpleName(), "Failed to update information: channelId is null");
			return;
		}
		if(!containedChannelId.fromCloudCamera){
			Timber.d(getClass().getSimpleName(), "Failed to update information: channel seems to be not from cloud");
			return;
		}

		// Initialize header fields
		Channel.getChannelInfoSubscription(containedChannelId)
				.subscribeOn(Schedulers.computation())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(names -> {
					// On success
					final TextView connectionString = containedView.findViewById(R.id.cloud_channel_device_text);
					final TextView userString = containedView.findViewById(R.id.cloud_channel_username_text);
					// The result can arrive after the fragment is detached; skipping the update
					// then avoids writing to views of a screen that is gone.
					if (!this.isAdded()) {
						return;
					}
					connectionString.setText(names.first);
					userString.setText(names.second);
				}, Timber::w);

		refreshTariffInfo();
		refreshConnectionStateInfo();
	}

	/**
	 * When the channel is not in settings yet, shows "unknown" and subscribes once;
	 * channelAvailable later fills in the real tariff.
	 */
	private void refreshTariffInfo() {
		TextView tariffText = containedView.findViewById(R.id.cloud_channel_tariff_text);
		Channel channel = MainActivity.settings.getChannel(containedChannelId);
		if (channel == null) {
			tariffText.setText(MainActivity.context.getString(R.string.service_is_unknown));
			tariffText.setTextColor(ResourceUtils.safeGetColor(R.color.textColorPrimary));
			if (!channelSubscribed) {
				channelSubscribed = true;
				SubscriptionWindow.getChannelSubscription(containedChannelId).subscribe(this);
			}
		} else {
			doRefreshTariffInfo(channel);
		}
	}

	/**
	 * Same pattern as refreshTariffInfo, for the camera record keyed by the channel's server GUID;
	 * cameraAvailable completes it.
	 */
	private void refreshConnectionStateInfo() {
		TextView stateText = containedView.findViewById(R.id.cloud_channel_connection_text);
		CloudCamera cameraData = Cloud.getInstance().getCameraByDeviceGuid(containedChannelId.server);
		if (cameraData == null) {
			stateText.setText(MainActivity.context.getString(R.string.unknown));
			stateText.setTextColor(ResourceUtils.safeGetColor(R.color.textColorPrimary));
			if (!cloudSubscribed) {
				cloudSubscribed = true;
				SubscriptionWindow.getCloudSubscription().subscribe(this);
			}
		} else {
			doRefreshConnectionStateInfo(cameraData);
		}
	}

	/**
	 * Unsubscribes before updating so each subscription yields one refresh. The view work is
	 * posted to the main thread because it touches text views.
	 */
	@Subscribe
	public void cameraAvailable(CloudCamera camera) {
		Timber.d(this.getClass().getSimpleName(), "Cloud camera (re)created, requesting health");
		cloudSubscribed = false;
		SubscriptionWindow.getCloudSubscription().unsubscribe(this);
		MainActivity.runOnMainThread(() -> doRefreshConnectionStateInfo(camera));
	}

	/**
	 * A lost channel shows the lost text in error color whatever the health says. Otherwise
	 * CONNECTED shows success color, DISCONNECTED shows error color, and any other state or
	 * missing health shows "unknown". Device parameters are updated from the camera first.
	 */
	private void doRefreshConnectionStateInfo(CloudCamera cameraData) {
		TextView stateText = containedView.findViewById(R.id.cloud_channel_connection_text);
		Cloud.getInstance().updateDevParametersForDevice(cameraData);
		Channel channel = MainActivity.settings.getChannel(containedChannelId);
		if (channel != null && channel.resource_type == CloudResponseParser.ChannelResourceType.CHANNEL_LOST) {
			stateText.setText(MainActivity.context.getString(R.string.lost_channel));
			stateText.setTextColor(ResourceUtils.safeGetColor(R.color.colorError));
		} else {
			if(cameraData.health != null) {
				DeviceHealth.HealthConnectionState healthState = cameraData.health.health_connection_state;
				if (healthState == DeviceHealth.HealthConnectionState.CONNECTED) {
					stateText.setText(MainActivity.context.getString(R.string.availability_state_connected));
					stateText.setTextColor(ResourceUtils.safeGetColor(R.color.colorSuccess));
					return;
				}
				if (healthState == DeviceHealth.HealthConnectionState.DISCONNECTED) {
					stateText.setText(MainActivity.context.getString(R.string.availability_state_not_connected));
					stateText.setTextColor(ResourceUtils.safeGetColor(R.color.colorError));
					return;
				}
			}
			stateText.setText(MainActivity.context.getString(R.string.unknown));
			stateText.setTextColor(ResourceUtils.safeGetColor(R.color.textColorPrimary));
		}
	}

	/**
	 * Mirrors cameraAvailable for the channel subscription, then shows the tariff on the main
	 * thread.
	 */
	@Subscribe
	public void channelAvailable(Channel channel) {
		Timber.d(this.getClass().getSimpleName(), "Cloud channel (re)created, requesting health");
		channelSubscribed = false;
		SubscriptionWindow.getChannelSubscription(containedChannelId).unsubscribe(this);
		MainActivity.runOnMainThread(() -> doRefreshTariffInfo(channel));
	}

	private void doRefreshTariffInfo(Channel channel) {
		// The channel counts as not paid only when the tariff is an empty string and the service
		// type is FREE. Example: tariff "" with FREE gives false; a null tariff with FREE gives
		// true.
		if (channel.tariff == null || !channel.tariff.isEmpty() || channel.service_type != Channel.ServiceType.FREE) {
			isPaidChannel = true;
		} else {
			isPaidChannel = false;
		}
		// A non-empty tariff name is shown as is. Otherwise the FREE service type shows the "off"
		// text and any other type shows the "on" text.
		String tariffString = (channel.tariff != null && !channel.tariff.isEmpty()) ?
				channel.tariff :
				channel.service_type == Channel.ServiceType.FREE ?
						MainActivity.context.getString(R.string.service_is_off) :
						MainActivity.context.getString(R.string.service_is_on);
		// The color depends only on the service status text: a status containing that phrase gets
		// the error color, and everything else gets the success color.
		int color = channel.serviceStatus.contains("Insufficient funds") ?
				ResourceUtils.safeGetColor(R.color.colorError) :
				ResourceUtils.safeGetColor(R.color.colorSuccess);
		TextView tariffText = containedView.findViewById(R.id.cloud_channel_tariff_text);
		tariffText.setText(tariffString);
		tariffText.setTextColor(color);
	}

	/**
	 * The request is sent only from the dialog's yes button, and "no" just closes the dialog. The
	 * result is handled by EraseDeviceHandler with a weak reference to this screen.
	 */
	private void eraseDevice() {

		AlertDialog.Builder confirmationDialogBuilder = new AlertDialog.Builder(
				MainActivity.context,R.style.ThemeOverlay_Trassir_Dialog_Alert_DangerousAction);

		confirmationDialogBuilder
				.setCancelable(true)
				.setTitle(MainActivity.context.getString(R.string.delete_device))
				.setMessage(MainActivity.context.getString(R.string.erase_device_confirmation_text))
				.setPositiveButton(android.R.string.yes, (dialog, which) ->
						Cloud.getInstance().eraseDeviceFromCloud(containedChannelId,
								new EraseDeviceHandler(ScreenChannelSettings.this)))
				.setNegativeButton(android.R.string.no, null)
				.show()
				.show();
	}

	/**
	 * Blocks the user recorded on the channel's cloud camera; nothing is sent when no camera
	 * matches.
	 */
	private void blockUser() {
		AlertDialog.Builder confirmationDialogBuilder = new AlertDialog.Builder(MainActivity.context, R.style.ThemeOverlay_Trassir_Dialog_Alert_DangerousAction);
		confirmationDialogBuilder
				.setCancelable(true)
				.setTitle(MainActivity.context.getString(R.string.block_user))
				.setMessage(MainActivity.context.getString(R.string.block_user_confirmation_text))
				.setPositiveButton(android.R.string.yes, (dialog, which) -> {
					// Block the user who owns the current device
					CloudCamera eventRelatedCamera = Cloud.getInstance().getCameraByDeviceGuid(containedChannelId.server);
					if (eventRelatedCamera != null) {
						String caption = eventRelatedCamera.user;
						JSONObject params = new JSONObject();
						try {
							params.put("caption", caption);
							params.put("blocked_user_email", "^(?i)" + caption.replace(".", "\\.") + "(?-i)$");
						} catch (JSONException e) {
							// A JSON error drops the request silently, with no toast.
							return;
						}
						Cloud.getInstance().blockUser(params, new BlockUserHandler(ScreenChannelSettings.this));
					}
				})
				.setNegativeButton(android.R.string.no, null)
				.show()
				.show();
	}

	/**
	 * Reads the argument only while no id is cached, so repeated calls from onCreateView and
	 * onStart are cheap. A missing id triggers back navigation.
	 */
	private void loadChannelIdFromBundle(){
		ScreenChannelSettings instance = ScreenChannelSettings.this;
		if(instance.containedChannelId == null) {
			Bundle args = getArguments();
			instance.containedChannelId = args.getParcelable("channel_id");
			if(containedChannelId == null){
				Timber.d(getClass().getSimpleName(),"No channel ID");
				onBackPressed();
			}
		}
	}

	// ======================================================
	// Inner Types
	// ======================================================

	private static class EraseDeviceHandler extends JsonResponseHandler{

		/**
		 * Weak so a pending request does not keep a closed screen in memory.
		 */
		WeakReference<ScreenChannelSettings> weakReceptor = null;

		EraseDeviceHandler(ScreenChannelSettings destination){
			this.weakReceptor = new WeakReference<>(destination);
		}

		/**
		 * Only a "success" value of 1 counts as erased. A missing field, malformed JSON or any
		 * exception maps to 0 and shows the failure toast.
		 */
		@Override
		public void process(Response response) {
			try {
				JSONObject result = new JSONObject(response.received_string);
				int erasureResult = result.optInt("success", 0);
				doProcess(erasureResult);
			} catch (Exception ignored) {
				doProcess(0);
			}
		}

		@Override
		public void failed(Response response) {
			doProcess(0);
		}

		/**
		 * Stops silently when the screen was collected or detached, since there is no activity to
		 * post UI work to. On success the camera's cloud information and its connection-key entry
		 * are removed before returning to the wall screen.
		 */
		private void doProcess(int erasureResult) {
			ScreenChannelSettings destination = weakReceptor.get();
			Activity activity = (destination != null) ? destination.getActivity() : null;
			if (activity == null) {
				return;
			}
			if (erasureResult == 1) {
				// Delete camera from cloud
				Cloud cloud = Cloud.getInstance();
				CloudCamera erasedCamera = cloud.getCameraByDeviceGuid(destination.containedChannelId.server);
				if (erasedCamera != null) {
					cloud.deleteCloudCameraInformation(erasedCamera);
					cloud.removeCameraByConnectionKey(erasedCamera.connectionKey());
				}
				activity.runOnUiThread(() -> {
					((MainActivity) MainActivity.context).showWallScreen();
					Toast.makeText(MainActivity.context, R.string.erase_device_success, Toast.LENGTH_LONG).show();
				});
			} else {
				activity.runOnUiThread(() ->Toast.makeText(MainActivity.context, R.string.erase_device_failure, Toast.LENGTH_LONG).show());
			}
		}
	}

	private static class BlockUserHandler extends JsonResponseHandler{

		/**
		 * Weak for the same reason as in EraseDeviceHandler.
		 */
		WeakReference<ScreenChannelSettings> weakReceptor;

		BlockUserHandler(ScreenChannelSettings destination){
			this.weakReceptor = new WeakReference<>(destination);
		}

		/**
		 * Parsing errors leave blockingResult at 0, so malformed replies are reported as a
		 * failure.
		 */
		@Override
		public void process(Response response) {
			int blockingResult = 0;
			try {
				JSONObject result = new JSONObject(response.received_string);
				blockingResult = result.optInt("success", 0);
			} catch (Exception ignored) {
			}
			doBlockUser(blockingResult);
		}

		@Override
		public void failed(Response response) {
			doBlockUser(0);
		}

		/**
		 * On success, cameras of the blocked user are forgotten only if the camera is still found.
		 * Then, on the UI thread, onBackPressed runs twice and a toast is shown.
		 */
		private void doBlockUser(int blockingResult) {
			ScreenChannelSettings destination = weakReceptor.get();
			if(destination == null){
				return;
			}
			if (blockingResult == 1) {
				// Forget cloud cameras of the blocked user
				CloudCamera eventRelatedCamera = Cloud.getInstance().getCameraByDeviceGuid(destination.containedChannelId.server);
				String blockedUserName = null;
				if (eventRelatedCamera != null) {
					blockedUserName = eventRelatedCamera.user;
					Cloud.getInstance().forgetCloudCamerasFromUser(blockedUserName);
				}
				((Activity) MainActivity.context).runOnUiThread(() -> {
					destination.onBackPressed();
					destination.onBackPressed();
					Toast.makeText(MainActivity.context, R.string.block_user_success, Toast.LENGTH_LONG).show();
				});
			} else {
				((Activity)MainActivity.context).runOnUiThread(() ->
						Toast.makeText(MainActivity.context, R.string.block_user_failure, Toast.LENGTH_LONG).show());
			}
		}
	}

	/**
	 * Subclasses fill images_res and text_res as parallel arrays of equal length and key
	 * buttonFunctions by the same position. The ArrayAdapter's own item list is never filled, so
	 * getCount is overridden to use text_res.
	 */
	private static class CommonChannelOptionsAdapter extends ArrayAdapter<String> {

		static class ViewHolder {
			ImageView image;
			TextView title;
		}

		private LayoutInflater inflater = null;
		protected int[] images_res = null;
		protected int[] text_res = null;
		Map<Integer, Callable<Screen>> buttonFunctions = new HashMap<>();

		CommonChannelOptionsAdapter(Context context, int resource) {
			super(context, resource);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return text_res.length;
		}

		/**
		 * A view is reused from its ViewHolder tag when convertView is given. onCreateView always
		 * passes null, so every call inflates a fresh row.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.cloud_channel_settings_button, null);
				holder = new ViewHolder();
				holder.image = convertView.findViewById(R.id.cloud_enter_settings_icon);
				holder.title = convertView.findViewById(R.id.cloud_enter_settings_text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.image.setImageResource(images_res[position]);
			holder.title.setText(MainActivity.context.getString(text_res[position]));

			return convertView;
		}
	}

	/**
	 * Full menu for an owned, active, unmerged channel. Erase returns null after the dialog or
	 * demo toast, so no navigation follows.
	 */
	private class MainChannelOptionsAdapter extends CommonChannelOptionsAdapter {

		MainChannelOptionsAdapter(Context context, int resource) {
			super(context, resource);

			images_res = new int[]{
					R.drawable.cloud_settings_tarif_pic,
					R.drawable.cloud_settings_share_pic,
					R.drawable.cloud_settings_publish_pic,
					R.drawable.cloud_settings_config_pic,
					R.drawable.cloud_settings_health_pic,
					R.drawable.cloud_settings_erase_pic
			};
			text_res = new int[]{
					R.string.change_tarrif,
					R.string.share_with_another_user,
					R.string.publish,
					R.string.camera_specifics,
					R.string.health_history,
					R.string.delete_device
			};
			buttonFunctions.put(0, screenTariffChangeProducer);
			buttonFunctions.put(1, ScreenChannelSettings.this::getShareCameraScreen);
			buttonFunctions.put(2, PublishCameraView::new);
			buttonFunctions.put(3, () -> getChannelSpecificsScreen(containedChannelId, false));
			buttonFunctions.put(4, HealthHistoryTableView::new);
			// Demo accounts get a rejection toast instead of the erase dialog; the toast is posted
			// to the UI thread through the main activity.
			buttonFunctions.put(5, () -> {
				// If demo account, show error message
				if (Cloud.getInstance().isDemoAccount()) {
					((Activity)MainActivity.context).runOnUiThread(() -> Toast.makeText(MainActivity.context, R.string.demo_account_changes_rejected,Toast.LENGTH_LONG).show());
				} else {
					eraseDevice();
				}
				return null;
			});
		}
	}

	/**
	 * An owned merged channel offers only tariff change and health history.
	 */
	private class MergedChannelOptionsAdapter extends CommonChannelOptionsAdapter {

		MergedChannelOptionsAdapter(Context context, int resource) {
			super(context, resource);

			images_res = new int[]{
					R.drawable.cloud_settings_tarif_pic,
					R.drawable.cloud_settings_health_pic
			};
			text_res = new int[]{
					R.string.change_tarrif,
					R.string.health_history
			};
			buttonFunctions.put(0, screenTariffChangeProducer);
			buttonFunctions.put(1, HealthHistoryTableView::new);
		}
	}

	/**
	 * A shared channel opens specifics with the shared flag set to true and offers blocking
	 * instead of erasing.
	 */
	private class SharedChannelOptionsAdapter extends CommonChannelOptionsAdapter {

		SharedChannelOptionsAdapter(Context context, int resource) {
			super(context, resource);

			images_res = new int[]{
					R.drawable.cloud_settings_config_pic,
					R.drawable.cloud_settings_health_pic,
					R.drawable.cloud_settings_block_user_pic
			};
			text_res = new int[]{
					R.string.camera_specifics,
					R.string.health_history,
					R.string.block_user
			};
			buttonFunctions.put(0, () -> getChannelSpecificsScreen(containedChannelId, true));
			buttonFunctions.put(1, HealthHistoryTableView::new);
			buttonFunctions.put(2, () -> {
				// If demo account, show error message
				if (Cloud.getInstance().isDemoAccount()) {
					((Activity)MainActivity.context).runOnUiThread(() -> Toast.makeText(MainActivity.context, R.string.demo_account_changes_rejected,Toast.LENGTH_LONG).show());
				} else {
					blockUser();
				}
				return null;
			});
		}
	}

	/**
	 * Used for shared merged channels and lost shared channels: health history and block user
	 * only.
	 */
	private class MinimalSharedAdapter extends CommonChannelOptionsAdapter {

		MinimalSharedAdapter(Context context, int resource) {
			super(context, resource);

			images_res = new int[]{
					R.drawable.cloud_settings_health_pic,
					R.drawable.cloud_settings_block_user_pic
			};
			text_res = new int[]{
					R.string.health_history,
					R.string.block_user
			};
			buttonFunctions.put(0, HealthHistoryTableView::new);
			buttonFunctions.put(1, () -> {
				// If demo account, show error message
				if (Cloud.getInstance().isDemoAccount()) {
					((Activity)MainActivity.context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(MainActivity.context, R.string.demo_account_changes_rejected,Toast.LENGTH_LONG).show();
						}
					});
				} else {
					blockUser();
				}
				return null;
			});
		}
	}

	/**
	 * Used for lost merged channels: health history only.
	 */
	private class MinimalAdapter extends CommonChannelOptionsAdapter {

		MinimalAdapter(Context context, int resource) {
			super(context, resource);

			images_res = new int[]{
					R.drawable.cloud_settings_health_pic
			};
			text_res = new int[]{
					R.string.health_history
			};
			buttonFunctions.put(0, HealthHistoryTableView::new);
		}
	}

	/**
	 * A lost owned channel keeps share, publish, specifics and health history, but has no tariff
	 * or erase button.
	 */
	private class LostChannelOptionsAdapter extends CommonChannelOptionsAdapter {

		LostChannelOptionsAdapter(Context context, int resource) {
			super(context, resource);

			images_res = new int[]{
					R.drawable.cloud_settings_share_pic,
					R.drawable.cloud_settings_publish_pic,
					R.drawable.cloud_settings_config_pic,
					R.drawable.cloud_settings_health_pic
			};
			text_res = new int[]{
					R.string.share_with_another_user,
					R.string.publish,
					R.string.camera_specifics,
					R.string.health_history
			};
			buttonFunctions.put(0, ScreenChannelSettings.this::getShareCameraScreen);
			buttonFunctions.put(1, PublishCameraView::new);
			buttonFunctions.put(2, () -> getChannelSpecificsScreen(containedChannelId, false));
			buttonFunctions.put(3, HealthHistoryTableView::new);
		}
	}

	/**
	 * Wraps one button's Callable. Any exception it throws is logged and causes no navigation; a
	 * null result is passed on and then ignored by goToCloudChannelScreen.
	 */
	private class MainMenuClickListener implements View.OnClickListener{
		Callable<Screen> fn = null;

		MainMenuClickListener(Callable<Screen> fn){
			this.fn = fn;
		}

		@Override
		public void onClick(View view) {
			try {
				Screen screen = fn.call();
				goToCloudChannelScreen(screen);
			} catch (Exception exc) {
				Timber.d(this.getClass().getSimpleName(), "Failed to navigate cloud camera menu");
			}
		}
	}
}
