/*
 * Models one video channel from a server, cloud service or cloud camera as a Parcelable record. It
 * is built from server JSON, a stored ChannelModel, a CloudCamera or another Channel, and written
 * back out through toModel or a Parcel. Per-channel user choices (favourite, mute, saved aspect
 * ratio) live in SharedPreferences files keyed by the channel id, and every constructor except the
 * Parcel one reads them back through setSavedChannelSettings. Capability bitmasks combine the
 * rights bits with stream and feature flags for the live and archive views. The nested Connection
 * holds the stream token, which RenewStreamToken fills in and a 5-second ping loop keeps alive;
 * the other nested handlers look the channel up in the shared settings and update its rotation,
 * flip, ratio or thumbnail from server responses.
 */
package dssl.client.restful;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.TrassirApp;
import dssl.client.db.entity.ChannelModel;
import dssl.client.eventbus.Subscribe;
import dssl.client.events.SubscriptionWindow;
import dssl.client.events.UpdateThumbnailEvent;
import dssl.client.network.MediaEventsService;
import dssl.client.network.Response;
import dssl.client.network.handlers.CompletableHandler;
import dssl.client.network.handlers.JsonResponseHandler;
import dssl.client.network.request.Request;
import dssl.client.restful.CloudResponseParser.ChannelResourceType;
import dssl.client.video.GpioControl;
import dssl.client.video.PtzControl;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

import static android.content.Context.MODE_PRIVATE;
import static dssl.client.MainActivity.context;
import static dssl.client.MainActivity.settings;
import static dssl.client.MainActivity.thumbnails;
import static dssl.client.util.CalendarUtils.convertToDate;

/**
 * Most fields are public and are changed directly by the response handlers below. The stream,
 * bitrate and feature flags are volatile so that a write on one thread is seen by reads on
 * another.
 */
public class Channel implements Parcelable {
    /**
     * Colour resources used by getChannelColor: white for a usable channel, colorError for a
     * missing channel or one with no streams.
     */
    private static final int colorResTextGood = android.R.color.white;
    private static final int colorResTextError = R.color.colorError;

    /**
     * Rebuilds a channel through the Parcel constructor, which must read fields in exactly the
     * order writeToParcel writes them.
     */
    public static final Creator<Channel> CREATOR = new Creator<Channel>() {
        @Override
        public Channel createFromParcel(Parcel in) {
            return new Channel(in);
        }

        @Override
        public Channel[] newArray(int size) {
            return new Channel[size];
        }
    };

    /**
     * Rights bits as received in the "rights" attribute, tested with & in the capability methods;
     * for example, rights 258 (256 | 2) grants archive viewing and export but not PTZ.
     */
    public static final int CHANNEL_RIGHTS_VIEW = 1;
    public static final int CHANNEL_RIGHTS_VIEWARCHIVE = 2;
    public static final int CHANNEL_RIGHTS_MODIFY = 4;
    public static final int CHANNEL_RIGHTS_SETUP = 8;
    public static final int CHANNEL_RIGHTS_EXPORT = 256;
    public static final int CHANNEL_RIGHTS_PTZ = 512;
    /**
     * Capability bits OR-ed into the int returned by getLiveCapabilities and
     * getArchiveCapabilities. Each is a distinct power of two, so a caller tests one flag with &.
     */
    public static int CHANNEL_CAPABILITIES_STREAM_MAIN = 1;
    public static int CHANNEL_CAPABILITIES_STREAM_SUB = 2;
    public static int CHANNEL_CAPABILITIES_ARCHIVE = 4;
    public static int CHANNEL_CAPABILITIES_HARDWARE_ARCHIVE = 8;
    public static int CHANNEL_CAPABILITIES_GPIO = 16;
    public static int CHANNEL_CAPABILITIES_PTZ = 32;
    public static int CHANNEL_CAPABILITIES_P2P_AUDIO = 64;
    public static int CHANNEL_CAPABILITIES_AUDIO = 128;
    public static int CHANNEL_CAPABILITIES_SCREENSHOT = 256;
    /**
     * JSON keys read by the JSONObject constructor; the cloud hardware-archive key is
     * package-visible and, unlike the server key, carries a JSON boolean rather than a "0"/"1"
     * string.
     */
    private static final String ATTRIBUTE_GUID = "guid";
    private static final String ATTRIBUTE_NAME = "name";
    private static final String ATTRIBUTE_MERGED = "merged";
    private static final String ATTRIBUTE_RIGHTS = "rights";
    private static final String ATTRIBUTE_HAVE_MAINSTREAM = "have_mainstream";
    private static final String ATTRIBUTE_HAVE_SUBSTREAM = "have_substream";
    private static final String ATTRIBUTE_HAVE_PTZ = "have_ptz";
    private static final String ATTRIBUTE_HAVE_VOICE_COMM = "have_voice_comm";
    private static final String ATTRIBUTE_CODEC = "codec";
    private static final String ATTRIBUTE_REMOTESERVER_NAME = "server_name";
    private static final String ATTRIBUTE_REMOTESERVER_GUID = "server_guid";
    private static final String ATTRIBUTE_HAVE_HARDWARE_ARCHIVE = "have_hardware_archive";
    static final String ATTRIBUTE_HAVE_HARDWARE_ARCHIVE_CLOUD_VERSION = "has_hw_archive";
    private static final String ATTRIBUTE_RATIO_VALUE = "channel_ratio_value";
    private static final String ATTRIBUTE_ASPECT_RATIO = "aspect_ratio";
    private static final String ATTRIBUTE_HAVE_RSTP_ARCHIVE_SUPPORT = "have_rtsp_archive_support";
    /**
     * Key of the stream token in the RenewStreamToken response.
     */
    private static final String ATTRIBUTE_TOKEN = "token";
    private static final String ATTRIBUTE_FLIP = "flip";
    private static final String ATTRIBUTE_ROTATE = "rotate";
    /**
     * Identity of the channel; getId() keys the favourite and mute preferences and getChannelId()
     * keys the saved ratio. The JSON and cloud-camera constructors fill this default object in
     * field by field.
     */
    public ChannelId id = new ChannelId("", "");
    /**
     * Null until connect(); getStreamToken and setStreamToken dereference it, so connect() must
     * come first.
     */
    private Connection connection;
    public String name = "";
    public int rights = 0;
    /**
     * Appended after the CC, CT or LC prefix in the fourth entry of getChannelInfo; copy only
     * takes it from sources that are not cloud cameras.
     */
    public int resource_number = 0;
    public String remote_name = "";
    public String remote_guid = "";
    public String codec = "";
    /**
     * Null does not count as free; only an empty string marks a free cloud camera in
     * isFreeCloudCamera, which withholds the archive capability.
     */
    public String tariff;
    public String parentDeviceName = "";
    public long tariffId = 0;
    /**
     * Set once a thumbnail decodes in processBitmapBytes; while true,
     * UpdateChannelThumbnail.prepare skips requests made within the thumbnail update limit.
     */
    public boolean have_thumbnail = false;
    @Nullable
    public PtzControl ptz = null;
    public GpioControl gpio = null;
    /**
     * Width divided by height, for example 1.778 for "16:9"; copy sets -1 when a fixed ratio is
     * dropped.
     */
    public float ratio_value = 0.0f;
    /**
     * Stored as System.currentTimeMillis() * 1000, so divide by 1000 to get milliseconds; 0 means
     * no thumbnail has been fetched yet.
     */
    public long last_update_thumbnail = 0;
    public boolean attempt_autoswitch_stream = false;
    /** Size of the last decoded frame of this channel; null until one is decoded. */
    @Nullable
    public dssl.client.video.v2.FrameSize channelInfo = null;
    /** Frames per second this channel alone is limited to; 0 leaves the app's limit. */
    public int individualFpsLimit = 0;

