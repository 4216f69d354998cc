/*
 * A Room table row that links one cloud user to one server and stores a serialized trails string
 * and an offline password for that pair. The primary key combines cloud_user_id and server_id, so
 * each pair has at most one row. Deleting either the parent cloud user or the parent server
 * deletes the row by cascade.
 */
package dssl.client.db.entity;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Index;

@Entity(tableName = "cloud_server_offline_capabilities",
		primaryKeys = {"cloud_user_id", "server_id"},
		indices = {@Index("server_id")},
		foreignKeys = {
				@ForeignKey(entity = CloudUserEntity.class, parentColumns = "id", childColumns = "cloud_user_id", onDelete = ForeignKey.CASCADE),
				@ForeignKey(entity = ServerEntity.class, parentColumns = "id", childColumns = "server_id", onDelete = ForeignKey.CASCADE)
		})
public class CloudServerOfflineCapabilityEntity {

	@ColumnInfo(name = "cloud_user_id")
	private int cloudUserId;

	@ColumnInfo(name = "server_id")
	private int serverId;

	@ColumnInfo(name = "serialized_trails")
	private String serializedTrails;

	@ColumnInfo(name = "offline_password")
	private String offlinePassword;

	// Takes raw ids. Its parameter names match the fields, which have no setters, so this is the
	// path that fills all four columns directly.
	CloudServerOfflineCapabilityEntity(int cloudUserId, int serverId, String serializedTrails, String offlinePassword) {
		this.cloudUserId = cloudUserId;
		this.serverId = serverId;
		this.serializedTrails = serializedTrails;
		this.offlinePassword = offlinePassword;
	}

	public CloudServerOfflineCapabilityEntity(@NonNull CloudUserEntity cloudUser,
	                                          @NonNull ServerEntity server,
	                                          String serializedTrails,
	                                          String offlinePassword) {
		// The ids are copied out of the parents at construction, so a parent whose id is assigned
		// later is not reflected in this row.
		this(cloudUser.getId(), server.id, serializedTrails, offlinePassword);
	}

	public CloudServerOfflineCapabilityEntity(@NonNull CloudUserEntity cloudUser,
	                                          @NonNull ServerEntity server) {
		// Creates the link with both the trails and the password left null.
		this(cloudUser, server, null, null);
	}

	public int getCloudUserId() {
		return cloudUserId;
	}

	public int getServerId() {
		return serverId;
	}

	public String getSerializedTrails() {
		return serializedTrails;
	}

	public String getOfflinePassword() {
		return offlinePassword;
	}
}
