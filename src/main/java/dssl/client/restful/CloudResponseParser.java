/*
 * Turns cloud JSON responses into client model objects and registers them with the Cloud
 * singleton. parseCloudDevicesList walks a devices array: Trassir entries become CloudTrassirModel
 * records, plus one camera per merge channel and, when create_vtrassir is false, one per archived
 * lost channel. Other device types become a CloudCamera whose channels come from the record and
 * permanent-record settings and then the resources list. Channel data stored earlier in
 * MainActivity.settings is merged in through copyTokenAndRatioIfExists before each camera is
 * handed to Cloud.addOrReplaceCameraWithChannels. parseWebloginToCloud applies a login response to
 * the node session, the Cloud session state, the shares and the balance.
 */
package dssl.client.restful;

import androidx.annotation.NonNull;

import dssl.client.MainActivity;
import dssl.client.eventbus.Subscribe;
import dssl.client.events.CloudMessageAvailableEvent;
import dssl.client.events.SubscriptionWindow;
import dssl.client.network.Response;
import dssl.client.util.Utils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only static members, so the parsers share no state of their own; everything they change lives in
 * Cloud and MainActivity.settings.
 */
public class CloudResponseParser {
    /**
     * JSON keys read from device, resource, service and balance objects in the cloud responses.
     */
    public static final String ATTRIBUTE_DEVICE_TYPE = "device_type";
    public static final String ATTRIBUTE_DEVICE_SERVICES = "services";
    public static final String ATTRIBUTE_DEVICE_SERVICE_STATUS = "service_status";
    public static final String ATTRIBUTE_DEVICE_GUID = "device_guid";
    public static final String ATTRIBUTE_DEVICE_NAME = "device_name";
    public static final String ATTRIBUTE_DEVICE_RESOURCES = "device_hv_resources";
    public static final String ATTRIBUTE_DEVICE_RECORD_CHANNELS = "record_channel";
    public static final String ATTRIBUTE_DEVICE_PERMANENT_RECORD_CHANNELS = "permanent_record";
    public static final String ATTRIBUTE_DEVICE_SETTINGS = "device_hv_settings";
    public static final String ATTRIBUTE_DEVICE_RECORD_CHANNEL_GUID = "channel_guid";
    public static final String ATTRIBUTE_RESOURCE_GUID = "resource_guid";
    public static final String ATTRIBUTE_DEVICE_RECORD_CHANNEL_TARIFF = "tariff";
    public static final String ATTRIBUTE_DEVICE_RECORD_CHANNEL_TARIFF_ID = "tariff_id";
    public static final String ATTRIBUTE_MONEY = "money";
    public static final String ATTRIBUTE_BALANCE = "balance";
    public static final String ATTRIBUTE_CURRENCY = "currency";
    public static final String ATTRIBUTE_NEGATIVE_BALANCE = "negative_balance";
    public static final String ATTRIBUTE_RESOURCE_TYPE = "resource_type";
    public static final String ATTRIBUTE_RESOURCE_NUMBER = "resource_number";
    public static final String ATTRIBUTE_DEVICE_COORDINATES = "device_coordinates";
    public static final String ATTRIBUTE_DEVICE_TIMEZONE = "device_timezone";
    public static final String ATTRIBUTE_DEVICE_MODEL = "device_model";
    public static final String ATTRIBUTE_DEVICE_VENDOR = "device_vendor";
    public static final String ATTRIBUTE_DEVICES = "devices";
    public static final String ATTRIBUTE_DEVICE_IS_ACTIVE = "is_active";
    public static final String ATTRIBUTE_DEVICE_ID = "device_id";
    public static final String ATTRIBUTE_RESOURCE_NAME = "resource_name";
    public static final String ATTRIBUTE_CAMERA_RESOURCES = "resources";
    public static final String ATTRIBUTE_CAMERA_CHANNELS = "channels";
    public static final String ATTRIBUTE_TARIFF_PARAMS = "tariffs_params";
    public static final String ATTRIBUTE_HEALTH = "health";
    public static final String PREFERENCE_KEY_CLOUD = "preference_key_cloud";
    public static final String PREFERENCE_KEY_CLOUD_ENABLE = "preference_key_cloud_enable";
    public static final String PREFERENCE_KEY_CLOUD_HOST = "preference_key_cloud_host";
    public static final String PREFERENCE_KEY_CLOUD_ACCOUNT = "preference_key_cloud_account";
    public static final String PREFERENCE_KEY_CLOUD_PASSWORD = "preference_key_cloud_password";
    public static final String PREFERENCE_KEY_CLOUD_AUTH_TYPE = "preference_key_cloud_auth_type";
    public static final int CLOUD_HISTORY_ENTRIES_CHUNK = 100;