    /**
     * Defaults to true, but the JSON constructor reads a missing attribute as "0", so server
     * channels without it end up with no stream.
     */
    private volatile boolean have_mainstream = true;
    private volatile boolean have_substream = true;
    public volatile int main_bitrate_kb = 0;
    public volatile int sub_bitrate_kb = 0;
    public volatile boolean have_ptz = false;
    public volatile boolean have_voice_comm = false;
    public volatile boolean have_fliprotate = false;
    public volatile boolean have_hardware_archive = false;
    public volatile boolean have_rtsp_stream_archive_support = false;

    /**
     * Day strings of recorded archive. The list is synchronized; addArchiveDay and
     * addArchiveDayAll also hold its lock across the contains check and the add, so two threads
     * cannot insert the same day twice.
     */
    private final List<String> archive_days = Collections.synchronizedList(new ArrayList<String>());

    /*if channel favourite*/
    private boolean isFavourite = false;
    public boolean isActiveService = true;
    /**
     * Null means not yet loaded; isMuted() fills it from MutePreferences on first call.
     */
    private Boolean isMuted = null;
    /**
     * Only ever set to true, by setAudioReceived or the OR-merge in copy; it gates
     * CHANNEL_CAPABILITIES_AUDIO.
     */
    private boolean audioRecieved = false;
    /**
     * When isActiveService is false, text containing "Insufficient funds" keeps a channel with no
     * streams from being shown as disabled or in the error colour.
     */
    public String serviceStatus = "";
    public CloudResponseParser.ChannelResourceType resource_type = CloudResponseParser.ChannelResourceType.CHANNEL;
    public QualityPreferred qualityPreffered = QualityPreferred.QUALITY_PREFERRED_AUTO;
    public RotateOperations rotate_operation = RotateOperations.OPERATION_ROTATE_0;
    public FlipOperations flip_operation = FlipOperations.OPERATION_FLIP_NONE;
    public AspectRatio aspect_ratio_type = AspectRatio.RATIO_AUTO;
    public ServiceType service_type = ServiceType.FREE;

    /**
     * Reads fields in the same order writeToParcel writes them, so adding a field means changing
     * both. Connection, ptz, gpio, channelInfo, individualFpsLimit and parentDeviceName are not in
     * the parcel and keep their defaults.
     */
    protected Channel(Parcel in) {
        id = in.readParcelable(ChannelId.class.getClassLoader());
        name = in.readString();
        rights = in.readInt();
        resource_number = in.readInt();
        remote_name = in.readString();
        remote_guid = in.readString();
        codec = in.readString();
        tariff = in.readString();
        tariffId = in.readLong();
        have_thumbnail = in.readByte() != 0;
        ratio_value = in.readFloat();
        last_update_thumbnail = in.readLong();
        attempt_autoswitch_stream = in.readByte() != 0;
        have_mainstream = in.readByte() != 0;
        have_substream = in.readByte() != 0;
        main_bitrate_kb = in.readInt();
        sub_bitrate_kb = in.readInt();
        have_ptz = in.readByte() != 0;
        have_voice_comm = in.readByte() != 0;
        have_fliprotate = in.readByte() != 0;
        have_hardware_archive = in.readByte() != 0;
        have_rtsp_stream_archive_support = in.readByte() != 0;
        archive_days.addAll(in.createStringArrayList());
        isFavourite = in.readByte() != 0;
        isActiveService = in.readByte() != 0;
        // readValue keeps a null mute state, so the lazy load in isMuted() still happens on the
        // rebuilt object.
        isMuted = (Boolean) in.readValue(Boolean.class.getClassLoader());
        serviceStatus = in.readString();
        // enums are stored by ordinal, -1 stands for null
        int resourceTypeOrdinal = in.readInt();
        resource_type = resourceTypeOrdinal == -1 ? null : ChannelResourceType.values()[resourceTypeOrdinal];
        int qualityOrdinal = in.readInt();
        qualityPreffered = qualityOrdinal == -1 ? null : QualityPreferred.values()[qualityOrdinal];
        int rotateOrdinal = in.readInt();
        rotate_operation = rotateOrdinal == -1 ? null : RotateOperations.values()[rotateOrdinal];
        int flipOrdinal = in.readInt();
        flip_operation = flipOrdinal == -1 ? null : FlipOperations.values()[flipOrdinal];
        int aspectRatioOrdinal = in.readInt();
        aspect_ratio_type = aspectRatioOrdinal == -1 ? null : AspectRatio.values()[aspectRatioOrdinal];
        int serviceTypeOrdinal = in.readInt();
        service_type = serviceTypeOrdinal == -1 ? null : ServiceType.values()[serviceTypeOrdinal];
    }

