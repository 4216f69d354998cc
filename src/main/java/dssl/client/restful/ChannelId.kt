/*
 * Parses a channel key string into channel, server, remote and flag fields, and rebuilds a
 * canonical string from them in id. The string constructor picks a branch by which prefix the key
 * contains, and asks MainActivity.settings.whoseChannel for the server when the key carries no
 * server part. equals and hashCode both go through id, so two instances are equal exactly when
 * they rebuild the same string. writeToParcel and the private Parcel constructor must keep the
 * same field order: four strings, then three ints.
 */
package dssl.client.restful

import android.os.Parcel
import dssl.client.MainActivity
import dssl.client.util.Parcelable

/**
 * Формат идентификатора канала (channelId): [channel]<delimiter>[server],
 * где [channel] - строка, состоящая из цифр, является номером канала,
 * [delimiter] - разделитель и [server] - строка, идентификатор сервера,
 * может состоять из цифр, букв и тире.
 */
class ChannelId() : Parcelable {
    @JvmField
    var channel = ""
    @JvmField
    var server = ""
    @JvmField
    var remote = ""
    @JvmField
    var mergedServerGuid = ""
    @JvmField
    var fromCloudCamera = false
    @JvmField
    var fromCloudTrassir = false
    @JvmField
    var isMerged = false

    val isRemote get() = remote.isNotEmpty()
    val isValid get() = channel.isNotEmpty()

    constructor(channelId: String, serverId: String) : this() {
        this.channel = channelId
        this.server = serverId
    }

    private constructor(parcel: Parcel) : this() {
        channel = parcel.readString()!!
        server = parcel.readString()!!
        remote = parcel.readString()!!
        mergedServerGuid = parcel.readString()!!
        fromCloudCamera = parcel.readInt() != 0
        fromCloudTrassir = parcel.readInt() != 0
        isMerged = parcel.readInt() != 0
    }

    constructor(channelKey: String) : this() {
        // A key equal to the bare local prefix leaves every field empty, so isValid is false.
        if (channelKey == PREFIX_LOCAL_TRASSIR) return

        val isCloud = channelKey.contains(PREFIX_CLOUD_TRASSIR)
        var isTrassir = channelKey.contains(PREFIX_LOCAL_TRASSIR)
        val isCloudCamera = channelKey.contains(PREFIX_CLOUD_CAMERA)
        var str = channelKey

        // support old id, eg. 12_some-guid
        if (!isTrassir && !isCloudCamera && !isCloud && str.contains('_')) {
            // The presence flags above were computed before this rewrite, so the local flag is
            // updated here as well.
            str = str.replace("_", PREFIX_LOCAL_TRASSIR)
            isTrassir = true
        }
        // The whole key is the default channel. The prefixed branches below overwrite it, while a
        // plain key such as "12" keeps it.
        channel = str

        // If a key contains both the local and the cloud prefix, the local prefix is used for
        // splitting.
        val serverPrefix = if (isTrassir) PREFIX_LOCAL_TRASSIR else PREFIX_CLOUD_TRASSIR
        if ((isTrassir || isCloud)) {
            // when it is in format {channelId}{serverPrefix}{serverGuid}, eg. 12@LSID-{serverGuid}
            // when it is in format {channelId}{serverPrefix}{serverGuid}@NCID-{remoteServerGuid}, eg. 12@CSID-{serverGuid}@NCID-{remoteServerGuid}
            fromCloudTrassir = isCloud
            // For example, "12@CSID-abc@NCID-xyz" splits into ["12", "abc@NCID-xyz"], and the
            // second split then gives server "abc" and remote "xyz". A key that repeats the prefix
            // yields more than two parts, so the server comes from settings instead.
            str.split(serverPrefix).also {
                if (it.isNotEmpty()) {
                    channel = it[0]
                }
                if (it.size == 2) {
                    server = it[1]

                    it[1].split(PREFIX_NETWORK_CHANNEL).also { remoteParts ->
                        if (remoteParts.size == 2) {
                            server = remoteParts[0]
                            remote = remoteParts[1]
                        }
                    }
                } else {
                    // The lookup uses the plain channel, while the cloud camera and plain-key
                    // branches pass getChannelId(), which can carry the merged suffix.
                    server = MainActivity.settings.whoseChannel(channel)
                }
            }
        } else if (isCloudCamera) {
            // when it is in format {channelId}@CCID-{serverGuid} or {channelId}-m@CCID-{mergedServerGuid}, eg. 12-m@CCID-{mergedServerGuid}
            fromCloudCamera = true
            str.split(PREFIX_CLOUD_CAMERA).also {
                if (it.isNotEmpty()) {
                    // For example, "12-m@CCID-g" gives isMerged true, channel "12",
                    // mergedServerGuid "g" and server "12-m".
                    isMerged = it[0].contains(PREFIX_MERGED)
                    channel = it[0].replace(PREFIX_MERGED, "")
                }
                if (it.size == 2) {
                    if (isMerged) {
                        mergedServerGuid = it[1].replace(PREFIX_MERGED, "")
                        server = channel + PREFIX_MERGED
                    } else {
                        server = it[1]
                    }
                } else {
                    server = MainActivity.settings.whoseChannel(getChannelId())
                }
            }
        } else if (channelKey.isNotEmpty()) {
            server = MainActivity.settings.whoseChannel(getChannelId())
        }
    }