    /**
     * Finds or creates the camera for one device and refreshes its identity fields. The lookup
     * uses a connection key built from device_guid and the parent's account. A different camera
     * that already carries the same record id is removed when create_vtrassir is set or it is a
     * placeholder; otherwise an IllegalStateException is thrown. Defaults are filled only for a
     * newly created camera, so a reused camera keeps its model, vendor and password.
     */
    @NonNull
    private static CloudCamera constructCloudCamera(JSONObject device, JSONObject parent_json, JSONObject health, String hub, String nodeKey, String device_id, String device_guid, String device_name, String device_type, boolean merge_channel, boolean create_vtrassir) {
        String record_channel_guid = device_guid;
        // A merge camera's id gets a suffix, for example "x::channel:0" becomes "x::channel:0-m",
        // so it never matches the real camera's id. The connection key below still uses the
        // unsuffixed guid.
        if (merge_channel) { //Костылек для merge channel, чтобы они не перетирали реальную камеру
            record_channel_guid += "-m";
        }
        Cloud cloud_inst = Cloud.getInstance();
        CloudCamera camera;
        // check exists camera by cloud connection key
        String key = Utils.createConnectionKey(device_guid, parent_json.optString("account"));
        camera = cloud_inst.getCameraByConnectionKey(key);
        // add/replace camera, by device guid purposes
        CloudCamera eqDeviceGuid = cloud_inst.getCameraByDeviceGuid(record_channel_guid);
        // This case applies only when nothing matches the connection key but some other camera,
        // under another key, already holds this record id.
        if (eqDeviceGuid != null && camera == null) {
            if (create_vtrassir || eqDeviceGuid instanceof CloudCameraPlaceholder)
                cloud_inst.removeCameraByConnectionKey(eqDeviceGuid.connectionKey());
            else
                throw new IllegalStateException("Equal device guids on different nodes");
        }
        // A fake camera found under the key is dropped, and a real CloudCamera is created in its
        // place below.
        if (camera instanceof FakeCloudCamera) {
            cloud_inst.removeCameraByConnectionKey(camera.connectionKey());
            camera = null;
        }
        if (camera == null) {
            camera = new CloudCamera(key);
            fillCloudCameraDefaults(camera, parent_json.optString("account"), device);
        }
        // These fields are overwritten on every call, for new and reused cameras alike. deviceId
        // here replaces the value that fillCloudCameraDefaults read from the JSON.
        camera.id = record_channel_guid;
        camera.deviceId = device_id;
        camera.name = device_name;
        camera.destiny = device_type;
        camera.nodeKey = nodeKey;
        camera.hub = hub;
        fillCloudCameraHealth(camera, health);
        // Merge cameras get relayConnection false; ordinary devices get true.
        camera.relayConnection = !merge_channel;
        // constructChannel reads has_hw_archive from json_device only when it is set, so without
        // create_vtrassir a new camera's channels keep the default.
        if (create_vtrassir) {
            camera.json_device = device;
        }
        return camera;
    }

    /**
     * Passes device type "PushCamera" with merge_channel true, so the id gets the "-m" suffix and
     * relaying is turned off.
     */
    private static CloudCamera constructCloudCameraForMergeChannel(JSONObject device, JSONObject parent_json, JSONObject health, String hub, String nodeKey, String device_id, String device_guid, String device_name, boolean create_vtrassir) {
        return constructCloudCamera(device, parent_json, health, hub, nodeKey, device_id, device_guid, device_name, "PushCamera", true, create_vtrassir);
    }