    /**
     * Integer flags arrive as strings and go through Integer.parseInt, so a non-numeric value
     * throws NumberFormatException out of the constructor; for example, "have_ptz":"1" gives true
     * and "0" gives false.
     */
    public Channel(JSONObject json_channel) {
        this.last_update_thumbnail = 0;

        id.channel = json_channel.optString(ATTRIBUTE_GUID);
        name = json_channel.optString(ATTRIBUTE_NAME);

        // Without this attribute, rights stays 0, so none of the rights-dependent capabilities are
        // granted.
        if (json_channel.has(ATTRIBUTE_RIGHTS))
            rights = Integer.parseInt(json_channel.optString(ATTRIBUTE_RIGHTS));

        have_mainstream = (Integer.parseInt(json_channel.optString(ATTRIBUTE_HAVE_MAINSTREAM, "0")) == 1);
        have_substream = (Integer.parseInt(json_channel.optString(ATTRIBUTE_HAVE_SUBSTREAM, "0")) == 1);

        if (json_channel.has(ATTRIBUTE_HAVE_PTZ))
            have_ptz = (Integer.parseInt(json_channel.optString(ATTRIBUTE_HAVE_PTZ)) == 1);

        if (json_channel.has(ATTRIBUTE_HAVE_VOICE_COMM))
            have_voice_comm = (Integer.parseInt(json_channel.optString(ATTRIBUTE_HAVE_VOICE_COMM)) == 1);

        if (json_channel.has(ATTRIBUTE_CODEC))
            codec = json_channel.optString(ATTRIBUTE_CODEC, "");

        // Both remote attributes must be present; id.remote then ties the channel id to that
        // remote server.
        if (json_channel.has(ATTRIBUTE_REMOTESERVER_NAME) && json_channel.has(ATTRIBUTE_REMOTESERVER_GUID)) {
            remote_name = json_channel.optString(ATTRIBUTE_REMOTESERVER_NAME);
            remote_guid = json_channel.optString(ATTRIBUTE_REMOTESERVER_GUID);
            id.remote = remote_guid;
        }

        // If both hardware-archive keys are present, the cloud key is read second and wins.
        if (json_channel.has(ATTRIBUTE_HAVE_HARDWARE_ARCHIVE)) //server
            have_hardware_archive = (Integer.parseInt(json_channel.optString(ATTRIBUTE_HAVE_HARDWARE_ARCHIVE)) == 1);

        if (json_channel.has(ATTRIBUTE_HAVE_HARDWARE_ARCHIVE_CLOUD_VERSION)) //cloud
            have_hardware_archive = json_channel.optBoolean(ATTRIBUTE_HAVE_HARDWARE_ARCHIVE_CLOUD_VERSION);

        // The aspect_ratio attribute below can override this value: "4:3" sets RATIO_FIXED and
        // about 1.333, while a string without exactly one colon sets RATIO_AUTO and keeps the
        // number read here.
        if (json_channel.has(ATTRIBUTE_RATIO_VALUE)) {
            String ratio_str = json_channel.optString(ATTRIBUTE_RATIO_VALUE);
            ratio_value = Float.parseFloat(ratio_str);
        }
        if (json_channel.has(ATTRIBUTE_ASPECT_RATIO)) {
            String ratioValue = json_channel.optString(ATTRIBUTE_ASPECT_RATIO);
            setRatioFromString(ratioValue);
        }
        if (json_channel.has(ATTRIBUTE_FLIP))
            this.flip_operation = FlipOperations.getFlipOperationsFromString(json_channel.optString(ATTRIBUTE_FLIP));
        if (json_channel.has(ATTRIBUTE_ROTATE))
            this.rotate_operation = RotateOperations.getRotateOperationsFromString(json_channel.optString(ATTRIBUTE_ROTATE));

        if (json_channel.has(ATTRIBUTE_MERGED))
            id.isMerged = json_channel.optBoolean(ATTRIBUTE_MERGED);

        // Runs last because the saved preferences are keyed by the id, which is only complete at
        // this point.
        setSavedChannelSettings(id);
    }

    /**
     * Shares the same ChannelId object as oth rather than a new one, so later changes to id fields
     * show in both channels; archive days, connection and tokens are not copied.
     */
    public Channel(Channel oth) {
        this.id = oth.id;
        this.name = oth.name;
        this.parentDeviceName = oth.parentDeviceName;

        // если камера в облаке, то сервер одний и тот же
        if (!oth.id.fromCloudCamera) {
            this.remote_guid = oth.remote_guid;
            this.remote_name = oth.remote_name;
        }
        copy(oth);
        setSavedChannelSettings(id);
    }

    /**
     * The large shot path is kept as the channel part of the id and the camera id as the server
     * part; the stream flags keep their default of true.
     */
    public Channel(CloudCamera camera, String largeShotPath) {
        id.fromCloudCamera = true;
        id.channel = largeShotPath;
        id.server = camera.id;

        this.parentDeviceName = camera.user;
        this.name = camera.getName();
        this.last_update_thumbnail = 0;
        setSavedChannelSettings(id);
    }

    /**
     * Rebuilds a channel from its stored row; origin 1 marks a cloud service and 2 a cloud camera,
     * matching the codes written by toModel.
     */
    public Channel(ChannelModel model) {
        this.last_update_thumbnail = 0;

        id.channel = model.getGuid();
        name = model.getName();
        parentDeviceName = model.getParentDeviceName();
        have_mainstream = model.getHaveMainstream();
        have_substream = model.getHaveSubstream();
        codec = model.getCodec();
        remote_name = model.getRemoteName();
        remote_guid = model.getRemoteGuid();
        id.remote = model.getRemoteGuid();
        ratio_value = model.getAspectRatio();
        // Only a "w:h" string sets RATIO_FIXED; any other string yields RATIO_AUTO and leaves the
        // ratio_value read from the model.
        setRatioFromString(model.getAspectRatioType());
        switch (model.getOrigin()) {
            case 1: // cloud trassir
                id.fromCloudTrassir = true;
                break;
            case 2: // cloud camera
                id.fromCloudCamera = true;
                break;
            default:
                break;
        }

        id.isMerged = model.isMerged();
        // For a merged channel the id's server becomes the channel id itself, and the stored
        // server guid moves to mergedServerGuid.
        if (id.isMerged) {
            id.mergedServerGuid = model.getServerGuid();
            id.server = id.getChannelId();
        } else id.server = model.getServerGuid();
        resource_type = ChannelResourceType.getByValue(model.getResourceType());
        setSavedChannelSettings(id);
    }

    /**
     * Closes any previous connection first, which clears its token and stops its ping task, then
     * starts a fresh one with an empty token.
     */
    public void connect() {
        if (connection != null) {
            connection.close();
        }
        connection = new Connection(id);
    }

    /**
     * Keeps the closed Connection object, so getStreamToken afterwards returns the empty token
     * instead of throwing.
     */
    public void disconnect() {
        if (connection != null) {
            connection.close();
        }
    }

    /**
     * Для того чтобы стрим не закончился, токен нужно постоянно поддерживать при помощи ping()
     */
    public void supportTokenLife() {
        // Does nothing before connect(), so no ping loop starts for an unconnected channel.
        if (connection != null) {
            connection.supportTokenLive();
        }
    }

    /**
     * Throws NullPointerException if connect() was never called.
     */
    public String getStreamToken() {
        return connection.getToken();
    }

    public void setStreamToken(String token) {
        connection.setToken(token);
    }

    /**
     * Only checks whether the key exists in FavPrefs; setFavourite removes the key on false, so a
     * key being present always means favourite.
     */
    public static boolean isFavourite(ChannelId ChannId) {
        final SharedPreferences prefs = context.getSharedPreferences("FavPrefs", MODE_PRIVATE);
        return prefs.contains(ChannId.getId());
    }

