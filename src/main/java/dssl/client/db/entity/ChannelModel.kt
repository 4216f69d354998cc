/*
 * Room row describing one channel of a server, with its stream availability, codec, aspect ratio,
 * merge, voice and removal flags stored as columns. A channel is identified by its guid together
 * with server_guid, and the origin column holds one of the companion constants.
 */
package dssl.client.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index

/**
 * The composite key lets the same channel guid exist under different servers, and the server_guid
 * index backs queries that select a server's channels.
 */
@Entity(indices = [Index(value = ["server_guid"])], primaryKeys = ["guid", "server_guid"],
        tableName = "channels")
data class ChannelModel(
        var guid: String,
        var name: String,
        var origin: Int,
        @ColumnInfo(name = "have_mainstream")
        var haveMainstream: Boolean,
        @ColumnInfo(name = "have_substream")
        var haveSubstream: Boolean,
        var codec: String,
        @ColumnInfo(name = "remote_name")
        var remoteName: String,
        @ColumnInfo(name = "parent_name")
        var parentDeviceName: String,
        @ColumnInfo(name = "server_guid")
        var serverGuid: String,
        @ColumnInfo(name = "remote_guid")
        var remoteGuid: String,
        @ColumnInfo(name = "ratio_type")
        var aspectRatioType: String,
        @ColumnInfo(name = "ratio_value")
        var aspectRatio: Float,
        @ColumnInfo(name = "is_merged")
        var isMerged: Boolean,
        @ColumnInfo(name = "have_voice_comm")
        var haveVoiceComm: Boolean,
        @ColumnInfo(name = "is_removed")
        var isRemoved: Boolean,
        @ColumnInfo(name = "resource_type")
        var resourceType: Int
) {
    companion object {
        const val FROM_LOCAL_TRASSIR = 0
        const val FROM_CLOUD_TRASSIR = 1
        const val FROM_CLOUD_CAMERA = 2
    }
}