    /**
     * Builds a channel from a resource object. The name falls back to the camera name and
     * resource_number falls back to 0. Only the main stream is marked available; merge channels
     * later reset both streams from the bitrate keys.
     */
    @NonNull
    private static Channel constructChannel(CloudCamera camera, int resource_type, String channel_guid, JSONObject channel) {
        Channel result;
        result = new Channel(camera, channel_guid);
        result.name = channel.optString(ATTRIBUTE_RESOURCE_NAME, camera.name);
        result.resource_number = channel.optInt(ATTRIBUTE_RESOURCE_NUMBER, 0);
        result.resource_type = ChannelResourceType.getByValue(resource_type);
        if (camera.json_device != null)
            result.have_hardware_archive = camera.json_device.optBoolean("has_hw_archive");
        if (result.isLost())
            result.rights = 259;
        result.setSubStreamAvailable(false);
        result.setMainStreamAvailable(true);
        return result;
    }

    /**
     * When a stored channel exists under channel_guid, its data is copied over the new one. If the
     * copy leaves rights at 0, the rights computed by constructChannel are restored. For example,
     * a new lost channel with rights 259 over a stored one with rights 0 keeps 259. A null map or
     * a missing key leaves the channel unchanged.
     */
    private static void copyTokenAndRatioIfExists(Channel result, String channel_guid, Server.Channels existing) {
        if (existing != null && existing.containsKey(channel_guid)) { // fetch existing access token & aspect ratio
            int preserve_rights = result.rights;
            result.copyFrom(existing.get(channel_guid));
            if (result.rights == 0)
                result.rights = preserve_rights;
        }
    }

    /**
     * A device without a health object gets a default DeviceHealth marked DISCONNECTED, so it
     * shows as offline instead of keeping stale health.
     */
    private static void fillCloudCameraHealth(CloudCamera camera, JSONObject health) {
        if (health != null) {
            camera.health = new DeviceHealth(health);
        } else { // mark this camera as offline.
            camera.health = new DeviceHealth();
            camera.health.health_connection_state = DeviceHealth.HealthConnectionState.DISCONNECTED;
        }
    }

    /**
     * Заполняет общие данные для трансляций, для мержа и трассиров
     */
    private static void fillCloudCameraDefaults(CloudCamera camera, String account, JSONObject json_device) {
        Cloud cloud_inst = Cloud.getInstance();
        camera.setUser(account);
        camera.model = json_device.optString(ATTRIBUTE_DEVICE_MODEL, "");
        camera.vendor = json_device.optString(ATTRIBUTE_DEVICE_VENDOR, "");
        camera.useCloudLogin = false;
        // The camera is shared when its account differs from the primary account, compared without
        // regard to case.
        camera.isShared = !camera.user.equalsIgnoreCase(cloud_inst.primaryAccount);
        camera.password = cloud_inst.generatePasswordFromCloudSid();
        camera.coordinates = json_device.optString(ATTRIBUTE_DEVICE_COORDINATES, "");
        camera.timezoneFromHealth = json_device.optString(ATTRIBUTE_DEVICE_TIMEZONE, "");
        // constructCloudCamera overwrites this deviceId right after these defaults are filled.
        camera.deviceId = Integer.toString(json_device.optInt(ATTRIBUTE_DEVICE_ID, 0));
    }

    /**
     * Attaches a companion vtrassir camera only once. Its key is device_guid + "-vtrassir-" +
     * account, for example "g1-vtrassir-acc". id, nodeKey and hub are copied only when it is
     * created, so later changes to the parent camera do not reach an existing vtrassir.
     */
    private static void fillVtrassirForCamera(CloudCamera camera, JSONObject json_parent, String device_guid) {
        if (camera.vtrassir == null) {
            camera.vtrassir = new CloudCamera(device_guid + "-vtrassir-" + json_parent.optString("account"));
            camera.vtrassir.parentConnectionKey = camera.connectionKey();
            camera.vtrassir.id = camera.id;
            camera.vtrassir.nodeKey = camera.nodeKey;
            camera.vtrassir.relayConnection = false;
            camera.vtrassir.hub = camera.hub;
            camera.vtrassir.setUser(json_parent.optString("account"));
        }
    }