    /**
     * commit() writes synchronously on the calling thread; the lock orders this against concurrent
     * mute and favourite writes on the same channel.
     */
    public synchronized void setFavourite(boolean fav) {
        isFavourite = fav;
        final SharedPreferences prefs = context.getSharedPreferences("FavPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (isFavourite) editor.putBoolean(id.getId(), isFavourite);
        else editor.remove(id.getId());
        editor.commit();
    }

    /**
     * Loads the state once from whether the key exists, then answers from the cached Boolean until
     * setMute changes it.
     */
    public synchronized boolean isMuted() {
        if (isMuted == null) {
            final SharedPreferences prefs = context.getSharedPreferences("MutePreferences", MODE_PRIVATE);
            isMuted = prefs.contains(id.getId());
        }
        return isMuted;
    }

    /**
     * Same pattern as setFavourite: the key is stored on true and removed on false, so isMuted()
     * can rely on key presence alone.
     */
    public synchronized void setMute(boolean isMuted) {
        this.isMuted = isMuted;
        final SharedPreferences prefs = context.getSharedPreferences("MutePreferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (this.isMuted) editor.putBoolean(id.getId(), this.isMuted);
        else editor.remove(id.getId());
        editor.commit();
    }

    public void setAudioReceived() {
        audioRecieved = true;
    }

    public boolean isLost() {
        return resource_type == ChannelResourceType.CHANNEL_LOST;
    }

    @NonNull
    public List<String> getArchiveDays() {
        return Collections.unmodifiableList(archive_days);
    }

    /**
     * Replaces all days; unlike addArchiveDay, it keeps any duplicates already in newDays.
     */
    public void setArchiveDays(@NonNull Collection<String> newDays) {
        archive_days.clear();
        archive_days.addAll(newDays);
    }

    /**
     * Collects every entry before replacing the list, so if an entry cannot be read, the exception
     * leaves the current days untouched.
     */
    public void setArchiveDays(JSONArray array) throws Exception {
        List<String> days = new ArrayList<>();
        for (int i = 0; i < array.length(); ++i)
            days.add(array.getString(i));
        setArchiveDays(days);
    }

    /**
     * The lock is taken per day, so other threads may add days in between, but a single
     * check-and-add cannot be split.
     */
    public void addArchiveDayAll(@NonNull Collection<String> days) {
        for (String day : days) {
            synchronized (archive_days) {
                if (!this.archive_days.contains(day)) //TODO: фактически это бейсик, пересмотреть
                {
                    this.archive_days.add(day);
                }
            }
        }
    }

    public void addArchiveDay(@NonNull String day) {
        synchronized (archive_days) {
            if (!this.archive_days.contains(day)) //TODO: фактически это бейсик, пересмотреть
            {
                this.archive_days.add(day);
            }
        }
    }

    /**
     * Converts epoch seconds to a day string with CalendarUtils.convertToDate before the duplicate
     * check.
     */
    public void addArchiveDay(long date_sec) {
        addArchiveDay(convertToDate(date_sec));
    }

    public boolean emptyCodec() {
        return (codec == null || codec.length() == 0);
    }

    /**
     * Uses the flags on the given id rather than channel.id; a null channel always gives false.
     */
    public static boolean isFreeCloudChannel(Channel channel, ChannelId channelId) {
        return (channelId.fromCloudCamera && channel != null && !channel.isLost() && channel.isFreeCloudCamera());
    }

    /**
     * For example, "16:9" sets RATIO_FIXED and 16/9 ≈ 1.778, while "auto" or "" sets RATIO_AUTO
     * and leaves ratio_value alone. Non-numeric parts throw NumberFormatException after the type
     * is already set to fixed; a null string throws NullPointerException.
     */
    public void setRatioFromString(String ratio) {
        String[] split = ratio.split(":");
        if (split.length != 2) {
            aspect_ratio_type = AspectRatio.RATIO_AUTO;
            return;
        }
        this.aspect_ratio_type = AspectRatio.RATIO_FIXED;
        ratio_value = Float.parseFloat(split[0]) / Float.parseFloat(split[1]);
    }

    /**
     * Takes oth's ChannelId object itself, so both channels then share it.
     */
    public void copyFrom(@NonNull Channel oth) {
        id = oth.id;
        copy(oth);
    }

    /**
     * Merges capability and display fields from oth; name, thumbnail time and resource number come
     * only from sources that are not cloud cameras. have_fliprotate is derived from the flip
     * alone.
     */
    protected void copy(@NonNull Channel oth) {
        this.rights = oth.rights;
        this.have_mainstream = oth.have_mainstream;
        this.have_substream = oth.have_substream;
        this.have_ptz = oth.have_ptz;
        this.parentDeviceName = oth.parentDeviceName;
        this.have_voice_comm = oth.have_voice_comm;
        this.codec = oth.codec;
        this.have_hardware_archive = oth.have_hardware_archive;
        this.rotate_operation = oth.rotate_operation;
        this.flip_operation = oth.flip_operation;
        this.have_fliprotate = oth.flip_operation != FlipOperations.OPERATION_FLIP_NONE;
        audioRecieved |= oth.audioRecieved;

        if (!oth.id.fromCloudCamera) {
            this.name = oth.name;
            this.last_update_thumbnail = oth.last_update_thumbnail;
            this.resource_number = oth.resource_number;
        }

        // A fixed ratio in oth always wins. If oth is auto but this channel was fixed, it returns
        // to auto with ratio_value -1. If both are auto, the current ratio_value, perhaps restored
        // from RatioPrefs, is kept.
        if (oth.aspect_ratio_type == AspectRatio.RATIO_FIXED) {
            this.aspect_ratio_type = oth.aspect_ratio_type;
            this.ratio_value = oth.ratio_value;
        } else if (this.aspect_ratio_type == AspectRatio.RATIO_FIXED) {
            this.aspect_ratio_type = oth.aspect_ratio_type;
            this.ratio_value = -1f;
        }
    }

    /**
     * Like copy, but also takes the remote server name and guid for server channels; the id is not
     * replaced.
     */
    public void copyFromRemote(@NonNull Channel oth) {
        copy(oth);

        if (!oth.id.fromCloudCamera) { //server
            this.remote_guid = oth.remote_guid;
            this.remote_name = oth.remote_name;
        }
    }

    /**
     * Gets its context from the app component rather than MainActivity.context. A saved ratio is
     * restored only under RATIO_AUTO, so a fixed ratio from JSON or the model is not overridden;
     * the ratio is keyed by getChannelId and the favourite by getId.
     */
    private void setSavedChannelSettings(ChannelId channelId) {
        Context ctx = TrassirApp.getAppComponent().provideContext();

        //aspect ratio
        SharedPreferences prefs = ctx.getSharedPreferences("RatioPrefs", MODE_PRIVATE);
        if (aspect_ratio_type == AspectRatio.RATIO_AUTO) {
            if (prefs.contains(channelId.getChannelId()))
                ratio_value = prefs.getFloat(channelId.getChannelId(), 0);
        }

        //Favourites
        prefs = ctx.getSharedPreferences("FavPrefs", MODE_PRIVATE);
        isFavourite = prefs.contains(channelId.getId());
    }

    /**
     * Skips on exact float equality, so 1.7777 and 1.7778 still cause a write. The field changes
     * at once, while the preference write runs on a new thread so that commit() does not block the
     * caller.
     */
    public void updateRatioValue(final float ratio_value) {
        if (ratio_value == this.ratio_value) return;
        this.ratio_value = ratio_value;

        // Without a channel id there is no preference key, so the new value is kept in memory
        // only.
        if (this.id.getChannelId() == null) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Locking on the id serializes writes from several threads that share this
                // ChannelId object.
                synchronized (Channel.this.id) {
                    SharedPreferences prefs = context.getSharedPreferences("RatioPrefs", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putFloat(Channel.this.id.getChannelId(), Channel.this.ratio_value);
                    editor.commit();
                }
            }
        }).start();

    }

    /**
     * Both aspect_ratio_type and resource_type must be non-null here, because name() and
     * getValue() are called on them.
     */
    @NonNull
    public ChannelModel toModel() {
        // origin: 2 - cloud camera, 1 - cloud trassir, 0 - server
        final int origin;
        if (id.fromCloudCamera) origin = 2;
        else if (id.fromCloudTrassir) origin = 1;
        else origin = 0;

        return new ChannelModel(
                id.channel,
                name,
                origin,
                have_mainstream,
                have_substream,
                codec,
                remote_name,
                parentDeviceName,
                id.getServerId(),
                remote_guid,
                aspect_ratio_type.name(),
                ratio_value,
                id.isMerged,
                have_voice_comm,
                false,
                resource_type.getValue()
        );
    }