    /**
     * This reverses the parsing. The merged example above comes back as "12-m@CCID-g", an old
     * "12_abc" becomes "12@LSID-abc", and any key without a cloud flag gets the local prefix.
     */
    val id: String get() {
        val builder = StringBuilder().apply {
            append(getChannelId())
            if (fromCloudCamera) {
                append(PREFIX_CLOUD_CAMERA)
            } else if (fromCloudTrassir) {
                append(PREFIX_CLOUD_TRASSIR)
            } else {
                append(PREFIX_LOCAL_TRASSIR)
            }
            append(getServerId())
            if (isRemote) {
                append(PREFIX_NETWORK_CHANNEL)
                append(remote)
            }
        }
        return builder.toString()
    }

    fun getChannelId() = if (isMerged) "$channel$PREFIX_MERGED" else channel

    /**
     * For merged channels, the server part of id is the merged GUID, not server.
     */
    fun getServerId() = if (isMerged) mergedServerGuid else server

    fun getDeviceGuidInternal() = if (isMerged) getChannelId() else server

    override fun toString(): String {
        return id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        // Because id is the key, an old underscore key and its @LSID- form compare equal.
        return other === this || (other is ChannelId && id == other.id)
    }

    /**
     * The order must match the private Parcel constructor, which reads the values back in the same
     * sequence.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(channel)
        dest.writeString(server)
        dest.writeString(remote)
        dest.writeString(mergedServerGuid)
        dest.writeInt(if (fromCloudCamera) 1 else 0)
        dest.writeInt(if (fromCloudTrassir) 1 else 0)
        dest.writeInt(if (isMerged) 1 else 0)
    }

    companion object {
        const val CHANNEL_ID_DELIMITER = '@'
        const val PREFIX_OLD_SERVER = "${CHANNEL_ID_DELIMITER}SID-"
        const val PREFIX_LOCAL_TRASSIR = "${CHANNEL_ID_DELIMITER}LSID-"
        const val PREFIX_CLOUD_TRASSIR = "${CHANNEL_ID_DELIMITER}CSID-"
        const val PREFIX_NETWORK_CHANNEL = "${CHANNEL_ID_DELIMITER}NCID-"
        const val PREFIX_CLOUD_CAMERA = "${CHANNEL_ID_DELIMITER}CCID-"
        private const val PREFIX_MERGED = "-m"

        fun getServerId(channelId: String): String {
            return channelId.substringAfter(PREFIX_OLD_SERVER).substringBefore(CHANNEL_ID_DELIMITER)
        }

        @JvmField
        val CREATOR = object : android.os.Parcelable.Creator<ChannelId> {
            override fun createFromParcel(parcel: Parcel) = ChannelId(parcel)
            override fun newArray(size: Int) = arrayOfNulls<ChannelId>(size)
        }
    }
}