    /**
     * For each entry in json_type_channels, the resource is looked up by channel_guid in
     * json_resources, and only CHANNEL and CHANNEL_LOST types are kept. Tariff and service data
     * are then attached, and stored data is copied in. Entries that are not objects, or whose
     * resources are missing, are skipped. The result is keyed by getChannelId(), so a repeated
     * channel overwrites the earlier one.
     */
    private static Server.Channels parseChannelsFromSettings(CloudCamera camera, Server.Channels existing_channels, JSONObject json_resources, JSONArray json_type_channels, JSONArray json_services) {
        Server.Channels result = new Server.Channels();
        if (json_type_channels != null) {
            for (int i = 0; i < json_type_channels.length(); ++i) {
                JSONObject json_channel = json_type_channels.optJSONObject(i);
                if (json_channel == null)
                    continue;
                final String channel_guid = json_channel.optString(ATTRIBUTE_DEVICE_RECORD_CHANNEL_GUID, "");
                JSONObject channel = json_resources.optJSONObject(channel_guid);
                if (channel == null)
                    continue;
                int resource_type = channel.optInt(ATTRIBUTE_RESOURCE_TYPE, 0);
                if (isValidChannelType(resource_type)) {
                    Channel add_channel = constructChannel(camera, resource_type, channel_guid, channel);
                    add_channel.tariff = json_channel.optString(ATTRIBUTE_DEVICE_RECORD_CHANNEL_TARIFF, "");
                    boolean isMergeChannel = false;
                    // Service data is read only when the channel has a non-empty tariff and a
                    // services array exists.
                    if (add_channel.tariff != null && add_channel.tariff.length() > 0 && json_services != null) {
                        add_channel.tariffId = json_channel.optLong(ATTRIBUTE_DEVICE_RECORD_CHANNEL_TARIFF_ID, 0);
                        // The loop does not stop at the first match, so if several services name
                        // the same resource_guid, the last one wins.
                        for (int j = 0; j < json_services.length(); j++) {
                            JSONObject json_service = json_services.optJSONObject(j);
                            if (json_service != null && channel_guid.contentEquals(json_service.optString(ATTRIBUTE_RESOURCE_GUID, ""))) {
                                add_channel.isActiveService = Utils.intToBool(json_service.optInt(ATTRIBUTE_DEVICE_IS_ACTIVE, 1));
                                add_channel.serviceStatus = json_service.optString(ATTRIBUTE_DEVICE_SERVICE_STATUS, "");
                                // The chained assignment sets both the channel id's isMerged flag
                                // and the local flag from service_type "merge_channel".
                                isMergeChannel = add_channel.id.isMerged = json_service.optString("service_type", "").contentEquals("merge_channel");
                            }
                        }
                    }
                    // For merge channels, each stream is available only if its bitrate key is
                    // present; a missing key gives bitrate 0 and an unavailable stream.
                    if (isMergeChannel) {
                        add_channel.setSubStreamAvailable(json_channel.has("sub_bitrate_kb"));
                        add_channel.setMainStreamAvailable(json_channel.has("main_bitrate_kb"));
                        add_channel.main_bitrate_kb = json_channel.optInt("main_bitrate_kb", 0);
                        add_channel.sub_bitrate_kb = json_channel.optInt("sub_bitrate_kb", 0);
                        add_channel.rights |= 0x103;
                    }
                    // Stored merge channels belong to the "-m" camera id, so the lookup key gets
                    // the same suffix.
                    String check_channel_guid = channel_guid;
                    if (isMergeChannel) {
                        check_channel_guid += "-m"; // постфикс, как у id merge-камеры
                    }
                    copyTokenAndRatioIfExists(add_channel, check_channel_guid, existing_channels);
                    result.put(add_channel.id.getChannelId(), add_channel);
                }
            }
        }
        return result;
    }