    /**
     * Cloud-camera rows always become a plain Channel whatever their resource type; other rows
     * need CHANNEL or CHANNEL_LOST, and anything else throws IllegalArgumentException.
     */
    @NonNull
    public static Channel fromModel(ChannelModel channelModel) {
        final ChannelResourceType resourceType = ChannelResourceType.getByValue(channelModel.getResourceType());
        if (resourceType == ChannelResourceType.CHANNEL ||
                channelModel.getOrigin() == 2) return new Channel(channelModel);
        if (resourceType == ChannelResourceType.CHANNEL_LOST) return new LostChannel(channelModel);
        throw new IllegalArgumentException("Unknown channel type");
    }

    /* returns channel text color depending on channel state (in active service/lost/disabled */
    public static int getChannelColor(ChannelId channelId) {
        // A cloud camera not yet known to settings gets the good colour while the cloud is online,
        // instead of the error colour that a null channel would get.
        Channel channel = settings.getChannel(channelId);
        Cloud cloud = Cloud.getInstance();
        if (channel == null && channelId.fromCloudCamera && cloud != null && cloud.isOnline())
            return context.getResources().getColor(Channel.colorResTextGood);
        return getChannelColor(channel);
    }

    /** Least time in milliseconds between shown frames, from the app's frame rate setting. */
    public int getFpsTimeout() {
        return (int) settings.app.getFpsLimit();
    }

    /**
     * For example, with both streams missing, isActiveService false and a status containing
     * "Insufficient funds", the result stays white; with the same flags and an active service it
     * is colorError.
     */
    public static int getChannelColor(Channel channel) {
        int color = context.getResources().getColor(Channel.colorResTextGood);
        if (channel == null) {
            color = context.getResources().getColor(Channel.colorResTextError);
        } else {
            boolean insufficientFunds = !channel.isActiveService && channel.serviceStatus.contains("Insufficient funds");
            if (!channel.have_mainstream && !channel.have_substream && (!insufficientFunds)) { //TODO: REFACTOR!!! use channel.noStreamsAvailable()
                color = context.getResources().getColor(Channel.colorResTextError);
            }
        }
        return color;
    }

    /**
     * Suitable if you don't store Channel object
     */
    public static Single<Pair<String, String>> getChannelInfoSubscription(ChannelId channelId) {
        return Single.create(emitter -> {
            if (channelId == null) {
                emitter.onError(new IllegalArgumentException("No channel id specified"));
                return;
            }
            String[] info = getChannelInfo(channelId);
            emitter.onSuccess(new Pair<>(info[0], info[1]));
        });
    }

    public static String[] getChannelInfo(ChannelId channelId) {
        Channel channel = settings.getChannel(channelId);
        return getChannelInfo(channelId, channel);
    }

    /* returns channel name and parent device name (channel.name, channel.@device#N) for any channel_id */
    public static String[] getChannelInfo(ChannelId channelId, Channel channel) {
        Cloud cloud = Cloud.getInstance();
        LostChannel lost_channel;
        String[] info = {"", "", "", ""};

        if (channel != null) {
            final boolean insufficientFunds = !channel.isActiveService && channel.serviceStatus.contains("Insufficient funds");

            if (channelId.fromCloudCamera) {
                info[3] = "CC" + channel.resource_number;
            } else if (channelId.fromCloudTrassir) {
                info[3] = "CT" + channel.resource_number;
            } else {
                info[3] = "LC" + channel.resource_number;
            }

            if (channel.isLost()) {
                info[2] = context.getResources().getString(R.string.lost_channel);
                info[0] = channel.name; // channel.@lost#N
            } else if (!channel.have_mainstream && !channel.have_substream && (!insufficientFunds)) { //TODO: REFACTOR!!! use channel.noStreamsAvailable()
                info[2] = context.getResources().getString(R.string.disabled_channel);
                info[0] = channel.name; //channel.@disabled#N
            } else
                info[0] = channel.name; //channel.@ok#N
            // A blank name is replaced by a single space, so the name entry is never an empty
            // string.
            if (channel.name.length() == 0) info[0] = " ";
            lost_channel = null;
        } else {
            // The not-found text appears for cloud-camera ids only after the cloud has updated its
            // devices; a removed lost channel shows the missing text instead.
            lost_channel = settings.getLostChannel(channelId);
            if (lost_channel != null) {
                if (!lost_channel.id.fromCloudCamera || (cloud != null && cloud.areUpdatedDevices)) {
                    info[2] = context.getResources().getString(R.string.lost_channel); //NOT FOUND - lostChannel.@not_found#N
                }
                if (lost_channel.getRemoved()) {
                    info[2] = context.getResources().getString(R.string.missing_channel); //DELETED - lostChannel.@deleted#N
                }
                info[0] = lost_channel.name;
                String lostChannelDeviceName = lost_channel.parentDeviceName;
                if (lostChannelDeviceName.isEmpty())
                    lostChannelDeviceName = context.getResources().getString(R.string.lost_channel);
                info[1] = lostChannelDeviceName;
            } else if (cloud != null && cloud.areUpdatedDevices)
                info[2] = context.getResources().getString(R.string.lost_channel); //NOT FOUND - lostChannel.@not_found#N
        }

        String remote_name_lost_channel = "";
        // Server and merged ids get "@device", plus "···@server" when a remote server name is
        // known; a merged id with a live channel drops the server part. A cloud camera on a demo
        // account shows the cloud user instead.
        if (channelId != null && (!channelId.fromCloudCamera || channelId.isMerged)) { //NOT CLOUD CAMERA
            if (channel != null) {
                info[1] = "@" + channel.parentDeviceName; //parentDevice.@ok#N
                remote_name_lost_channel = channel.remote_name;
            } else if (lost_channel != null) {
                remote_name_lost_channel = lost_channel.remote_name;
            } else {
                info[1] = "";
            }
            if (remote_name_lost_channel.length() > 0) info[1] += "···" + "@" + remote_name_lost_channel; //parentDevice.server.@ok#Y
            if (channelId.isMerged && channel != null) info[1] = "@" + channel.parentDeviceName;
        } else if (channelId != null && channelId.fromCloudCamera && cloud != null && cloud.isDemoAccount())
            info[1] = cloud.user; //IS DEMO CLOUD CAMERA
        else if (channel == null) info[1] = ""; //IS CLOUDCAMERA BUT NOT FUORUND, strange case!
        else info[1] = channel.parentDeviceName;

        return info;
    }

    /**
     * A cloud camera that reports no codec is taken as supported; otherwise the lower-cased codec
     * must be "h264", "h264+" or "h.264", so "H.264" passes and "h265" does not.
     */
    public boolean codecSupported() {
        if (id.fromCloudCamera && codec.length() == 0) return true;
        return (codec.length() != 0 && (codec.toLowerCase(Locale.getDefault()).equals("h264") || codec.toLowerCase(Locale.getDefault()).equals("h264+") || codec.toLowerCase(Locale.getDefault()).equals("h.264")));
    }