    /**
     * Stores guest_key as JSON text. For every entry in shares, it requests the home node of the
     * owner account. It returns true only when guest_key is present and shares is non-empty; a
     * null root gives false. An entry that is not an object or lacks owner throws JSONException to
     * the caller.
     */
    private static boolean parseShares(JSONObject json_root) throws JSONException {
        if (null == json_root)
            return false;
        JSONObject json_guest_share_key = json_root.optJSONObject("guest_key");
        if (null != json_guest_share_key) {
            Cloud cloud_instance = Cloud.getInstance();
            cloud_instance.guestKey = json_guest_share_key.toString();
            JSONArray user_shares = json_root.optJSONArray("shares");
            if (null != user_shares && 0 < user_shares.length()) {
                for (int i = 0; i < user_shares.length(); i++) {
                    String account_shared = user_shares.getJSONObject(i).getString("owner");
                    cloud_instance.createFindCloudHomeRequestForAccount(account_shared);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Each merge_channel entry becomes its own camera with id channel_guid + "-m" and a single
     * channel. The vtrassir and mergedServerGuid point back to the server's device_guid. The
     * device resources are expected to be present, because they are not null-checked before use.
     */
    private static void addMergeChannels(JSONObject item, JSONObject json_parent, JSONObject health, String device_id, String device_guid, String hub, String nodeKey, boolean create_vtrassir) {
        JSONObject json_settings = item.optJSONObject(ATTRIBUTE_DEVICE_SETTINGS);
        if (null == json_settings)
            return;
        JSONObject json_device_resources = item.optJSONObject(ATTRIBUTE_DEVICE_RESOURCES);
        // A device without a merge_channel array in its settings adds no merge cameras.
        JSONArray json_merge_channels = json_settings.optJSONArray("merge_channel");
        if (null == json_merge_channels)
            return;
        for (int j = 0; j < json_merge_channels.length(); j++) {
            JSONObject json_merge_camera = json_merge_channels.optJSONObject(j);
            if (json_merge_camera == null)
                continue;
            // merge channels[0][] = {channel_guid: "arzt7c559ca63s::channel:0"}
            String channel_guid = json_merge_camera.optString(ATTRIBUTE_DEVICE_RECORD_CHANNEL_GUID);
            // Entries whose guid has no matching resource are skipped, so no camera is made for
            // them.
            JSONObject json_resources = json_device_resources.optJSONObject(channel_guid);
            if (json_resources == null)
                continue;
            // The camera name falls back from the resource name to the device name, then to "".
            CloudCamera merge_camera = constructCloudCameraForMergeChannel(item, json_parent, health, hub, nodeKey, device_id, channel_guid, json_resources.optString(ATTRIBUTE_RESOURCE_NAME, item.optString(ATTRIBUTE_DEVICE_NAME, "")), create_vtrassir);
            JSONArray json_merge_services = item.optJSONArray(ATTRIBUTE_DEVICE_SERVICES);
            // A one-element list makes parseChannelsFromSettings return at most this one channel
            // for the merge camera.
            JSONArray channel_list = new JSONArray();
            channel_list.put(json_merge_camera);
            // Stored channels are fetched by the merge camera's suffixed id, not by the server's
            // guid.
            final Server.Channels existing_channels = MainActivity.settings.getServerChannels(merge_camera.id);
            Server.Channels merge_channels = parseChannelsFromSettings(merge_camera, existing_channels, json_device_resources, channel_list, json_merge_services);
            fillVtrassirForCamera(merge_camera, json_parent, device_guid);
            for (Map.Entry<String, Channel> entry : merge_channels.entrySet()) {
                entry.getValue().id.mergedServerGuid = device_guid;
            }
            Cloud.getInstance().addOrReplaceCameraWithChannels(merge_camera, existing_channels, merge_channels, create_vtrassir);
        }
    }

    /**
     * Builds the camera's channel set in order: record channels, then permanent-record channels,
     * then resources not already present. The order decides which entry survives on equal keys. A
     * vtrassir is attached when an archive is indicated, and then the camera replaces the stored
     * one.
     */
    private static void parseCloudCameraChannels(CloudCamera camera, JSONObject json_parent, JSONObject item, String nodeKey, String hub, String device_guid, boolean create_vtrassir) {
        Server.Channels old_channels = MainActivity.settings.getServerChannels(camera.id);
        // try parse primary cameras first
        Server.Channels channels = new Server.Channels();
        boolean has_archive_channel = false;
        JSONObject json_settings = item.optJSONObject(ATTRIBUTE_DEVICE_SETTINGS);
        JSONObject json_device_resources = item.optJSONObject(ATTRIBUTE_DEVICE_RESOURCES);
        JSONArray json_services = item.optJSONArray(ATTRIBUTE_DEVICE_SERVICES);
        if (json_settings != null) {
            // channels
            Server.Channels record_channels;
            Server.Channels permanent_record_channels;
            JSONArray json_record_channels = json_settings.optJSONArray(ATTRIBUTE_DEVICE_RECORD_CHANNELS);
            JSONArray json_permanent_record_channels = json_settings.optJSONArray(ATTRIBUTE_DEVICE_PERMANENT_RECORD_CHANNELS);
            record_channels = parseChannelsFromSettings(camera, old_channels, json_device_resources, json_record_channels, json_services);
            permanent_record_channels = parseChannelsFromSettings(camera, old_channels, json_device_resources, json_permanent_record_channels, json_services);
            // permanent_record is put after record_channel, so its channels win on equal keys.
            if (record_channels != null && record_channels.size() > 0) {
                channels.putAll(record_channels);
            }
            if (permanent_record_channels != null && permanent_record_channels.size() > 0) {
                channels.putAll(permanent_record_channels);
            }
            // Any non-empty record or permanent-record array counts as an archive, even if none of
            // its entries produced a channel.
            has_archive_channel = (json_record_channels != null && json_record_channels.length() > 0) || (json_permanent_record_channels != null && json_permanent_record_channels.length() > 0);
        }
        JSONObject json_resources = item.optJSONObject(ATTRIBUTE_CAMERA_RESOURCES);
        if (json_resources != null) {
            JSONArray json_channels = json_resources.optJSONArray(ATTRIBUTE_CAMERA_CHANNELS);
            if (json_channels != null) {
                for (int i = 0; i < json_channels.length(); ++i) {
                    JSONObject channel = json_channels.optJSONObject(i);
                    if (channel == null) {
                        continue;
                    }
                    int resource_type = channel.optInt(ATTRIBUTE_RESOURCE_TYPE, 0);
                    if (isValidChannelType(resource_type)) {
                        // A lost channel also counts as having an archive.
                        if (resource_type == ChannelResourceType.CHANNEL_LOST.getValue())
                            has_archive_channel = true;
                        final String resource_guid = channel.optString(ATTRIBUTE_RESOURCE_GUID, "");
                        if (!channels.containsKey(resource_guid)) {
                            Channel c = constructChannel(camera, resource_type, resource_guid, channel);
                            copyTokenAndRatioIfExists(c, resource_guid, old_channels);
                            // With create_vtrassir, channels listed in device_hv_resources were
                            // already built by the settings pass and are skipped here. Only the
                            // tariff line sits in the else branch, so tariffId is reset for every
                            // channel that is not skipped.
                            if (create_vtrassir) {
                                if (json_device_resources.optJSONObject(resource_guid) != null) // если канал доступен по услуге
                                    continue; // то пропускаем, все его данные уже получили в предыдущем разборе
                                else
                                    c.tariff = "";
                                c.tariffId = 0;
                            }
                            if (!channels.containsKey(resource_guid)) { // на случай повторения в devices
                                channels.put(resource_guid, c);
                            }
                        }
                    } // if valid resource_type
                }
            }
        }
        // Создаем vtrassir для каналов с архивом
        if (has_archive_channel) {
            // This runs after channel parsing, so the vtrassir copies the camera's current id,
            // nodeKey and hub.
            fillVtrassirForCamera(camera, json_parent, device_guid);
        }
        Cloud.getInstance().addOrReplaceCameraWithChannels(camera, old_channels, channels, create_vtrassir);
    }

    /**
     * Handles each device object in the array and skips entries that are not objects. device_type
     * "Trassir", compared without regard to case, takes the server branch; any other type becomes
     * a CloudCamera. A null array does nothing.
     */
    static void parseCloudDevicesList(JSONObject json_parent, JSONArray json_devices, String nodeKey, boolean create_vtrassir) {
        if (json_devices == null) {
            return;
        }
        for (int index = 0; index < json_devices.length(); ++index) {
            JSONObject item = json_devices.optJSONObject(index);
            if (item == null)
                continue;
            String device_type = item.optString(ATTRIBUTE_DEVICE_TYPE);
            if (device_type == null)
                continue;
            final String hub = item.optString("hub");
            final String device_guid = item.optString(ATTRIBUTE_DEVICE_GUID, "");
            // A missing device_id yields "0".
            String device_id = Integer.toString(item.optInt(ATTRIBUTE_DEVICE_ID));
            JSONObject health = item.optJSONObject(ATTRIBUTE_HEALTH);
            if (device_type.compareToIgnoreCase("Trassir") == 0) {
                // handle trassir servers
                CloudTrassirModel trassir_model = MainActivity.settings.createCloudTrassirModel(device_guid);
                trassir_model.setAccount(json_parent.optString("account"));
                trassir_model.setName(item.optString(ATTRIBUTE_DEVICE_NAME, ""));
                trassir_model.setHub(hub);
                trassir_model.setNodeKey(nodeKey);
                if (null != health)
                    trassir_model.setHealth(new DeviceHealth(health));

                Cloud.getInstance().addTrassirModel(trassir_model);
                // The whole item is searched as text, so any occurrence of "merge_channel" as a
                // key or a value triggers the call. addMergeChannels then returns early if
                // settings lack that array.
                if (item.toString().contains("merge_channel")) { // если адекватного признака нет :)
                    addMergeChannels(item, json_parent, health, device_id, device_guid, hub, nodeKey, create_vtrassir);
                }
                // Without create_vtrassir, each lost channel with enabled_archive true becomes its
                // own merge-style camera with one channel. That channel is flagged as merged and
                // points at the server guid, and a vtrassir is attached.
                if (!create_vtrassir) {
                    JSONObject json_resources_trassir = item.optJSONObject(ATTRIBUTE_CAMERA_RESOURCES);
                    if (json_resources_trassir != null) {
                        JSONArray json_channels_trassir = json_resources_trassir.optJSONArray(ATTRIBUTE_CAMERA_CHANNELS);
                        if (json_channels_trassir != null) {
                            for (int i = 0; i < json_channels_trassir.length(); ++i) {
                                JSONObject channel = json_channels_trassir.optJSONObject(i);
                                if (channel == null) {
                                    continue;
                                }
                                int resource_type = channel.optInt(ATTRIBUTE_RESOURCE_TYPE, 0);
                                final boolean enabled_archive = channel.optBoolean("enabled_archive");
                                if (enabled_archive && resource_type == ChannelResourceType.CHANNEL_LOST.getValue()) {
                                    String channel_guid = channel.optString(ATTRIBUTE_RESOURCE_GUID);
                                    CloudCamera camera = constructCloudCameraForMergeChannel(item, json_parent, health, hub, nodeKey, device_id, channel_guid, channel.optString(ATTRIBUTE_RESOURCE_NAME), create_vtrassir);
                                    Server.Channels old_channels = MainActivity.settings.getServerChannels(camera.id);
                                    Channel c = constructChannel(camera, resource_type, channel_guid, channel);
                                    c.id.isMerged = true;
                                    c.id.mergedServerGuid = device_guid;
                                    // Channels
                                    Server.Channels channels = new Server.Channels();
                                    channels.put(c.id.getChannelId(), c);
                                    fillVtrassirForCamera(camera, json_parent, device_guid);
                                    // false is passed here because this branch runs only when
                                    // create_vtrassir is false.
                                    Cloud.getInstance().addOrReplaceCameraWithChannels(camera, old_channels, channels, false);
                                }
                            }
                        }
                    }
                }
            } else {
                // handle other types of device
                CloudCamera camera = constructCloudCamera(item, json_parent, health, hub, nodeKey, device_id, device_guid, item.optString(ATTRIBUTE_DEVICE_NAME, ""), device_type, false, create_vtrassir);
                parseCloudCameraChannels(camera, json_parent, item, nodeKey, hub, device_guid, create_vtrassir);
            } // trassir server handling
        } // for all item in devices list
    }

    /**
     * Any message is published first, whatever the outcome. When success is 1, the node session,
     * the server and possibly the primary Cloud session are updated, and then shares and balance
     * are parsed. Returns the parseShares result, or false when success is not 1.
     */
    static boolean parseWebloginToCloud(Response response, JSONObject jso, String nodeKey) throws JSONException {
        JSONObject json_message = jso.optJSONObject("message");
        if (json_message != null) {
            final CloudMessageAvailableEvent message = new CloudMessageAvailableEvent(json_message.optString("text"), Utils.optBoolean(json_message, "critical", false));
            SubscriptionWindow.getCloudSubscription().send(message, Subscribe.Tags.Update);
        }
        if (jso.optInt("success") == 1) {
            String sid = jso.optString("sid", "");
            final Cloud cloud_instance = Cloud.getInstance();
            // Only an existing session entry for nodeKey is updated; no new entry is created.
            JSONObject curr_session = cloud_instance.homeNodeSessions.optJSONObject(nodeKey);
            if (null != curr_session) {
                curr_session.put("sid", sid);
                curr_session.put("updatingHealth", false);
                curr_session.put("startingWeblogin", false);
                curr_session.put("finishWeblogin", true);
                curr_session.put("is_mine", Utils.optBoolean(jso, "is_mine", false));
                cloud_instance.homeNodeSessions.put(nodeKey, curr_session);
            }
            JSONObject shares_shortcut = jso.optJSONObject("shares_shortcut");
            // The server is marked online with the sid before the sid is checked for being empty.
            response.server.isOnline = true;
            response.server.session_id = sid;
            // An empty sid or an unknown nodeKey sets error_result, while isOnline stays true.
            if (response.server.session_id.length() > 0 && curr_session != null) {
                if (cloud_instance.isPrimaryHomeNode(curr_session)) {
                    cloud_instance.session_id = sid;
                    cloud_instance.isOnline = true;
                    // This flag only needs shares_shortcut to exist, whereas the return value also
                    // needs guest_key and a non-empty shares list.
                    cloud_instance.supportMultiaccount = shares_shortcut != null;
                    cloud_instance.nodeKey = nodeKey;
                    cloud_instance.partner = Utils.optBoolean(jso, "is_partner", false);
                    cloud_instance.paySystemEnable = false;
                    cloud_instance.saveUser();
                }
                cloud_instance.appendDebugMessageToLog("Success complete renew session for " + nodeKey);
                response.error_result = null;
            } else {
                response.error_result = new Exception("Cloud session id is empty.");
            }
            boolean supportMultiaccount = parseShares(shares_shortcut);
            // balance after success weblogin, partner, is_legal_entity
            parseBalanceFromJson(jso, true);
            cloud_instance.isLegalEntity = jso.optBoolean("is_legal_entity", false);
            return supportMultiaccount;
        }
        return false;
    }

    /**
     * Amounts arrive in hundredths: balance 12345 gives 123.45. A zero balance falls back to
     * money, so balance 0 with money 5000 gives 50.0. negative_balance is scaled the same way.
     * Without a currency, nothing is set and getCurrencies() is requested instead.
     */
    static void parseBalanceFromJson(JSONObject jso, boolean saveBalance) {
        String currency = jso.optString(ATTRIBUTE_CURRENCY, "");
        final Cloud cloud_instance = Cloud.getInstance();
        if (!currency.isEmpty()) {
            float balance = jso.optInt(ATTRIBUTE_BALANCE, 0) / 100f;
            float money = jso.optInt(ATTRIBUTE_MONEY, 0) / 100f;
            cloud_instance.setBalanceInformation(balance == 0f ? money : balance, jso.optInt(ATTRIBUTE_NEGATIVE_BALANCE, 0) / 100f, currency, saveBalance);
        } else {
            cloud_instance.getCurrencies();
        }
    }

    /**
     * Only codes 3 and 31 count; CHANNEL_NETREC (32) and every other code are rejected.
     */
    private static boolean isValidChannelType(int resource_type) {
        return resource_type == ChannelResourceType.CHANNEL.getValue() || resource_type == ChannelResourceType.CHANNEL_LOST.getValue();
    }

    /**
     * Maps numeric resource_type codes to names. Codes without a case, including -1, map to
     * UNKNOWN.
     */
    public enum ChannelResourceType {
        FOLDER(0), SERVER(1), TEMPLATE(2), CHANNEL(3), CHANNEL_LOST(31), CHANNEL_NETREC(32), UNKNOWN(-1);

        private final int code;

        ChannelResourceType(int code) {
            this.code = code;
        }

        /**
         * The switch repeats each code, so a new constant needs a matching case or it will map to
         * UNKNOWN.
         */
        public static ChannelResourceType getByValue(int value) {
            switch (value) {
                case 0:
                    return ChannelResourceType.FOLDER;
                case 1:
                    return ChannelResourceType.SERVER;
                case 2:
                    return ChannelResourceType.TEMPLATE;
                case 3:
                    return ChannelResourceType.CHANNEL;
                case 31:
                    return ChannelResourceType.CHANNEL_LOST;
                case 32:
                    return ChannelResourceType.CHANNEL_NETREC;
                default:
                    return UNKNOWN;

            }
        }

        public int getValue() {
            return code;
        }
    }

}