    /**
     * asynchronous method to get channel capabilities, including slooow check gpio
     */
    public Observable<Integer> asyncGetFullLiveCapabilities() {
        // Emits the base live capabilities at once, then CHANNEL_CAPABILITIES_GPIO as a separate
        // value if GPIO outputs exist, so subscribers must OR the values together. If the GPIO
        // control has not been loaded, it is opened through the channel's server first, and a
        // failure just completes without the GPIO bit.
        final Channel channel = this;
        return Observable.create(emitter -> {
            emitter.onNext(getLiveCapabilities());
            if (channel.gpio != null) {
                if (!channel.gpio.isEmpty())
                    emitter.onNext(CHANNEL_CAPABILITIES_GPIO);
                emitter.onComplete();
            } else
                Completable.create(emitter1 ->
                        settings.getStrongConnection(channel.id).openGpioControl(channel.id, new CompletableHandler(emitter1)))
                        .subscribe(() -> {
                            if (!channel.gpio.isEmpty())
                                emitter.onNext(CHANNEL_CAPABILITIES_GPIO);
                            emitter.onComplete();
                        }, throwable -> {
                            emitter.onComplete();
                        });
        });
    }

    /**
     * A single value with no GPIO lookup.
     */
    public Observable<Integer> asyncGetFullArchiveCapabilities() {
        return Observable.just(getArchiveCapabilities());
    }

    /**
     * The archive bit does not depend on whether the channel is lost or offline; every other bit
     * needs a present, online channel. For example, rights 515 (512 | 2 | 1) with PTZ and both
     * streams gives 1 + 2 + 4 + 32 = 39.
     */
    public int getLiveCapabilities() {
        int capabilities = 0x0;

        if ((rights & CHANNEL_RIGHTS_VIEWARCHIVE) != 0 && !isFreeCloudCamera())
            capabilities |= CHANNEL_CAPABILITIES_ARCHIVE;

        if (!isLost() && !isOfflineCloudCamera()) {
            if (isMainStreamAvailable())
                capabilities |= CHANNEL_CAPABILITIES_STREAM_MAIN;
            if (isSubStreamAvailable())
                capabilities |= CHANNEL_CAPABILITIES_STREAM_SUB;

            if (((rights & CHANNEL_RIGHTS_VIEWARCHIVE) != 0) && (have_hardware_archive))
                capabilities |= CHANNEL_CAPABILITIES_HARDWARE_ARCHIVE;
            if ((rights & CHANNEL_RIGHTS_EXPORT) != 0)
                capabilities |= CHANNEL_CAPABILITIES_SCREENSHOT;
            if (((rights & CHANNEL_RIGHTS_PTZ) != 0) && (have_ptz))
                capabilities |= CHANNEL_CAPABILITIES_PTZ;
            if (((rights & CHANNEL_RIGHTS_MODIFY) != 0) && (have_voice_comm))
                capabilities |= CHANNEL_CAPABILITIES_P2P_AUDIO;
            if (MainActivity.settings.app.isRequestingAudio() && audioRecieved)
                capabilities |= CHANNEL_CAPABILITIES_AUDIO;
        }
        return capabilities;
    }

    /**
     * Unlike the live mask, it is not reduced for lost or offline channels and never includes PTZ
     * or two-way audio.
     */
    public int getArchiveCapabilities() {
        int capabilities = 0x0;

        if (isMainStreamAvailable())
            capabilities |= CHANNEL_CAPABILITIES_STREAM_MAIN;
        if (isSubStreamAvailable())
            capabilities |= CHANNEL_CAPABILITIES_STREAM_SUB;

        if (((rights & CHANNEL_RIGHTS_VIEWARCHIVE) != 0) && !isFreeCloudCamera()) {
            capabilities |= CHANNEL_CAPABILITIES_ARCHIVE;
        }
        if (((rights & CHANNEL_RIGHTS_VIEWARCHIVE) != 0) && (have_hardware_archive))
            capabilities |= CHANNEL_CAPABILITIES_HARDWARE_ARCHIVE;
        if ((rights & CHANNEL_RIGHTS_EXPORT) != 0)
            capabilities |= CHANNEL_CAPABILITIES_SCREENSHOT;
        if (MainActivity.settings.app.isRequestingAudio() && audioRecieved)
            capabilities |= CHANNEL_CAPABILITIES_AUDIO;
        return capabilities;
    }

    /**
     * Offline only when the cloud knows the camera and its health is missing or DISCONNECTED; an
     * unknown camera counts as online.
     */
    private boolean isOfflineCloudCamera() {
        Cloud cloud = Cloud.getInstance();
        if (id.fromCloudCamera && cloud != null) {
            CloudCamera camera = cloud.getCameraByDeviceGuid(id.server);
            return camera != null && (camera.health == null || camera.health.health_connection_state == DeviceHealth.HealthConnectionState.DISCONNECTED);
        }
        return false;
    }

    private boolean isFreeCloudCamera() {
        return id.fromCloudCamera && tariff != null && tariff.length() == 0;
    }

    public boolean isMainAndSubStreamsAvailable() {
        return (have_substream && have_mainstream);
    }

    public boolean isMainStreamAvailable() {
        return have_mainstream;
    }

    public boolean isSubStreamAvailable() {
        return have_substream;
    }

    public boolean noStreamsAvailable() {
        return !have_mainstream && !have_substream;
    }

    public void setMainStreamAvailable(boolean available) {
        have_mainstream = available;
    }

    public void setSubStreamAvailable(boolean available) {
        have_substream = available;
    }

    /**
     * Null or empty input gives null. Invalid Base64 makes Base64.decode throw
     * IllegalArgumentException, and bytes that are not an image make decodeByteArray return null.
     */
    public static Bitmap getBitmapFromString(String jsonString) {
        if (jsonString != null && jsonString.length() != 0) {
            byte[] decodedString = Base64.decode(jsonString, Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            return decodedByte;
        }
        return null;
    }

    /**
     * Field order here must match the Parcel constructor exactly.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(id, flags);
        dest.writeString(name);
        dest.writeInt(rights);
        dest.writeInt(resource_number);
        dest.writeString(remote_name);
        dest.writeString(remote_guid);
        dest.writeString(codec);
        dest.writeString(tariff);
        dest.writeLong(tariffId);
        dest.writeByte(have_thumbnail ? (byte) 1 : (byte) 0);
        dest.writeFloat(ratio_value);
        dest.writeLong(last_update_thumbnail);
        dest.writeByte(attempt_autoswitch_stream ? (byte) 1 : (byte) 0);
        dest.writeByte(have_mainstream ? (byte) 1 : (byte) 0);
        dest.writeByte(have_substream ? (byte) 1 : (byte) 0);
        dest.writeInt(main_bitrate_kb);
        dest.writeInt(sub_bitrate_kb);
        dest.writeByte(have_ptz ? (byte) 1 : (byte) 0);
        dest.writeByte(have_voice_comm ? (byte) 1 : (byte) 0);
        dest.writeByte(have_fliprotate ? (byte) 1 : (byte) 0);
        dest.writeByte(have_hardware_archive ? (byte) 1 : (byte) 0);
        dest.writeByte(have_rtsp_stream_archive_support ? (byte) 1 : (byte) 0);
        dest.writeStringList(archive_days);
        dest.writeByte(isFavourite ? (byte) 1 : (byte) 0);
        dest.writeByte(isActiveService ? (byte) 1 : (byte) 0);
        dest.writeValue(isMuted);
        dest.writeString(serviceStatus);
        // Ordinals depend on the order the enum constants are declared, so reordering them changes
        // what an already written parcel decodes to.
        dest.writeInt(resource_type == null ? -1 : resource_type.ordinal());
        dest.writeInt(qualityPreffered == null ? -1 : qualityPreffered.ordinal());
        dest.writeInt(rotate_operation == null ? -1 : rotate_operation.ordinal());
        dest.writeInt(flip_operation == null ? -1 : flip_operation.ordinal());
        dest.writeInt(aspect_ratio_type == null ? -1 : aspect_ratio_type.ordinal());
        dest.writeInt(service_type == null ? -1 : service_type.ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The token is guarded by the object's monitor; supportTokenTask is only replaced in close and
     * supportTokenLive.
     */
    public static class Connection {
        /**
         * An empty string means no token is held.
         */
        private static String NO_TOKEN = "";
        @NonNull
        private String token = NO_TOKEN;
        @Nullable
        private Disposable supportTokenTask = null;

        @NonNull
        private ChannelId channelId;

        public Connection(@NonNull ChannelId channelId) {
            this.channelId = channelId;
        }

        public synchronized void setToken(String token) {
            this.token = token;
        }

        public synchronized String getToken() {
            return this.token;
        }

        /**
         * Clears the token under the lock, then stops the ping loop, so no further ping can send
         * the old token.
         */
        public void close() {
            synchronized (this) {
                this.token = NO_TOKEN;
            }
            if (supportTokenTask != null) {
                supportTokenTask.dispose();
                supportTokenTask = null;
            }
        }

        /**
         * Requires a server with an address and a non-zero SDK port; otherwise it logs and
         * returns, leaving any earlier ping loop running.
         */
        public void supportTokenLive() {
            Server server = settings.getStrongConnection(channelId, false);
            if (TextUtils.isEmpty(server.address) || server.getSdkPort() == 0) {
                Timber.w("Can't support token live: invalid server");
                return;
            }

            final MediaEventsService mediaApi = server.getMediaApi();
            final Connection connection = this;

            // Disposing the earlier loop first keeps at most one ping loop per connection.
            if (supportTokenTask != null) {
                supportTokenTask.dispose();
            }
            // Ticks every 5 seconds on the io scheduler, the first 5 seconds after subscribing.
            // Each tick reads the current token, so a setToken takes effect on the next ping;
            // retry() resubscribes after an error, which restarts the tick counter from 0.
            supportTokenTask = Observable.interval(5, TimeUnit.SECONDS, Schedulers.io())
                    .flatMap(aLong -> {
                        final String token = connection.getToken();
                        return mediaApi.ping(token, aLong, server.session_id);
                    })
                    .retry()
                    .subscribe(s -> Timber.d("Ping response: %s", s), throwable -> Timber.w("Ping failed with error: %s", throwable.getMessage()));
        }
    }

    /**
     * Looks the channel up by id when the response arrives, so a channel removed in the meantime
     * is simply skipped.
     */
    public static class RenewStreamToken extends JsonResponseHandler {
        private ChannelId channel_id;

        public RenewStreamToken(ChannelId id) {
            super();
            channel_id = id;
        }

        @Override
        public void prepare(Request request) {
            request.server.appendInfoMessageToLog(request.getDescriptionWithUrl());
        }

        @Override
        public void process(Response response) {
            if (response.error_result != null) {
                Timber.d(response.error_result.toString());
            }
            Channel channel = settings.getChannel(channel_id);
            if (channel != null) {
                try {
                    JSONObject json = new JSONObject(response.received_string);
                    // A response without a token stores an empty string, the same value as no
                    // token.
                    channel.setStreamToken(json.optString(ATTRIBUTE_TOKEN));
                } catch (Exception e) {
                    response.error_result = e;
                }
            }
        }

        @Override
        public void failed(Response response) {
            // For a cloud camera, a "no session" error clears the server's session id.
            if (channel_id.fromCloudCamera && response.error_result != null && response.error_result.toString().contains("no session"))
                response.server.session_id = "";

            Channel channel = settings.getChannel(channel_id);
            if (channel != null) {
                // Disconnecting clears the token and stops the ping loop after a failed renewal.
                channel.disconnect();
            }
            if (response.error_result != null) {
                Timber.d(response.error_result.toString());
                response.server.appendErrorMessageToLog(response.error_result.toString());
            }
        }
    }

    /**
     * Reads the "value" field; unknown strings give OPERATION_ROTATE_0. Any successful parse marks
     * the channel as supporting flip and rotate.
     */
    public static class UpdateRotateInfo extends JsonResponseHandler {
        private ChannelId channel_id;

        public UpdateRotateInfo(ChannelId id) {
            super();
            channel_id = id;
        }

        @Override
        public void process(Response response) {
            Channel channel = settings.getChannel(channel_id);
            if (channel != null) {
                try {
                    JSONObject json = new JSONObject(response.received_string);
                    channel.rotate_operation = RotateOperations.getRotateOperationsFromString(json.optString("value"));
                    channel.have_fliprotate = true;
                } catch (Exception e) {
                    response.error_result = e;
                }
            }
        }
    }

    /**
     * Reads the "value" field into flip_operation without touching have_fliprotate.
     */
    public static class UpdateFlipInfo extends JsonResponseHandler {
        private ChannelId channel_id;

        public UpdateFlipInfo(ChannelId id) {
            super();
            channel_id = id;
        }

        @Override
        public void process(Response response) {
            Channel channel = settings.getChannel(channel_id);
            if (channel != null) {
                try {
                    JSONObject json = new JSONObject(response.received_string);
                    channel.flip_operation = FlipOperations.getFlipOperationsFromString(json.optString("value"));
                } catch (Exception e) {
                    response.error_result = e;
                }
            }
        }
    }

    /**
     * Passes "value" to setRatioFromString, so a missing field (empty string) sets RATIO_AUTO.
     */
    public static class UpdateRatioInfo extends JsonResponseHandler {
        private ChannelId channel_id;

        public UpdateRatioInfo(ChannelId id) {
            super();
            channel_id = id;
        }

        @Override
        public void process(Response response) {
            Channel channel = settings.getChannel(channel_id);
            if (channel != null) {
                try {
                    JSONObject json = new JSONObject(response.received_string);
                    channel.setRatioFromString(json.optString("value"));
                } catch (Exception e) {
                    response.error_result = e;
                }
            }
        }
    }

    /**
     * One UpdateThumbnailEvent is reused across the whole request life, and each step sends it to
     * the channel's subscription window with a different tag: Running, Requested, Processed,
     * Failed, Finish or Complete.
     */
    public static class UpdateChannelThumbnail extends JsonResponseHandler {
        private ChannelId channel_id;
        private String parent;
        private UpdateThumbnailEvent updateThumbnailEvent;

        UpdateChannelThumbnail(ChannelId id, String _parent) {
            super();
            channel_id = id;
            parent = _parent;
            updateThumbnailEvent = new UpdateThumbnailEvent();
        }

        @Override
        public void running(Request request) {
            Timber.tag("UpdateThumbnailEvent").d("running requestWillBeIgnored = " +
                    updateThumbnailEvent.requestWillBeIgnored + " " + updateThumbnailEvent.hashCode());
            SubscriptionWindow.getChannelSubscription(channel_id)
                    .send(updateThumbnailEvent, Subscribe.Tags.Running);
        }

        /**
         * Decides request.ignore from how long ago this channel's thumbnail was last updated.
         */
        @Override
        public void prepare(Request request) {
            Channel channel = settings.getLiveOrLostChannel(channel_id);
            long update_interval = 0;
            if (channel != null) {
                // The stored value is in microseconds, so dividing by 1000 gives milliseconds; a
                // thumbnail updated 10 seconds ago gives an interval of 10000.
                update_interval = (System.currentTimeMillis() - channel.last_update_thumbnail / 1000);
            }

            // A never-updated channel (0) or an unknown channel is always fetched; this branch
            // returns early, doing its own timestamping.
            if (updateThumbnailEvent.requestWillBeIgnored && thumbnails.existsThumbnail(channel_id)) {
                // skip the request if the thumbnail was updated less than 4 hours ago
                request.ignore = (channel != null && channel.last_update_thumbnail > 0 && update_interval < 14400000L);
                if (!request.ignore && channel != null) {
                    channel.last_update_thumbnail = System.currentTimeMillis() * 1000;
                }
                return;
            } else if (channel != null && channel.last_update_thumbnail > 0) {
                if (update_interval > context.getResources().getInteger(R.integer.update_thumbnails_limit)) {
                    SubscriptionWindow.getChannelSubscription(channel_id).send(updateThumbnailEvent, Subscribe.Tags.Requested);
                    request.ignore = false;
                } else if (channel.have_thumbnail || update_interval < 4 * 1000)
                    request.ignore = true;
            }

            // Stamping now means that a second request for the same channel prepared within the
            // next 4000 ms is ignored by the check above.
            if (!request.ignore && channel != null) {
                channel.last_update_thumbnail = System.currentTimeMillis() * 1000;
            }
        }

        /**
         * Decodes as RGB_565, which takes two bytes per pixel instead of four for ARGB_8888. A
         * live channel also gets have_thumbnail set; a lost channel only has its thumbnail stored;
         * for neither, only the Processed event is sent.
         */
        public void processBitmapBytes(Channel channel, byte[] data, int size) {
            SubscriptionWindow.getChannelSubscription(channel != null ? channel.id : channel_id).send(updateThumbnailEvent, Subscribe.Tags.Processed);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            if (channel != null) {
                channel.have_thumbnail = true;
                thumbnails.loadedThumbnail(channel.id, parent, BitmapFactory.decodeByteArray(data, 0, size, options));
            } else if (settings.getLostChannel(channel_id) != null) {
                thumbnails.loadedThumbnail(channel_id, parent, BitmapFactory.decodeByteArray(data, 0, size, options));
            }
        }

        /**
         * Any decode or storage error is kept in error_result rather than thrown.
         */
        @Override
        public void process(Response response) {
            try {
                processBitmapBytes(settings.getChannel(channel_id), response.received_bytes.toByteArray(), response.received_bytes.size());
            } catch (Exception e) {
                response.error_result = e;
            }
        }

        /**
         * Sends only the Failed event and leaves the update timestamp as prepare set it.
         */
        @Override
        public void failed(Response response) {
            SubscriptionWindow.getChannelSubscription(channel_id).send(updateThumbnailEvent, Subscribe.Tags.Failed);
        }

        @Override
        public void reset(Response response) {
            SubscriptionWindow.getChannelSubscription(channel_id)
                    .send(updateThumbnailEvent, Subscribe.Tags.Finish);
        }

        /**
         * Stamps the live channel or, failing that, the lost one in the same microsecond form as
         * prepare, then sends Complete.
         */
        @Override
        public void complete(Response response) {
            Channel channel = settings.getChannel(channel_id);
            long cur_timestamp = System.currentTimeMillis() * 1000;
            if (channel != null) {
                channel.last_update_thumbnail = cur_timestamp;
            } else {
                LostChannel lost_channel = settings.getLostChannel(channel_id);
                if (lost_channel != null) {
                    lost_channel.last_update_thumbnail = cur_timestamp;
                }
            }
            SubscriptionWindow.getChannelSubscription(channel_id).send(updateThumbnailEvent, Subscribe.Tags.Complete);
        }
    }

    /**
     * value holds the service code; parcels store the ordinal instead, which happens to equal it
     * for the current order.
     */
    public enum ServiceType {
        FREE(0),
        MERGE(1),
        RECORD(2);

        public int value;

        ServiceType(int value) {
            this.value = value;
        }
    }

    public enum QualityPreferred {QUALITY_PREFERRED_AUTO, QUALITY_PREFERRED_MAIN_BY_USER, QUALITY_PREFERRED_SUB_BY_USER}

    /**
     * value equals the number of quarter turns, for example OPERATION_ROTATE_270 gives 3.
     */
    public enum RotateOperations {
        OPERATION_ROTATE_0(0),
        OPERATION_ROTATE_90(1),
        OPERATION_ROTATE_180(2),
        OPERATION_ROTATE_270(3);

        public int value;

        RotateOperations(int value) {
            this.value = value;
        }

        /**
         * Matching is exact and case-sensitive; any other string, including "rotate0" or "", gives
         * OPERATION_ROTATE_0, and null throws NullPointerException.
         */
        public static RotateOperations getRotateOperationsFromString(String rotate) {

            if (rotate.equals("rotate90")) return OPERATION_ROTATE_90;
            if (rotate.equals("rotate180")) return OPERATION_ROTATE_180;
            if (rotate.equals("rotate270")) return OPERATION_ROTATE_270;
            return OPERATION_ROTATE_0;
        }
    }

    public enum FlipOperations {
        OPERATION_FLIP_NONE(0),
        OPERATION_FLIP_V(1),
        OPERATION_FLIP_H(2);

        public int value;

        FlipOperations(int value) {
            this.value = value;
        }

        /**
         * Matching is exact and case-sensitive; any other string, including the empty one, gives
         * OPERATION_FLIP_NONE.
         */
        public static FlipOperations getFlipOperationsFromString(String flip) {
            if (flip.equals("vmirror")) {
                return OPERATION_FLIP_H;
            }
            if (flip.equals("hmirror")) {
                return OPERATION_FLIP_V;
            }
            return OPERATION_FLIP_NONE;
        }
    }

    /**
     * RATIO_FIXED comes only from a "w:h" string in setRatioFromString or from copy; under
     * RATIO_AUTO, setSavedChannelSettings may restore ratio_value from RatioPrefs.
     */
    public enum AspectRatio {
        RATIO_AUTO(0),
        RATIO_FIXED(1);

        public int value;

        AspectRatio(int value) {
            this.value = value;
        }
    }
}
